/*
 * Builds a lexicographic three-way comparison by chaining calls on one builder, each of which
 * returns this, and then reading the outcome from getResult. Every method shares the single result
 * field. It starts at 0, the first call that finds a difference makes it nonzero, and every later
 * call returns at once, so the order of calls sets the priority of the fields. The array methods
 * share one rule set: the same reference ties, null sorts first, the shorter array sorts first,
 * and otherwise elements are compared in order until one differs. compareObject sends arrays
 * through compareArray, which dispatches on the element type and recurses for nested arrays.
 */
package compare;

import util.ObjectUtil;
import java.util.Comparator;

public class CompareBuilder {

    /**
     * Zero means no difference has been found yet. No method sets it back to 0, so a builder
     * serves one comparison.
     */
    private int result = 0;

    /**
     * false sorts before true: compareBoolean(true, false) sets 1 and compareBoolean(false, true)
     * sets -1.
     */
    public CompareBuilder compareBoolean(boolean valueA, boolean valueB) {
        if(result != 0) {
            return this;
        } else if (valueA == valueB) {
            return this;
        } else if(valueA) {
            result = 1;
            return this;
        }else {
            result = -1;
            return this;
        }
    }

    /**
     * Length is decided before content: {true} against {false, false} gives -1 from the lengths
     * alone.
     */
    public CompareBuilder compareBooleans(boolean[] fieldA, boolean[] fieldB) {
        if(result != 0) {
            return this;
        } else if (fieldA == fieldB) {
            return this;
        } else if (fieldA == null) {
            result = -1;
            return this;
        } else if (fieldB == null) {
            result = 1;
            return this;
        } else if (fieldA.length != fieldB.length) {
            result = fieldA.length < fieldB.length ? -1 : 1;
            return this;
        }else {
            // The result == 0 test ends the scan at the first differing element instead of running
            // through no-op calls to the end.
            for (int i = 0; i < fieldA.length && result == 0; ++i) {
                compareBoolean(fieldA[i], fieldB[i]);
            }
        }
        return this;
    }

    /**
     * Byte.compare returns the difference itself, not just its sign: compareByte(5, 2) leaves 3.
     */
    public CompareBuilder compareByte(byte valueA, byte valueB) {
        if(result != 0) {
            return this;
        }else {
            result = Byte.compare(valueA, valueB);
            return this;
        }
    }

    public CompareBuilder compareBytes(byte[] fieldA, byte[] fieldB) {
        if(result != 0) {
            return this;
        } else if (fieldA == fieldB) {
            return this;
        } else if (fieldA == null) {
            result = -1;
            return this;
        } else if (fieldB == null) {
            result = 1;
            return this;
        } else if (fieldA.length != fieldB.length) {
            result = fieldA.length < fieldB.length ? -1 : 1;
            return this;
        }else {
            for (int i = 0; i < fieldA.length && result == 0; ++i) {
                compareByte(fieldA[i], fieldB[i]);
            }
        }
        return this;
    }

    /**
     * Character.compare also returns the difference of the char codes: 'a' against 'c' leaves -2.
     */
    public CompareBuilder compareChar(char valueA, char valueB) {
        if(result != 0) {
            return this;
        }else {
            result =  Character.compare(valueA, valueB);
            return this;
        }
    }

    public CompareBuilder compareChars(char[] fieldA, char[] fieldB) {
        if(result != 0) {
            return this;
        } else if (fieldA == fieldB) {
            return this;
        } else if (fieldA == null) {
            result = -1;
            return this;
        } else if (fieldB == null) {
            result = 1;
            return this;
        } else if (fieldA.length != fieldB.length) {
            result = fieldA.length < fieldB.length ? -1 : 1;
            return this;
        }else {
            for (int i = 0; i < fieldA.length && result == 0; ++i) {
                compareChar(fieldA[i], fieldB[i]);
            }
        }
        return this;
    }

    /**
     * Double.compare puts NaN above every other value and -0.0 below 0.0, so two NaNs tie here,
     * unlike with ==.
     */
    public CompareBuilder compareDouble(double valueA, double valueB) {
        if(result != 0) {
            return this;
        }else {
            result = Double.compare(valueA, valueB);
            return this;
        }
    }

    public CompareBuilder compareDoubles(double[] fieldA, double[] fieldB) {
        if(result != 0) {
            return this;
        } else if (fieldA == fieldB) {
            return this;
        } else if (fieldA == null) {
            result = -1;
            return this;
        } else if (fieldB == null) {
            result = 1;
            return this;
        } else if (fieldA.length != fieldB.length) {
            result = fieldA.length < fieldB.length ? -1 : 1;
            return this;
        }else {
            for (int i = 0; i < fieldA.length && result == 0; ++i) {
                compareDouble(fieldA[i], fieldB[i]);
            }
        }
        return this;
    }

    /**
     * Float.compare uses the same NaN and signed-zero ordering.
     */
    public CompareBuilder compareFloat(float valueA, float valueB) {
        if(result != 0) {
            return this;
        }else {
            result = Float.compare(valueA, valueB);
            return this;
        }
    }

    public CompareBuilder compareFloats(float[] fieldA, float[] fieldB) {
        if(result != 0) {
            return this;
        } else if (fieldA == fieldB) {
            return this;
        } else if (fieldA == null) {
            result = -1;
            return this;
        } else if (fieldB == null) {
            result = 1;
            return this;
        } else if (fieldA.length != fieldB.length) {
            result = fieldA.length < fieldB.length ? -1 : 1;
            return this;
        }else {
            for (int i = 0; i < fieldA.length && result == 0; ++i) {
                compareFloat(fieldA[i], fieldB[i]);
            }
        }
        return this;
    }

    /**
     * Integer.compare is used instead of valueA - valueB, which overflows for Integer.MIN_VALUE
     * against 1.
     */
    public CompareBuilder compareInt(int valueA, int valueB) {
        if(result != 0) {
            return this;
        }else {
            result = Integer.compare(valueA, valueB);
            return this;
        }
    }

    /**
     * {1, 2} against {1, 3}: index 0 ties, index 1 gives Integer.compare(2, 3), a negative value,
     * and the loop stops.
     */
    public CompareBuilder compareInts(int[] fieldA, int[] fieldB) {
        if(result != 0) {
            return this;
        } else if (fieldA == fieldB) {
            return this;
        } else if (fieldA == null) {
            result = -1;
            return this;
        } else if (fieldB == null) {
            result = 1;
            return this;
        } else if (fieldA.length != fieldB.length) {
            result = fieldA.length < fieldB.length ? -1 : 1;
            return this;
        }else {
            for (int i = 0; i < fieldA.length && result == 0; ++i) {
                compareInt(fieldA[i], fieldB[i]);
            }
        }
        return this;
    }

    public CompareBuilder compareLong(long valueA, long valueB) {
        if(result != 0) {
            return this;
        }else {
            result = Long.compare(valueA, valueB);
            return this;
        }
    }

    public CompareBuilder compareLongs(long[] fieldA, long[] fieldB) {
        if(result != 0) {
            return this;
        } else if (fieldA == fieldB) {
            return this;
        } else if (fieldA == null) {
            result = -1;
            return this;
        } else if (fieldB == null) {
            result = 1;
            return this;
        } else if (fieldA.length != fieldB.length) {
            result = fieldA.length < fieldB.length ? -1 : 1;
            return this;
        }else {
            for (int i = 0; i < fieldA.length && result == 0; ++i) {
                compareLong(fieldA[i], fieldB[i]);
            }
            return this;
        }
    }

    /**
     * With no comparator, a non-array fieldA must implement Comparable, because compareObjectWith
     * casts it, and any other type throws ClassCastException.
     */
    public CompareBuilder compareObject(Object fieldA, Object fieldB) {
        return compareObjectWith(fieldA, fieldB, null);
    }

    /**
     * Checks run in a fixed order: reference equality, so two nulls tie; then null sorts first;
     * then arrays by content; then the comparator if one is given, else fieldA's natural order.
     * The comparator is applied only to non-array values, but it is passed down into Object[]
     * elements.
     */
    public CompareBuilder compareObjectWith(Object fieldA, Object fieldB, Comparator comparator) {
        if(result != 0) {
            return this;
        } else if (fieldA == fieldB) {
            return this;
        } else if (fieldA == null) {
            result = -1;
            return this;
        } else if (fieldB == null) {
            result = 1;
            return this;
        } else if (ObjectUtil.isArray(fieldA)) {
            this.compareArray(fieldA, fieldB, comparator);
            return this;
        } else if (comparator == null) {
            result = ((Comparable)fieldA).compareTo(fieldB);
            return this;
        }else {
            result = comparator.compare(fieldA, fieldB);
            return this;
        }
    }

    /**
     * Each element goes through compareObjectWith, so an element may be null, a Comparable, or a
     * nested array that recurses into compareArray with the same comparator.
     */
    public CompareBuilder compareObjects(Object[] fieldA, Object[] fieldB, Comparator comparator) {
        if(result != 0) {
            return this;
        } else if (fieldA == fieldB) {
            return this;
        } else if (fieldA == null) {
            result = -1;
            return this;
        } else if (fieldB == null) {
            result = 1;
            return this;
        } else if (fieldA.length != fieldB.length) {
            result = fieldA.length < fieldB.length ? -1 : 1;
            return this;
        }else {
            for (int i = 0; i < fieldA.length && result == 0; ++i) {
                compareObjectWith(fieldA[i], fieldB[i], comparator);
            }
        }
        return this;
    }

    /**
     * Short.compare also returns the difference, which lies within -65535..65535.
     */
    public CompareBuilder compareShort(short valueA, short valueB) {
        if(result != 0) {
            return this;
        }else {
            result = Short.compare(valueA, valueB);
            return this;
        }
    }

    public CompareBuilder compareShorts(short[] fieldA, short[] fieldB) {
        if(result != 0) {
            return this;
        } else if (fieldA == fieldB) {
            return this;
        } else if (fieldA == null) {
            result = -1;
            return this;
        } else if (fieldB == null) {
            result = 1;
            return this;
        } else if (fieldA.length != fieldB.length) {
            result = fieldA.length < fieldB.length ? -1 : 1;
            return this;
        }else {
            for (int i = 0; i < fieldA.length && result == 0; ++i) {
                compareShort(fieldA[i], fieldB[i]);
            }
            return this;
        }
    }


    /**
     * The primitive types are tested first because a primitive array is not an Object[]. Every
     * other array, including arrays of arrays and of boxed values, takes the Object[] branch, and
     * only that branch uses the comparator.
     */
    private void compareArray(Object fieldA, Object fieldB, Comparator comparator) {
        if (fieldA instanceof long[]) {
            this.compareLongs((long[])((long[])fieldA), (long[])((long[])fieldB));
        } else if (fieldA instanceof int[]) {
            this.compareInts((int[])((int[])fieldA), (int[])((int[])fieldB));
        } else if (fieldA instanceof short[]) {
            this.compareShorts((short[])((short[])fieldA), (short[])((short[])fieldB));
        } else if (fieldA instanceof char[]) {
            this.compareChars((char[])((char[])fieldA), (char[])((char[])fieldB));
        } else if (fieldA instanceof byte[]) {
            this.compareBytes((byte[])((byte[])fieldA), (byte[])((byte[])fieldB));
        } else if (fieldA instanceof double[]) {
            this.compareDoubles((double[])((double[])fieldA), (double[])((double[])fieldB));
        } else if (fieldA instanceof float[]) {
            this.compareFloats((float[])((float[])fieldA), (float[])((float[])fieldB));
        } else if (fieldA instanceof boolean[]) {
            this.compareBooleans((boolean[])((boolean[])fieldA), (boolean[])((boolean[])fieldB));
        } else {
            this.compareObjects((Object[])((Object[])fieldA), (Object[])((Object[])fieldB), comparator);
        }

    }

    /*
    negative if fieldA < fieldB
    positive if fieldA > fieldB
     0 if fieldA == fieldB
     */
    public int getResult() {
        return result;
    }
}
