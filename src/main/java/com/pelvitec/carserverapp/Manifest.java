/*
 * Holds the package's two custom permission names as string constants for code that refers to
 * them.
 */
package com.pelvitec.carserverapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.pelvitec.carserverapp.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.pelvitec.carserverapp.permission.MAPS_RECEIVE";
    }
}
