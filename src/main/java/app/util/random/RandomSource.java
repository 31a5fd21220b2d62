package app.util.random;

import java.io.Serializable;

/**
 * A source of random {@code int} values.
 */
public abstract class RandomSource {

    /**
     * Returns the next random {@code int} value.
     */
    public abstract int nextInt2();

    public static final DelegatingRandom Default = new DelegatingRandom();

    /**
     * Read once when the class loads. Default depends on it being set.
     */
    public static final RandomSource Platform = c5.b_2.a.b();

    /**
     * Forwards every call to the platform source.
     */
    public static final class DelegatingRandom extends RandomSource implements Serializable {
        @Override
        public final int nextInt2() {
            return Platform.nextInt2();
        }
    }

}
