/*
 * Stand-in for AdMob's AdView (an ad service, not rebuilt here). RouteDetailActivity only declares
 * a field of this type; no ad is shown.
 */
package com.google.ads;

/**
 * Not a View, unlike AdMob's.
 */
public class AdView {
}
