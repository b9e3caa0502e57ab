package com.fenrario.bestof;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
