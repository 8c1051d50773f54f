/*
 * String constants for two permission names, one in the app's own package and one system
 * permission.
 */
package com.pelrivex.waktusolat.lab;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.pelrivex.waktusolat.lab.permission.C2D_MESSAGE";
        public static final String INTERACT_ACROSS_USERS_FULL = "android.permission.INTERACT_ACROSS_USERS_FULL";
    }
}
