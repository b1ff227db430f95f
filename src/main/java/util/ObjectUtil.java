/*
 * Shares one Marker and tests for arrays, returning false for null.
 */
package util;

public class ObjectUtil {
    public static final Marker INSTANCE = new Marker();

    public static boolean isArray(Object ref) {
        return ref != null && ref.getClass().isArray();
    }
}
