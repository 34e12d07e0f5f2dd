/*
 * Exposes the app's custom permission name as a compile-time string constant.
 */
package com.talnora.android.followme.fipcongress2013;

public final class Manifest {
    public static final class permission {
        /**
         * The value is the app's package name followed by a permission suffix.
         */
        public static final String C2D_MESSAGE="com.talnora.android.followme.fipcongress2013.permission.C2D_MESSAGE";
    }
}
