/*
 * Returns the Random stored in its ThreadValue holder, cast from the holder's Object result.
 */
package unnamed;

import java.util.Random;

public final class RandomProvider extends PlatformRandom {
    public final ThreadValue randomHolder = new ThreadValue(1);

    @Override
    public final Random getRandom() {
        Object random = this.randomHolder.get();
        return (Random) random;
    }
}
