/* Stand-in for Apache Cordova 3's Config: the start page named in res/xml/config.xml. */
package org.apache.cordova;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

public class Config
{
    private static String startUrl = "index.html";

    public static void init(Activity activity)
    {
        int id = activity.getResources().getIdentifier("config", "xml", activity.getPackageName());
        // A missing config resource throws here; Cordova's Config tries cordova.xml, then logs and
        // returns.
        XmlResourceParser xml = activity.getResources().getXml(id);
        try
        {
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next())
            {
                if (event == XmlPullParser.START_TAG && "content".equals(xml.getName()))
                    startUrl = xml.getAttributeValue(null, "src");
            }
        }
        catch (Exception e)
        {
            Log.e(CordovaActivity.TAG, "config.xml could not be read", e);
        }
        finally
        {
            xml.close();
        }
    }

    public static String getStartUrl()
    {
        return startUrl.contains("://") ? startUrl : "file:///android_asset/www/" + startUrl;
    }
}
