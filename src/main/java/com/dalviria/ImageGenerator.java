/*
 * Turns a JSON list of picture and caption entries from a Cordova web page into one PNG message
 * image, saves it and hands it to a messaging app the user picked earlier. The constructor stores
 * the activity, content resolver and context in static fields that every other method reads,
 * including the static helpers, so an instance must be built before any call. In
 * createImageMessage, each entry becomes a bitmap scaled to 180 px high, optionally captioned.
 * createImage lays the bitmaps out in rows, and the PNG goes to the external .Tut/.Send folder.
 * Unless the call is a repeat, the PNG is also copied to the internal .Tut folder and recorded in
 * recent-messages.xml. SendRecentMessage rebuilds the JSON from that XML and replays it, and
 * progress is reported back to the page through sendJavascript calls.
 */
package com.dalviria;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalviria.util.StorageUtils;
import com.dalviria.util.XMLUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class ImageGenerator
{
	private static final String TAG = "ImageGenerator";
	/**
	 * Row-wrap limit in pixels, shared by calculateImageDimensions and createImage; each tile
	 * takes its width plus 8, and a row wraps once the running total passes 740.
	 */
	private static final int MAX_IMAGE_MESSAGE_WIDTH = 740;
	private static final int MAX_IMAGE_WIDTH = 180;
	/**
	 * Height every scaled picture and every text-only tile is given, so tiles in a row line up.
	 */
	private static final int MAX_IMAGE_HEIGHT = 180;
	/**
	 * Cap on the files kept in the internal .Tut folder and on the messages kept in
	 * recent-messages.xml; each new message beyond it pushes out the first one.
	 */
	private static final int MAX_IMAGE_COUNT = 16;

	/**
	 * Static, so the last constructed instance replaces these for all callers; getFileList and
	 * deleteFirstFile are static yet depend on them.
	 */
	private static CordovaActivity act = null;
	private static ContentResolver resolver = null;
    private static ContextWrapper context = null;

	public ImageGenerator(CordovaActivity a)
	{
        act = a;
        resolver = act.getContentResolver();
        context = new ContextWrapper(act);

        // The internal .Tut folder is created only on this branch, so with external storage
        // unmounted no folder is made at all.
        String state = Environment.getExternalStorageState();
        if ( !state.equals(Environment.MEDIA_MOUNTED) )
        {
            // Unable to locate sdcard
            Log.d("Error", "No SDCARD");
        }
        else
        {
            File folder = new File(context.getFilesDir().getAbsolutePath() + File.separator + ".Tut");
            folder.mkdirs();

            File exterFolder = new File ((Environment.getExternalStorageDirectory() + File.separator + ".Tut"));

            // mkdirs returns true only when it actually created the folder, so .nomedia is written
            // just once, on first creation, to keep media scanners out of it.
            if (exterFolder.mkdirs())
            {
                File nomedia = new File(exterFolder.getAbsolutePath(), ".nomedia");
                FileWriter writer = null;
                try
                {
                    // Append mode creates an empty file without truncating any existing one.
                    writer = new FileWriter(nomedia, true);
                    writer.flush();
                    writer.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            // Outgoing PNGs are written here; ClearSendFolder empties it before each new message
            // but keeps .nomedia.
            File sendFolder = new File ((Environment.getExternalStorageDirectory() + File.separator + ".Tut/.Send"));
            if (sendFolder.mkdirs())
            {
                File nomedia = new File(sendFolder.getAbsolutePath(), ".nomedia");
                FileWriter writer = null;
                try
                {
                    writer = new FileWriter(nomedia, true);
                    writer.flush();
                    writer.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
	}

	/**
	 * Returns the internal .Tut file paths in getFileList's ", "-prefixed format.
	 */
	@JavascriptInterface
	public String getRecentImages()
	{
        File file = new File(context.getFilesDir().getAbsolutePath() + File.separator + ".Tut");
        return getFileList(file);
	}

    /**
     * Counts files under the internal .Tut folder, descending into subfolders; 0 if the folder is
     * missing.
     */
    @JavascriptInterface
    public int getRecentImagesCount()
    {
        File file = new File(context.getFilesDir().getAbsolutePath() + File.separator + ".Tut");
        return getFilesCount(file);
    }

	/**
	 * Launches the saved messaging app, or asks the page to show its picker when none is saved.
	 */
	@JavascriptInterface
	public void openMessagingApp()
	{
        // Same preference file and key that openApplicationPicker writes and createImageMessage
        // reads.
        SharedPreferences prefs = act.getSharedPreferences("com.dalviria", Activity.MODE_PRIVATE);
        String defaultApplication = prefs.getString("com.dalviria.defaultapplication", "");

        act.sendJavascript("hideLoading();");
        if (defaultApplication != "")
        {
            Intent intent = act.getPackageManager().getLaunchIntentForPackage(defaultApplication);
            // Null when the chosen app was uninstalled since; the page asks for another.
            if (intent != null)
                act.startActivity(intent);
            else
                act.sendJavascript("openDefaultAppDialog();");
        }
        else
        {
            act.sendJavascript("openDefaultAppDialog();");
        }
    }

    @JavascriptInterface
    public void openApplicationPicker()
    {
        // Lists apps that accept an image/png share; tapping one saves its package name as the
        // default app.
        final Dialog d = new Dialog(context);
        d.setTitle("Pick a messaging app");

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.my_list_dialog_layout, null, false);

        ListView applicationList = v.findViewById(R.id.list);

        ArrayList<AppInfo> apps = getPackages();
        ApplicationAdapter listAdapter = new ApplicationAdapter(context, R.layout.snippet_list_row, apps);

        applicationList.setAdapter(listAdapter);
        applicationList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
            {
                AppInfo item = (AppInfo) adapter.getItemAtPosition(position);
                // The Cancel row, always last, only closes the dialog and leaves any saved default
                // unchanged.
                if (item.appname != "Cancel")
                {
                    SharedPreferences prefs = act.getSharedPreferences("com.dalviria", Activity.MODE_PRIVATE);
                    prefs.edit().putString("com.dalviria.defaultapplication", item.pname).apply();
                }

                d.cancel();
            }
        });

        d.setContentView(v);
        d.show();

        act.sendJavascript("hideLoading();");
    }

    private ArrayList<AppInfo> getPackages()
    {
        // Each entry is prettyPrint-ed before the list is returned.
        ArrayList<AppInfo> apps = getInstalledApps(false);
        final int max = apps.size();
        for (int i = 0; i < max; i++)
        {
            apps.get(i).prettyPrint();
        }
        return apps;
    }

    private ArrayList<AppInfo> getInstalledApps(boolean getSysPackages)
    {
        ArrayList<AppInfo> res = new ArrayList<AppInfo>();
        // Asks the package manager for activities handling ACTION_SEND of image/png; an app with
        // several such activities gets several rows with the same package name.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/png");
        List<ResolveInfo> packs = act.getPackageManager().queryIntentActivities(share, 0);
        for (int i= packs.size()-1; i>=0; i--)
        {
            // This app itself is left out of the list.
            if (packs.get(i).activityInfo.packageName.equals(act.getPackageName()))
                continue;

            ResolveInfo resolveInfo = packs.get(i);

            AppInfo newInfo = new AppInfo();
            newInfo.appname = (String)resolveInfo.loadLabel(act.getPackageManager());
            newInfo.pname = resolveInfo.activityInfo.packageName;
            newInfo.versionName = "";
            newInfo.versionCode = 0;
            newInfo.icon = resolveInfo.loadIcon(act.getPackageManager());

            res.add(newInfo);
        }

        // Sorted by label with String.compareTo, which is case-sensitive, so "Zed" sorts before
        // "apple".
        Collections.sort( res , new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo app1, AppInfo app2)
            {
                return app1.appname.compareTo(app2.appname);
            }
        });


        // Appended after the sort so Cancel is always the final row, whatever the labels.
        AppInfo newInfo = new AppInfo();
        newInfo.appname = "Cancel";
        newInfo.pname = "";
        newInfo.versionName = "";
        newInfo.versionCode = 0;
        newInfo.icon = new ColorDrawable(Color.TRANSPARENT);
        res.add(newInfo);

        return res;
    }

    /**
     * Builds and sends the message image. Returns the encoded path of the external PNG when a
     * default app is saved; returns null when none is saved, when no entry yields an image, or on
     * any error.
     */
    @JavascriptInterface
    public String createImageMessage(final String strJSON, boolean isRepeatMessage)
	{
		Log.i(TAG, "JSON: " + strJSON);

		try
		{

			List<Bitmap> images = new ArrayList<Bitmap>();

            JSONArray arrJSON = new JSONArray(strJSON);

			// An exception or OutOfMemoryError in any entry aborts the whole message: the page
			// gets messageErrorAlert and nothing is written.
			for (int i = 0; i < arrJSON.length(); ++i)
			{
				try
				{
					JSONObject obj = arrJSON.getJSONObject(i);

					String title = obj.optString("title");
					String location = obj.optString("location");
					String isCustom = obj.optString("isCustom");

					Log.i(TAG, "title: " + title + ", location: " + location);

					if (location != null && location.length() > 0)
					{
						Log.i(TAG, "Adding image");
						Bitmap img = null;

                        // Source choice: isCustom must equal "True" exactly to load a content URI,
                        // otherwise a location containing "host" is downloaded, and everything
                        // else is read through StorageUtils.
                        if (isCustom.equals("True"))
                            img = scaleImageForDisplay(getLocalImage(location));
                        else if (location.contains("host"))
                            img = scaleImageForDisplay(getRemoteImage(location));
                        else
                            img = scaleImageForDisplay(StorageUtils.getBitmapFromStorage(location));

						// A null bitmap, such as from a rejected download, drops the entry
						// silently, caption included.
						if (img != null)
						{
							if (title != null && title.length() > 0)
								images.add(addTextToBitmap(img, title));
							else
								images.add(img);
						}
					}
					else if (title != null && title.length() > 0)
					{
						Log.i(TAG, "Adding text image");
						Bitmap img = createTextImageFromString(title);

						images.add(img);
					}

                }
                catch (Exception | OutOfMemoryError e)
                {
                    Log.e(TAG, e.getMessage(), e);

                    act.sendJavascript("messageErrorAlert();");

                    return null;
                }
            }
            // With no tiles nothing is saved or sent, and null is returned.
            if (images.size() > 0)
            {
                try
                {
                    // Any failure clearing old outgoing files is ignored so the new message still
                    // goes out.
                    ClearSendFolder();
                }
                catch (Exception e)
                {

                }
                Bitmap img = createImage(images);

                Log.i(TAG, "message size: width: " + img.getWidth() + ", height: " + img.getHeight());

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument 0 does not degrade the image.
                img.compress(Bitmap.CompressFormat.PNG, 0, bos);

                Calendar cal = GregorianCalendar.getInstance();
                // The 17-digit stamp runs from year to milliseconds, so the names sort in creation
                // order. The same name is used in both folders and as the message-title that
                // SendRecentMessage later matches.
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);


                String filename = "tutmessage-" + df.format(cal.getTime()) + ".png";
                File newExtFile = new File(Environment.getExternalStorageDirectory() + File.separator + ".Tut/.Send", filename);
                FileOutputStream fout = new FileOutputStream(newExtFile);
                fout.write(bos.toByteArray());
                fout.close();

                // Replays skip the internal copy and history entry, so resending does not
                // duplicate a recent message.
                if (!isRepeatMessage)
                {
                    File folder = new File(context.getFilesDir().getAbsolutePath() + File.separator + ".Tut");
                    int iCount = getFilesCount(folder);

                    // At 16 or more files, the first file by name is removed before writing. For
                    // tutmessage- names that is the oldest.
                    if (iCount >= MAX_IMAGE_COUNT)
                    {
                        deleteFirstFile(folder);
                    }
                    File newFile = new File(context.getFilesDir().getAbsolutePath() + File.separator + ".Tut", filename);
                    FileOutputStream fout1 = new FileOutputStream(newFile);
                    fout1.write(bos.toByteArray());
                    fout1.close();

                    UpdateRecentMessagesXML(filename, arrJSON);
                }
                StorageUtils.saveBitmapToInternalStorage(context.getFilesDir().getAbsolutePath(), filename, img);

                // The bucket values come from the .Send folder: the id is the hashCode of its
                // lower-cased path and the display name is ".send".
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.ImageColumns.TITLE, filename);
                values.put(MediaStore.Images.ImageColumns.DESCRIPTION, filename);
                values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
                values.put(MediaStore.Images.ImageColumns.BUCKET_ID, newExtFile.getParent().toLowerCase(Locale.US).hashCode());
                values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, newExtFile.getParentFile().getName().toLowerCase(Locale.US));

                values.put("_data", newExtFile.getAbsolutePath());

                resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                // Asks the media scanner to index the new file as well.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(newExtFile);
                mediaScanIntent.setData(contentUri);
                act.sendBroadcast(mediaScanIntent);

                SharedPreferences prefs = act.getSharedPreferences("com.dalviria", Activity.MODE_PRIVATE);
                String defaultApplication = prefs.getString("com.dalviria.defaultapplication", "");

                // With a saved package the share intent is restricted to it via setPackage, so no
                // chooser is shown.
                if (defaultApplication != "")
                {
                    act.sendJavascript("playSendAudio();");
                    Intent intent = new Intent(Intent.ACTION_SEND);

                    Uri uri = Uri.fromFile(newExtFile);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.setType("image/png");
                    intent.setPackage(defaultApplication);

                    try
                    {
                        act.startActivity(intent);
                    }
                    catch (Exception ex)
                    {
                        // If starting fails and the saved package is com.android.mms, the intent
                        // is retried with that app's compose activity. For other packages the
                        // failure is dropped and the path is still returned.
                        if (defaultApplication.equals("com.android.mms"))
                        {
                            String className = "com.android.mms.ui.ComposeMessageActivity";
                            intent.setClassName("com.android.mms", className);
                            act.startActivity(intent);
                        }
                    }

                    return uri.getEncodedPath();
                }
                else
                {
                    // No default app is saved: the image stays in .Send unsent, and the page opens
                    // its picker.
                    act.sendJavascript("openDefaultAppDialog();");
                    act.sendJavascript("hideLoading();");
                }

            }
        }
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage(), e);
		}

		return null;
	}

    /**
     * Deletes every entry in .Send except .nomedia and broadcasts a scan for each so the media
     * index drops it. Returns false when storage is unmounted or an exception occurs, true
     * otherwise.
     */
    public boolean ClearSendFolder()
    {
        boolean bRet = false;
        try {
            String state = Environment.getExternalStorageState();
            if ( !state.equals(Environment.MEDIA_MOUNTED) )
            {
                return bRet;
            }
            File filePath = new File ((Environment.getExternalStorageDirectory() + File.separator + ".Tut/.Send"));
            if (filePath != null)
            {
                File[] files = filePath.listFiles();
                if (files != null)
                {
                    for (File file : files) {
                        if (!file.getName().equals(".nomedia")) {
                            file.delete();
                            act.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                        }

                    }
                }
            }
            bRet = true;
        }
        catch (Exception e)
        {
            bRet = false;
        }
        return bRet;
    }

    /**
     * Rewrites recent-messages.xml in full. Existing messages are copied in order, the oldest is
     * dropped once there are MAX_IMAGE_COUNT or more, and the new message goes last, so the file
     * holds as many messages as there are PNG files at most.
     */
    private void UpdateRecentMessagesXML(String messageName, JSONArray iconList)
    {
        // Lives in the app's private files directory, opened through openFileInput and
        // openFileOutput.
        String file = "recent-messages.xml";

        String strFileContents = null;
        StringBuilder sb = new StringBuilder();
        FileInputStream fis;
        try {
            // On the first message the file does not exist; the catch leaves sb empty. Lines are
            // joined without separators.
            fis = context.openFileInput("recent-messages.xml");
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            String line = null;
            while((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            bufferedReader.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        strFileContents =  sb.toString();

        // When parsing yields null, the old messages are skipped and the new file holds only the
        // new message.
        Document recentMessagesXML = XMLUtils.XMLfromString(strFileContents);

        FileOutputStream newFile = null;

        try
        {
            NodeList nl = null;
            Element element = null;
            Element el = null;

            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "recent-messages");

            if (recentMessagesXML != null)
            {
                nl = recentMessagesXML.getElementsByTagName("message");
                // Drop the oldest message once the limit is reached
                int iStart = 0;
                if (nl.getLength() >= MAX_IMAGE_COUNT){
                    iStart = 1;
                }
                // Each kept message is re-emitted with its title and, per icon, its title,
                // location and type.
                for (int y = iStart; y < nl.getLength(); y++) {
                    element = (Element) nl.item(y);
                    serializer.startTag("", "message");
                    serializer.startTag("", "message-title");
                    el = (Element) element.getElementsByTagName("message-title").item(0);
                    serializer.text(XMLUtils.getCharacterDataFromElement(el));
                    serializer.endTag("", "message-title");

                    serializer.startTag("", "icons");
                    NodeList iconNodes = element.getElementsByTagName("icon");

                    for (int i = 0; i < iconNodes.getLength(); i++) {
                        element = (Element) iconNodes.item(i);
                        serializer.startTag("", "icon");
                        serializer.startTag("", "title");
                        el = (Element) element.getElementsByTagName("title").item(0);
                        serializer.text(XMLUtils.getCharacterDataFromElement(el));
                        serializer.endTag("", "title");
                        serializer.startTag("", "location");
                        el = (Element) element.getElementsByTagName("location").item(0);
                        serializer.text(XMLUtils.getCharacterDataFromElement(el));
                        serializer.endTag("", "location");
                        serializer.startTag("", "type");
                        el = (Element) element.getElementsByTagName("type").item(0);
                        serializer.text(XMLUtils.getCharacterDataFromElement(el));
                        serializer.endTag("", "type");
                        serializer.endTag("", "icon");
                    }
                    serializer.endTag("", "icons");
                    serializer.endTag("", "message");
                }
            }

            serializer.startTag("", "message");
            serializer.startTag("", "message-title");
            serializer.text(messageName);
            serializer.endTag("", "message-title");

            serializer.startTag("", "icons");
            // Icons come straight from the JSON sent to createImageMessage; type stores the
            // isCustom string, which SendRecentMessage maps back to isCustom.
            for (int i = 0; i < iconList.length(); ++i)
            {
                JSONObject obj = iconList.getJSONObject(i);

                String title = obj.optString("title");
                String location = obj.optString("location");
                String isCustom = obj.optString("isCustom");
                serializer.startTag("", "icon");
                serializer.startTag("", "title");
                serializer.text(title);
                serializer.endTag("", "title");
                serializer.startTag("", "location");
                serializer.text(location);
                serializer.endTag("", "location");
                serializer.startTag("", "type");
                serializer.text(isCustom);
                serializer.endTag("", "type");
                serializer.endTag("", "icon");
            }
            serializer.endTag("", "icons");
            serializer.endTag("", "message");
            serializer.endTag("", "recent-messages");
            serializer.endDocument();
            // Opening with MODE_PRIVATE truncates the file, so it is opened only once the new
            // content is ready; the old content was already read into memory above.
            newFile = context.openFileOutput(file,Context.MODE_PRIVATE);
            newFile.write(writer.toString().getBytes());
            newFile.close();
        } catch (Exception e) {
        }
    }

    /**
     * Resends a recent message by rebuilding its JSON from recent-messages.xml and replaying it
     * with isRepeatMessage true.
     */
    @JavascriptInterface
    public void SendRecentMessage(String location)
    {
        Log.i(CordovaActivity.TAG, "Location: " + location);
        try
        {
            Element element = null;

            String strFileContents = null;
            StringBuilder sb = new StringBuilder();
            FileInputStream fis;
            try {
                // A missing file leaves sb empty; the stack trace is printed and processing goes
                // on.
                fis = context.openFileInput("recent-messages.xml");
                InputStreamReader isr = new InputStreamReader(fis);
                BufferedReader bufferedReader = new BufferedReader(isr);
                String line = null;
                while((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
                bufferedReader.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            strFileContents =  sb.toString();

            Document recentMessagesXML = XMLUtils.XMLfromString(strFileContents);
            if (recentMessagesXML != null) {
                NodeList nl = recentMessagesXML.getElementsByTagName("message");
                Element el = null;
                String strJSON = "";
                for (int x = 0; x < nl.getLength(); x++) {
                    element = (Element) nl.item(x);
                    el = (Element) element.getElementsByTagName("message-title").item(0);
                    String jsonValue = XMLUtils.getCharacterDataFromElement(el);
                    // Only the final path segment is compared, so "/some/dir/tutmessage-X.png"
                    // matches the title "tutmessage-X.png"; repeating the cut on later iterations
                    // changes nothing.
                    location = location.substring(location.lastIndexOf("/") + 1);
                    if (jsonValue.equals(location))
                    {
                        NodeList iconNodes = element.getElementsByTagName("icon");
                        strJSON = "[";
                        for (int i = 0; i < iconNodes.getLength(); i++)
                        {
                            strJSON+="{";
                            // Location, title and type are taken by index i among the message's
                            // descendants and escaped with JSONObject.quote.
                            el = (Element) element.getElementsByTagName("location").item(i);
                            String locationValue = XMLUtils.getCharacterDataFromElement(el);
                            strJSON+="\"location\":" + JSONObject.quote(locationValue) + ",";
                            el = (Element) element.getElementsByTagName("title").item(i);
                            String titleValue = XMLUtils.getCharacterDataFromElement(el);
                            strJSON+="\"title\":" + JSONObject.quote(titleValue) + ",";
                            el = (Element) element.getElementsByTagName("type").item(i);
                            String typeValue = XMLUtils.getCharacterDataFromElement(el);
                            strJSON += "\"isCustom\":" + JSONObject.quote(typeValue);

                            strJSON +="}";
                            if (i != iconNodes.getLength() - 1)
                                strJSON += ",";
                        }
                        strJSON += "]";
                        break;
                    }

                }
                // With no matching title strJSON stays empty; new JSONArray("") then throws inside
                // createImageMessage, which logs it and returns null.
                createImageMessage(strJSON, true);
                return;

            }

        } catch (Exception e)
        {
            Log.e(CordovaActivity.TAG, e.getMessage(), e);
        }
    }

    /**
     * Counts files under a folder, descending into subfolders, which add their own counts rather
     * than 1.
     */
    public static int getFilesCount(File file)
    {
        File[] files = file.listFiles();

        int count = 0;
        // Null when the folder is missing, as when storage was not mounted at start.
        if (files == null)
            return count;

        for (File f : files)
        {
            if (f.isDirectory())
            {
                count += getFilesCount(f);
            }
            else
            {
                count++;
            }
        }

        return count;
    }

    /**
     * Each file name is prefixed with ", " and the internal .Tut path, so two files give ",
     * <dir>/a.png, <dir>/b.png". A missing or empty folder gives "". Subfolders are skipped, and
     * paths use the internal .Tut path regardless of the argument.
     */
    public static String getFileList(File file)
    {
        String folder = context.getFilesDir().getAbsolutePath() + File.separator + ".Tut";
        File[] files = file.listFiles();
        String strReturned = "";
        if (files == null)
            return strReturned;

        for (File f : files)
        {
            if (!f.isDirectory())
            {
                strReturned = strReturned + ", " + folder + "/" + f.getName();
            }
        }
        return strReturned;
    }

    /**
     * Sorts the listing by path, deletes the first file, then removes its MediaStore Files row. It
     * is called only once getFilesCount has reached MAX_IMAGE_COUNT.
     */
    public static void deleteFirstFile(File file)
    {
        File[] files = file.listFiles();
        Arrays.sort(files);
        //Select The first file from the list
        if(files[0] != null)
        {
            files[0].delete();
            String canonicalPath;
            try {
                canonicalPath = files[0].getCanonicalPath();
            } catch (IOException e) {
                canonicalPath = files[0].getAbsolutePath();
            }

            final Uri uri = MediaStore.Files.getContentUri("external");

            // Matches the row on the canonical path first; only when nothing is deleted and the
            // absolute path differs is the absolute path tried.
            final int result = resolver.delete(uri,
                    MediaStore.Files.FileColumns.DATA + "=?", new String[]{canonicalPath});

            if (result == 0)
            {
                final String absolutePath = files[0].getAbsolutePath();
                if (!absolutePath.equals(canonicalPath)) {
                    resolver.delete(uri,
                            MediaStore.Files.FileColumns.DATA + "=?", new String[]{absolutePath});
                }
            }
        }

    }

	/**
	 * Draws the text in 28 px black sans-serif on a white tile 180 high and as wide as the text
	 * bounds plus 14.
	 */
	private Bitmap createTextImageFromString(String text)
	{
		float scale = 2.0f;

		Paint pText = new Paint();
		pText.setTypeface(Typeface.SANS_SERIF);
		pText.setTextSize(14 * scale);
		pText.setColor(Color.BLACK);

		Rect bounds = new Rect();

		pText.getTextBounds(text, 0, text.length(), bounds);

		int width = bounds.width() + 14;
		int height = MAX_IMAGE_HEIGHT;

		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.WHITE);
		Canvas canvas = new Canvas(bmp);

		// Baseline sits 7 px plus the text height above the bottom: for bounds 20 high, y is 180 -
		// 7 - 20 = 153, with x at 7.
		canvas.drawText(text, 3.5f * scale, height -7 - bounds.height(), pText);

		return bmp;
	}

	/**
	 * Doubles the size, then forces the height to 180 keeping the aspect ratio. For 100x60:
	 * iHeight is 120, ratio 1.5, width (int)(100*2*1.5) = 300, giving 300x180. A null input
	 * returns null.
	 */
	private Bitmap scaleImageForDisplay(Bitmap bmpImage)
	{
		if (bmpImage == null)
			return null;

		Bitmap bmp = null;

		float scale = 2.0f;

		int iHeight = (int)(bmpImage.getHeight() * scale);
		float ratio = 1f;

		if (iHeight != MAX_IMAGE_HEIGHT)
		{
			ratio = (float)MAX_IMAGE_HEIGHT / iHeight;
			iHeight = MAX_IMAGE_HEIGHT;
		}

		int iWidth = (int)(bmpImage.getWidth() * scale * ratio);

		bmp = Bitmap.createScaledBitmap(bmpImage, iWidth, iHeight, true);

		return bmp;
	}

	/**
	 * Works out the canvas size using the same wrap rule as createImage. For three 180-high tiles
	 * of width 300, 300 and 200, each cell is 188 high. cw reaches 308 and then 616. The third
	 * makes 824 > 740, so maxCH becomes 376 and cw restarts at 208. The result is 616 wide and 406
	 * high.
	 */
	private Rect calculateImageDimensions(List<Bitmap> images)
	{
		int h = 0,
			cw = 0,
			maxCW = 0,
			maxCH = 0;

		for (Bitmap bmp: images)
		{
			cw += bmp.getWidth() + 8;

			// h is the tallest cell seen so far across all rows, not just the current one,
			// matching lineMax in createImage.
			if (bmp.getHeight() + 8 > h)
				h = bmp.getHeight() + 8;

			if (cw > MAX_IMAGE_MESSAGE_WIDTH)
			{
				maxCH += h;
				cw = bmp.getWidth() + 8;
			}

			if (cw > maxCW)
				maxCW = cw;

			if (h > maxCH)
				maxCH = h;
		}

		Log.i(TAG, "canvas width: " + maxCW + ", height: " + maxCH);
		// The extra 30 px leaves blank space below the last row.
		return new Rect(0, 0, maxCW, maxCH + 30);
	}

	/**
	 * Widens the picture by 50, centres it at x 25, and adds a strip below for a centred caption.
	 * For 300x180 with text bounds 20 high, the result is 350x214 with the baseline at 207.
	 */
	private Bitmap addTextToBitmap(Bitmap bmpImage, String text)
	{
		int width = bmpImage.getWidth() + 50;
		int height = bmpImage.getHeight();

		float scale = 2.0f;

		Paint pText = new Paint();
		pText.setTypeface(Typeface.SANS_SERIF);
		pText.setTextSize(14 * scale);
		pText.setColor(Color.BLACK);

		pText.setTextAlign(Paint.Align.CENTER);

		Rect bounds = new Rect();
		pText.getTextBounds(text, 0, text.length(), bounds);

		height = height + bounds.height() + 14;

		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.WHITE);

		Canvas canvas = new Canvas(bmp);

		canvas.drawBitmap(bmpImage, 25, 0, null);

		int x = (canvas.getWidth() / 2);
		canvas.drawText(text, x , height - 7, pText);

		return bmp;
	}

	/**
	 * Draws each tile inset 4 px inside its 8 px-padded cell. In the 300, 300, 200 example the
	 * tiles land at (4,4), (312,4) and, after wrapping by 188, at (4,192), inside the 616x406
	 * canvas.
	 */
	private Bitmap createImage(List<Bitmap> images)
	{
		Rect rect = calculateImageDimensions(images);

		Bitmap tutImage = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
		tutImage.eraseColor(Color.WHITE);
		Canvas canvas = new Canvas(tutImage);

		int x = 0, y = 0, temp = 0,
				offset = 0,
				lineMax = 0;

		for (Bitmap img: images)
		{
			Log.i(TAG, "x: " + x + ", y: " + y);

			temp = x + img.getWidth() + 8;

			if (img.getHeight() + 8 > lineMax)
				lineMax = img.getHeight() + 8;

			// When wrapping, y advances by the tallest cell so far, the same amount
			// calculateImageDimensions added, so rows stay inside the canvas.
			if (temp > MAX_IMAGE_MESSAGE_WIDTH)
			{
				offset += lineMax;
				x = 0;
				y = offset;
			}

			canvas.drawBitmap(img, x + 4, y + 4, null);
			x += img.getWidth() + 8;
		}

		return tutImage;
	}

	/**
	 * Loads a content or file URI through the content resolver; any failure is logged and null
	 * returned, so the entry is skipped.
	 */
	private Bitmap getLocalImage(String strUrl)
	{
		Bitmap bmp = null;

		try
		{
			Uri location = Uri.parse(strUrl);

			bmp = MediaStore.Images.Media.getBitmap(resolver, location);
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage(), e);
		}

		return bmp;
	}

	/**
	 * Downloads only when the content type equals one of the four listed exactly and a positive
	 * length is given. A type with a charset suffix or an unknown length (-1) returns null.
	 */
	private Bitmap getRemoteImage(String strUrl)
	{
		List<String> allowedTypes = new ArrayList<String>();
		allowedTypes.add("image/png");
		allowedTypes.add("image/jpg");
		allowedTypes.add("image/jpeg");
		allowedTypes.add("image/gif");

		try
		{
			URL url = new URL(strUrl);

			URLConnection connection = url.openConnection();
			connection.setUseCaches(true);

			if (allowedTypes.contains(connection.getContentType()) && connection.getContentLength() > 0)
			{
				Bitmap bmp;
				try (InputStream in = connection.getInputStream())
				{
					bmp = BitmapFactory.decodeStream(in);
				}

				// If decodeStream returned null, this line throws; the catch logs it and null is
				// returned.
				Log.i(TAG, "Got image " + strUrl + ": width: " + bmp.getWidth() + ", height: " + bmp.getHeight());

				return bmp;
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage(), e);
		}

		return null;
	}
}
