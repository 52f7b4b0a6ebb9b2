package com.veldevik.dv_poland;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission name scoped to this app's package. The string must match the one declared in
         * the app manifest.
         */
        public static final String C2D_MESSAGE = "com.veldevik.dv_poland.permission.C2D_MESSAGE";
    }
}
