/*
 * Walks a CircularBuffer's retained items from oldest to newest, reading its position, capacity
 * and slot list directly.
 */
package app.geometry;

import java.util.Iterator;
import java.util.NoSuchElementException;

class BufferIterator implements Iterator {
  final CircularBuffer buffer;
  boolean first;
  int index;
  int end;

  public BufferIterator(CircularBuffer buffer) {
    this.buffer = buffer;
    this.first = true;
    // Oldest slot is 0 until the buffer wraps, then position mod capacity; capacity 3 and position
    // 5 yield slots 2, 0, 1.
    this.index = (buffer.position - Math.min(buffer.position, buffer.capacity)) % buffer.capacity;
    this.end = buffer.position % buffer.capacity;
  }

  @Override
  public boolean hasNext() {
    // A full buffer starts with index equal to end, so the first call only checks that anything
    // was added.
    if (first) {
      return this.buffer.position > 0;
    } else {
      return index % buffer.capacity != end;
    }
  }

  @Override
  public Object next() {
    if (hasNext()) {
      first = false;
      return buffer.items.get(index++ % this.buffer.capacity);
    }

    throw new NoSuchElementException();
  }
}
