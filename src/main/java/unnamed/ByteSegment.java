/*
 * Pairs a byte array with a long offset; both are public and mutable.
 */
package unnamed;

public final class ByteSegment {
  public byte[] data;
  public long offset;
}
