/*
 * Holds the app's Maps receive permission name as a constant.
 */
package com.fenrario.bestof;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.fenrario.bestof.permission.MAPS_RECEIVE";
    }
}
