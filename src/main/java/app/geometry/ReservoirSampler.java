/*
 * offer fills the reservoir first, then replaces entries at random, and snapshot copies it out.
 */
package app.geometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Unbiased reservoir sample of fixed size over an unbounded stream. */
public final class ReservoirSampler {
  private final Random random = new Random();
  private final int capacity;
  private final ArrayList reservoir = new ArrayList();
  private long seen = 0;

  public ReservoirSampler(int capacity) {
    this.capacity = capacity;
  }

  public void offer(Object item) {
    seen++;
    if (reservoir.size() < capacity) {
      // While filling, the new item takes a random slot and the displaced item moves to the end,
      // keeping the order shuffled.
      int insertAt = random.nextInt(reservoir.size() + 1);
      if (insertAt == reservoir.size()) {
        reservoir.add(item);
      } else {
        reservoir.add(reservoir.get(insertAt));
        reservoir.set(insertAt, item);
      }
      return;
    }

    // Once full, an item enters with probability capacity / seen: the 40th item with capacity 10
    // has a 25% chance.
    long replaceAt = (long) (random.nextDouble() * seen);
    if (replaceAt < capacity) {
      reservoir.set((int) replaceAt, item);
    }
  }

  public List snapshot() {
    return new ArrayList(reservoir);
  }
}
