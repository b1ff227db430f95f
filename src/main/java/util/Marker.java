/*
 * Empty serializable type that only the util package can instantiate.
 */
package util;

import java.io.Serializable;

public class Marker implements Serializable {
    Marker() {}
}
