/*
 * Plain holder of an app's label, package, version and icon; prettyPrint logs the text fields
 * tab-separated at verbose level.
 */
package com.dalviria;

import android.graphics.drawable.Drawable;
import android.util.Log;

/**
 * One messaging app in the picker.
 */
public class AppInfo
{
	public String appname = "";
	public String pname = "";
	public String versionName = "";
	public int versionCode = 0;
	public Drawable icon;

	public void prettyPrint()
	{
		Log.v("AppInfo", appname + "\t" + pname + "\t" + versionName + "\t" + versionCode);
	}
}
