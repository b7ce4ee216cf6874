/*
 * Robolectric tests for MainActivity's start-up: the page loaded in the WebView and the objects
 * exposed to it, the splash screen hand-off, and activity results passed back to Cordova plugins.
 * sentJavascript and pageObject are shared helpers that ImageGeneratorTest and StoreTest also use;
 * both read the static MainActivity.webView.
 */
package com.dalviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CordovaPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/** Runs what was posted to the UI thread and returns the statements sent to the page, in order. */
	static List<String> sentJavascript()
	{
		List<String> sent = new ArrayList<String>();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		ShadowWebView page = shadowOf(MainActivity.webView);
		String last = page.getLastLoadedUrl();
		// Tasks run one at a time, so each statement a task loads is seen before the next task can
		// replace it; for example, "javascript:hideLoading();" is collected as "hideLoading();",
		// and a task that loads nothing adds nothing.
		while (!looper.isIdle())
		{
			looper.runOneTask();
			// Each statement is loaded as a new String, so a repeated statement still counts.
			if (page.getLastLoadedUrl() != last)
				sent.add(page.getLastLoadedUrl().substring("javascript:".length()));
			// The latest string is tracked whether or not it was new, so that the next task's load
			// is compared with it.
			last = page.getLastLoadedUrl();
		}
		return sent;
	}

	static Object pageObject(String name)
	{
		// The object registered under that name by addJavascriptInterface, or null when none is
		// registered.
		return shadowOf(MainActivity.webView).getJavascriptInterface(name);
	}

	@Test
	public void startsPageWithObjectsBehindSplash()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		// Config's start page resolves to the bundled www/index.html.
		assertEquals("file:///android_asset/www/index.html", shadowOf(MainActivity.webView).getLastLoadedUrl());
		assertTrue(MainActivity.webView.getSettings().getJavaScriptEnabled());
		assertTrue(pageObject("ImageGenerator") instanceof ImageGenerator);
		assertTrue(pageObject("Store") instanceof Store);
		assertTrue(pageObject("SplashScreenForCordova") instanceof SplashScreenForCordova);
		// The first activity MainActivity starts is the splash screen, and the page stays
		// invisible until the splash is hidden.
		assertEquals(SplashScreen.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(View.INVISIBLE, MainActivity.webView.getVisibility());
	}

	@Test
	public void hideShowsPageClosesSplashAndSendsIntro()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent splashIntent = shadowOf(activity).getNextStartedActivity();
		// The splash is built from the intent MainActivity sent, so its onCreate sets
		// SplashScreen.ss, which Hide then finishes.
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, splashIntent).setup().get();

		((SplashScreenForCordova) pageObject("SplashScreenForCordova")).Hide();

		assertEquals(View.VISIBLE, MainActivity.webView.getVisibility());
		assertTrue(splash.isFinishing());
		// Hiding also sends the intro popup statement to the page, once.
		assertEquals(Arrays.asList("introScreenPopup();"), sentJavascript());
	}

	@Test
	public void activityResultReachesThePluginThatAskedForIt()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final List<Integer> received = new ArrayList<Integer>();
		CordovaPlugin plugin = new CordovaPlugin()
		{
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent intent)
			{
				received.add(requestCode);
				received.add(resultCode);
			}
		};
		Intent pick = new Intent(Intent.ACTION_PICK);

		// The plugin overload of startActivityForResult remembers which plugin asked, so the
		// result reaches that plugin with the same request code 7.
		activity.startActivityForResult(plugin, pick, 7);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent());

		assertEquals(Arrays.asList(7, Activity.RESULT_OK), received);
		// The activity result also makes the page hide its loading state.
		assertEquals(Arrays.asList("hideLoading();"), sentJavascript());
	}
}
