package com.google.ads;

/**
 * Stand-in for AdMob's AdView (an ad service, not rebuilt here). RouteDetailActivity only declares
 * a field of this type; no ad is shown.
 */
public class AdView {
}
