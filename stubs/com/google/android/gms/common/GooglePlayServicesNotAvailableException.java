/*
 * Stand-in for Google Play services' exception, declared by the MapsInitializer stand-in.
 */
package com.google.android.gms.common;

/**
 * No errorCode, unlike Play services'.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
}
