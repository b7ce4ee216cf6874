/*
 * Hosts the Cordova web view that runs the app's page. It exposes an image generator, the Store
 * and the splash controller to page script, loads the start page and hides the view behind the
 * SplashScreen activity until page script calls SplashScreenForCordova.Hide(). It also starts
 * Adjust tracking. Activity results go to the plugin that asked for them. Purchase results also
 * reload purchases and redraw the store through JavaScript calls.
 */
package com.dalviria;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

public class MainActivity extends CordovaActivity
{
	private Store store;
	
	/**
	 * Static so that SplashScreenForCordova can make the view visible. It stays null until
	 * onCreate assigns it.
	 */
	public static CordovaWebView webView;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The appView calls below come after init().
        super.init();

        // Kept in a field because onDestroy and onActivityResult must use the same instance that
        // page script reaches as "Store".
        store = new Store(this);

        // Each second argument is the global name page script uses to call the object.
        appView.addJavascriptInterface(new ImageGenerator(this), "ImageGenerator");
        appView.addJavascriptInterface(store, "Store");
        appView.addJavascriptInterface(new SplashScreenForCordova(this), "SplashScreenForCordova");
        
        // Start page comes from config.xml
        super.loadUrl(Config.getStartUrl());

        webView = super.appView;
        // The splash shows over the hidden web view until the page calls SplashScreenForCordova.Hide().
        webView.setVisibility(View.INVISIBLE);
        startActivity(new Intent(this, SplashScreen.class));
        
        String appToken = "YOUR_ADJUST_APP_TOKEN";
		String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
		AdjustConfig config = new AdjustConfig(this, appToken, environment);
		
		// Paired with Adjust.onPause and Adjust.onResume in the lifecycle methods below.
		Adjust.onCreate(config);
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        // Unbinds only when the Store holds a service connection.
        if (store.mServiceConn != null)
        	unbindService(store.mServiceConn);
    }
    
	@Override
	public void onPause() {
	    super.onPause();
	    Adjust.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	    Adjust.onResume();
	}

	@Override
    public void onStop()
    {
        super.onStop();
    }
    
    //**********************************************************************//
    // In-App Billing

	@Override
	public void setActivityResultCallback(CordovaPlugin plugin) {
		this.activityResultCallback = plugin;
	}
	
	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
		this.activityResultCallback = command;
		// Saves the current keepRunning before it is cleared below.
		this.activityResultKeepRunning = this.keepRunning;
		
		// If multitasking turned on, then disable it for activities that return results
		if (command != null) {
			this.keepRunning = false;
		}
		
		// Start activity
		super.startActivityForResult(intent, requestCode);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		CordovaPlugin callback = this.activityResultCallback;
		
		if (callback != null)
			callback.onActivityResult(requestCode, resultCode, intent);
		
		// Store.PURCHASE_REQUEST marks a purchase; purchases are reloaded and the store redrawn
		// whatever the result, but only RESULT_OK is tracked.
		if (requestCode == Store.PURCHASE_REQUEST) {// Purchase request
			// showLoading is sent only for purchases, but hideLoading at the end is sent for every
			// request code.
			this.sendJavascript("showLoading();");
			store.InitPurchases();
			this.sendJavascript("storeBtnClick();");
		    
			// Cancelled or failed purchases still reload and redraw the store but send no Adjust
			// event.
			if(resultCode == Activity.RESULT_OK){
		        // Track the purchase with Adjust.
				AdjustEvent event = new AdjustEvent("YOUR_ADJUST_EVENT_TOKEN");
				Adjust.trackEvent(event);
		    }
		}
		
		this.sendJavascript("hideLoading();");
	}
}
