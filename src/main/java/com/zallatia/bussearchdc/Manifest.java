/*
 * Names the app's custom maps-receive permission as a string constant.
 */
package com.zallatia.bussearchdc;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.zallatia.android.permission.MAPS_RECEIVE";
    }
}
