/*
 * Checks that MapEntry keeps the Map.Entry contract against a HashMap entry: equality both ways,
 * equal hash codes, key=value text, null key and value, and a refused setValue.
 */
package pair;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MapEntryTest {

    @Test
    void equalsAndHashesLikeAnotherMapsEntryAndRefusesSetValue() {
        Map<Object, Object> map = new HashMap<>();
        map.put("key", 7);
        // The entry comes from a real HashMap, so equality and hashing are compared with another
        // implementation and not only with MapEntry itself.
        Map.Entry<Object, Object> other = map.entrySet().iterator().next();
        MapEntry entry = new MapEntry("key", 7);
        assertEquals(other, entry);
        assertEquals(entry, other);
        assertEquals(other.hashCode(), entry.hashCode());
        assertEquals("key=7", entry.toString());
        assertNotEquals(new MapEntry("key", 8), entry);
        assertEquals(new MapEntry(null, null), new MapEntry(null, null));
        assertThrows(UnsupportedOperationException.class, () -> entry.setValue(8));
    }
}
