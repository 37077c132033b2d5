/*
 * Support code shared by the Robolectric tests and StartApp. Each test calls start before building
 * an activity: it starts WmataServer once per JVM, points Global at it through the wmata.url
 * property, and registers the RoboSpice service's binder so the fragments can bind to it inside
 * the emulated app. Requests answer asynchronously, so predictions and idleUntil keep idling the
 * main looper until results have been posted back. fix and clickMenu stand in for the device and
 * the person.
 */
package com.zallatia.bussearchdc;

import static org.robolectric.Shadows.shadowOf;

import java.util.Objects;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.location.Location;
import android.os.Looper;
import android.view.Window;
import android.widget.TextView;

import com.zallatia.bussearchdc.rest.googlehttpclient.StopsSpiceService;

import wmata.WmataServer;

/**
 * The host's part under Robolectric: WMATA's replacement server, the binding of RoboSpice's
 * service, location fixes, and the main looper run until results arrive.
 */
public class Host {
	private static WmataServer server;

	/** Starts the replacement server once, points the app at it and lets RoboSpice bind. */
	public static void start() throws Exception {
		// The server is static and started only once, and the property stays set, so all later
		// tests in the same JVM reuse both.
		if (server == null) {
			server = new WmataServer();
			System.setProperty("wmata.url", server.getUrl());
		}
		// Robolectric gives each test a fresh application, so the service binding has to be
		// registered again every time.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StopsSpiceService.class),
				Robolectric.setupService(StopsSpiceService.class).onBind(null));
	}

	public static Location fix(double latitude, double longitude) {
		// The provider name only labels the fix; nothing here reads it.
		Location location = new Location("gps");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	/** A person's click on the item of the activity's options menu, which must hold it. */
	public static void clickMenu(Activity activity, int id) {
		RoboMenu menu = new RoboMenu(activity);
		// The menu is built through the activity's own panel callback, so it holds the items that
		// onCreateOptionsMenu inflated. requireNonNull fails at once if the id is not in that
		// menu, instead of passing null on.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, Objects.requireNonNull(menu.findItem(id)));
	}

	/** The latest dialog, a predictions dialog, once its request has answered. */
	public static Dialog predictions() throws Exception {
		// Idling first runs posted tasks, so the dialog exists before getLatestDialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog shows "Loading" in stop_name until its request answers, as the refresh test
		// checks.
		idleUntil(() -> !((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.stop_name)).getText().toString().equals("Loading"));
		return ShadowDialog.getLatestDialog();
	}

	/** Runs the main looper until the condition holds, for 20 seconds at most. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		// 2000 rounds of 10 ms come to about 20 seconds. When time runs out the method returns
		// without error, so the caller's asserts report the failure.
		for (int i = 0; i < 2000 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
