/*
 * Holds string constants for four custom permission names under the app's package, grouped in a
 * nested permission class.
 */
package com.ralbevex.hemaishop;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.ralbevex.hemaishop.permission.C2D_MESSAGE";
        public static final String MESSAGE = "com.ralbevex.hemaishop.push.permission.MESSAGE";
        public static final String MIPUSH_RECEIVE = "com.ralbevex.hemaishop.permission.MIPUSH_RECEIVE";
        public static final String RECEIVE_MSG = "com.ralbevex.hemaishop.permission.RECEIVE_MSG";
    }
}
