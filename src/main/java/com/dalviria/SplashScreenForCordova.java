package com.dalviria;

import android.content.ContentResolver;
import android.view.View;
import android.webkit.JavascriptInterface;

import org.apache.cordova.CordovaActivity;

/**
 * Exposed to page script as "SplashScreenForCordova" by MainActivity.
 */
public class SplashScreenForCordova{ 
    // this is the activity that we use to process any intents/file data we are called with
    private CordovaActivity act = null;
    // this is the ContentResolver used to make queries
    private ContentResolver resolver = null;

    public SplashScreenForCordova(CordovaActivity cordova)
    {
            this.act = cordova;
            this.resolver = act.getContentResolver();
    }

    /**
     * Relies on MainActivity.webView having been set in onCreate before the page calls this.
     */
    @JavascriptInterface
    public void Hide()
    {
	    // Page script calls in on the bridge's own thread; views are touched only on the UI thread.
	    act.runOnUiThread(new Runnable()
	    {
	        @Override
	        public void run()
	        {
	            //Show the web view, close the splash screen and show the introduction screen
	            MainActivity.webView.setVisibility(View.VISIBLE);
	            SplashScreen.ss.finish();

	            // The introduction popup only runs once the splash screen has been finished.
	            act.sendJavascript("introScreenPopup();");
	        }
	    });
    }
}
