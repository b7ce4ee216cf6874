/*
 * Shows the splash layout; each onCreate publishes its new instance through the static ss,
 * replacing any earlier one, and nothing here clears it when the activity ends.
 */
package com.dalviria;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shown over MainActivity while the page loads; SplashScreenForCordova.Hide() finishes it through
 * the static ss.
 */
public class SplashScreen extends Activity
{
	public static SplashScreen ss;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ss = this;
		setContentView(R.layout.splash);
	}
}
