/*
 * Holds one nested checked exception type that extends ClassNotFoundException.
 */
package org.prirerel.smartmapsoffline.util;

public class ExceptionTypes {
    public static final class MissingClassException extends ClassNotFoundException {
        private static final long serialVersionUID = 119234857198273641L;


    }
}
