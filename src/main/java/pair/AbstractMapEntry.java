package pair;

import java.util.Map;
import java.util.Objects;

/**
 * Base of a {@link Map.Entry}: equality, hash code and text as the Map.Entry contract gives them,
 * so an entry equals any other map's entry of the same key and value.
 */
public abstract class AbstractMapEntry implements Map.Entry {

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Map.Entry)) {
            return false;
        }
        Map.Entry other = (Map.Entry) o;
        return Objects.equals(getKey(), other.getKey()) && Objects.equals(getValue(), other.getValue());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getKey()) ^ Objects.hashCode(getValue());
    }

    @Override
    public String toString() {
        return getKey() + "=" + getValue();
    }
}
