/*
 * Fixed-capacity ring of objects that overwrites the oldest slot once full, offering forward and
 * reverse iterators and sequential streams over the retained items. position counts every add ever
 * made, so min(position, capacity) is the number retained and the size each stream reports.
 */
package app.geometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class CircularBuffer {
  final ArrayList items;
  int position = 0;
  int capacity = 0;

  public CircularBuffer(int maxSize) {
    items = new ArrayList(maxSize);
    // Pre-filled with nulls so add can set any slot by index; capacity must be positive because
    // slots are chosen modulo it.
    for (int i = 0; i < maxSize; i++) {
      items.add(null);
    }
    this.capacity = maxSize;
  }

  public void add(Object object) {
    items.set(this.position++ % this.capacity, object);
  }

  public Iterator iterator() {
    return new BufferIterator(this);
  }

  public Iterator reverseIterator() {
    return new ReverseBufferIterator(this);
  }

  public Stream stream() {
    return StreamSupport.stream(
        Spliterators.spliterator(
            this.iterator(),
            Math.min(position, capacity),
            Spliterator.SIZED),
        false);
  }

  public Stream reverseStream() {
    return StreamSupport.stream(
        Spliterators.spliterator(
            this.reverseIterator(),
            Math.min(position, capacity),
            Spliterator.SIZED),
        false);
  }
}
