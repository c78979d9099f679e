/*
 * Abstract base that adds no members of its own to ProfileUtils.
 */
package unnamed;

public abstract class BaseAbstractView extends ProfileUtils {}
