package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' exception, declared by the MapsInitializer stand-in.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
}
