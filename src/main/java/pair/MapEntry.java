/*
 * Immutable key-value pair: both fields are public and final, and setValue always throws
 * UnsupportedOperationException.
 */
package pair;

public class MapEntry extends AbstractMapEntry {
    /**
     * Shared zero-length array.
     */
    public static final MapEntry[] EMPTY = new MapEntry[0];

    private static final MapEntry NULL_ENTRY = new MapEntry(null, null);

    public final Object key;
    public final Object value;

    public MapEntry(Object key, Object value) {
        super();
        this.key = key;
        this.value = value;
    }

    @Override
    public Object getKey() {
        return this.key;
    }

    @Override
    public Object getValue() {
        return this.value;
    }

    @Override
    public Object setValue(Object o) {
        throw new UnsupportedOperationException();
    }
}
