/*
 * Walks a CircularBuffer's retained items from newest back to oldest.
 */
package app.geometry;

import java.util.Iterator;
import java.util.NoSuchElementException;

class ReverseBufferIterator implements Iterator {
  final CircularBuffer buffer;
  boolean first;
  int index;
  int end;

  public ReverseBufferIterator(CircularBuffer buffer) {
    this.buffer = buffer;
    this.first = true;
    // Starts one past the newest slot and stops at the oldest; capacity 3 and position 5 yield
    // slots 1, 0, 2.
    this.index = buffer.position % buffer.capacity;
    this.end = (buffer.position - Math.min(buffer.position, buffer.capacity)) % buffer.capacity;
  }

  @Override
  public boolean hasNext() {
    if (first) {
      return this.buffer.position > 0;
    } else {
      // index runs below zero while walking backwards, so wrap it before comparing
      return Math.floorMod(index, buffer.capacity) != end;
    }
  }

  @Override
  public Object next() {
    if (hasNext()) {
      first = false;
      // Adding capacity before the modulo maps index -1 to the last slot.
      return buffer.items.get((--index + buffer.capacity) % this.buffer.capacity);
    }

    throw new NoSuchElementException();
  }
}
