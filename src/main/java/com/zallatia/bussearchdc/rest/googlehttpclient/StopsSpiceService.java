package com.zallatia.bussearchdc.rest.googlehttpclient;

import com.octo.android.robospice.Jackson2GoogleHttpClientSpiceService;

/**
 * Runs the WMATA requests over Google's HTTP client and caches their results as JSON with
 * Jackson 2.
 */
public class StopsSpiceService extends Jackson2GoogleHttpClientSpiceService {
}
