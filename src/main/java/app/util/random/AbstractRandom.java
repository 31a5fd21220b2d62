/*
 * Adapts a java.util.Random supplied by a subclass to RandomSource, with each nextInt2 call
 * drawing one nextInt.
 */
package app.util.random;

import java.util.Random;

public abstract class AbstractRandom extends RandomSource {
  public abstract Random getRandom();

  @Override
  public final int nextInt2() {
    return getRandom().nextInt();
  }
}
