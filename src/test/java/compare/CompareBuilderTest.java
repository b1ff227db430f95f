/*
 * Checks a chained comparator builder through its results: the first field that differs decides,
 * arrays order null first, then by length, then by the first differing element, and objects
 * compare through Comparable, a given Comparator, or their array type.
 */
package compare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Comparator;

import org.junit.jupiter.api.Test;

class CompareBuilderTest {

    @Test
    void firstDifferenceSticksAndLaterFieldsAreIgnored() {
        // false before true gives -1, and the later 9 against 1 cannot change it.
        assertEquals(-1, new CompareBuilder().compareBoolean(false, true).compareInt(9, 1).getResult());
        assertEquals(0, new CompareBuilder().compareBoolean(true, true).compareDouble(0.5, 0.5).getResult());
        // Equal ints pass on to the longs, where 7 above 3 decides before the booleans are read.
        assertTrue(new CompareBuilder().compareInt(1, 1).compareLong(7, 3).compareBoolean(false, true).getResult() > 0);
    }

    @Test
    void arraysOrderNullFirstThenByLengthThenByFirstDifferentElement() {
        assertEquals(0, new CompareBuilder().compareInts(null, null).getResult());
        assertEquals(-1, new CompareBuilder().compareInts(null, new int[0]).getResult());
        assertEquals(1, new CompareBuilder().compareDoubles(new double[0], null).getResult());
        // The shorter array comes first whatever its elements: {9} ranks below {1, 1}.
        assertEquals(-1, new CompareBuilder().compareInts(new int[]{9}, new int[]{1, 1}).getResult());
        // Equal lengths fall to the first differing element, 5 against 2.
        assertTrue(new CompareBuilder().compareLongs(new long[]{1, 5, 0}, new long[]{1, 2, 9}).getResult() > 0);
        assertEquals(1, new CompareBuilder().compareBooleans(new boolean[]{true}, new boolean[]{false}).getResult());
    }

    @Test
    void objectsUseComparableOrTheComparatorAndArraysByTheirType() {
        assertTrue(new CompareBuilder().compareObject("a", "b").getResult() < 0);
        assertEquals(-1, new CompareBuilder().compareObject(null, "b").getResult());
        assertTrue(new CompareBuilder().compareObjectWith("a", "b", Comparator.reverseOrder()).getResult() > 0);
        assertTrue(new CompareBuilder().compareObject(new char[]{'a', 'c'}, new char[]{'a', 'b'}).getResult() > 0);
        // Nested arrays compare element by element through their own type, so {1} ranks below {2}.
        assertTrue(new CompareBuilder().compareObject(new Object[]{new int[]{1}}, new Object[]{new int[]{2}}).getResult() < 0);
    }
}
