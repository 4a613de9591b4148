/*
 * Holds the name of this package's C2D_MESSAGE permission as a string constant.
 */
package com.tools.whatsbox;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.tools.whatsbox.permission.C2D_MESSAGE";
    }
}
