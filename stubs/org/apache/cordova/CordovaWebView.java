/* Stand-in for Apache Cordova 3's CordovaWebView: the app's web view. */
package org.apache.cordova;

import android.content.Context;
import android.webkit.WebView;

public class CordovaWebView extends WebView
{
    public CordovaWebView(Context context)
    {
        // Cordova 3 also sets up settings and plugins here; this stub does not.
        super(context);
    }
}
