/*
 * Downloads text by HTTP GET on a background thread and returns it, saves it as an XML file, or
 * does both. The arguments are, in order: URL, base directory, mode ("Save", "Return" or
 * "SaveAndReturn"), folder name and file name. The first time a folder is saved, each icon image
 * listed in the XML is downloaded into that folder, and its location text is rewritten to the
 * local path before the document is written. Folder and file paths are compared in canonical form
 * so that they stay under the base directory.
 */
package com.dalviria;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.dalviria.util.StorageUtils;
import com.dalviria.util.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The result is the downloaded text, the saved document as a string, an exception's text, an empty
 * string or null, depending on the mode and on failures.
 */
class Request extends AsyncTask<String, String, String>
{
	@Override
	protected String doInBackground(String... args)
	{
		// A new client is made on each run and shut down in the finally block, so its connections
		// are released on every path, including the early returns.
		HttpClient httpclient = new DefaultHttpClient();
		String responseString;
	    
	    try
	    {
	        HttpResponse response = httpclient.execute(new HttpGet(args[0]));
	        StatusLine statusLine = response.getStatusLine();

	        // Only status 200 counts as success. Any other status closes the body and throws an
	        // IOException carrying the reason phrase, which the catch below turns into the result.
	        if (statusLine.getStatusCode() == HttpStatus.SC_OK)
	        {
	            ByteArrayOutputStream out = new ByteArrayOutputStream();
	            response.getEntity().writeTo(out);
	            out.close();
	            responseString = out.toString();
	        }
	        else
	        {
	            //Closes the connection.
	            response.getEntity().getContent().close();
	            throw new IOException(statusLine.getReasonPhrase());
	        }
	    }
	    catch (ClientProtocolException e)
	    {
	        return e.toString();
	    }
	    catch (IOException e)
	    {
	    	// The exception text becomes the task result in place of content, and no file is
	    	// written.
	    	return e.toString();
	    }
	    finally
	    {
	        // Closes the connection kept open for reuse.
	        httpclient.getConnectionManager().shutdown();
	    }
	    
	    // Save the file
	    if ("Save".equals(args[2]))
			Request.SaveXML(XMLUtils.XMLfromString(responseString), args[1], args[3], args[4]);
	    // Return the downloaded content
	    else if ("Return".equals(args[2]))
	    	return responseString;
	    
	    // "Save" writes the file but still ends at return null. "Return" gives the raw text.
	    // "SaveAndReturn" gives the serialized document, or "" if saving failed. Any other mode
	    // gives null.
	    if ("SaveAndReturn".equals(args[2]))
	    	return Request.SaveXML(XMLUtils.XMLfromString(responseString), args[1], args[3], args[4]);
	    
	    return null;
	}
	
	@Override
	protected void onPostExecute(String result)
	{
		super.onPostExecute(result);
	}
	
	private static String SaveXML(Document doc, String defaultDirectory, String folderName, String fileName)
	{
		// The folder and the file location must both resolve under defaultDirectory. For example,
		// base "/data/x" with folder "../y" resolves to "/data/y", so nothing is saved and "" is
		// returned.
		if (!isWithin(defaultDirectory, defaultDirectory + "/" + folderName)
				|| !isWithin(defaultDirectory, defaultDirectory + fileName))
			return "";
		
		// Only when the folder is absent are the icons downloaded and their locations rewritten.
		if (!StorageUtils.directoryExists(defaultDirectory + "/" + folderName))
    	{
    		// Store the icon images first if the folder doesn't exist yet
    		doc = StoreImages(doc, defaultDirectory, folderName);
    	}
    	
    	//Create a TransformerFactory object
    	TransformerFactory tfactory = TransformerFactory.newInstance();
    	Transformer serializer = null;
    	StreamResult result;
    	
		try {
			serializer = tfactory.newTransformer();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		}

    	DOMSource source = new DOMSource(doc);
    	
    	//Save file to phone
    	String location = defaultDirectory + fileName;
        // This is the same defaultDirectory + fileName string checked at the top of the method.
        result = new StreamResult(new File(location));
		
        try {
			serializer.transform(source, result);
		} catch (TransformerException e) {
			e.printStackTrace();
			// Nothing was saved.
			return "";
		}
		
		// The returned string reflects any rewritten icon locations. If it cannot be serialized,
		// "" is returned even though the file was written.
		String returnString = "";
		
		try {
			returnString = XMLUtils.getStringFromDoc(doc);
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		
		return returnString;
	}
	
	/**
	 * Takes the first location child of each icon element and downloads the image it names into
	 * defaultDirectory/folderName. The location text then becomes the local path. Icons whose name
	 * escapes the folder, or whose download fails, keep their remote URL.
	 */
	private static Document StoreImages(Document doc, String defaultDirectory, String folderName)
	{
		//Icons that need to be stored
    	NodeList icons = doc.getElementsByTagName("icon");
    	
    	//Location of the folder containing the assets for a particular project
    	String bundleLocation = defaultDirectory + "/" + folderName;
    
    	if (icons.getLength() > 0)
		{
			for (int x = 0; x < icons.getLength(); x++)
			{
				//Retrieve the child node of the icon element (location)
				NodeList locationNodes = ((Element)icons.item(x)).getElementsByTagName("location");
				Element locationElement = (Element)locationNodes.item(0);
				//The text of the location element - the image URL
				String iconLocation = XMLUtils.getCharacterDataFromElement(locationElement);
				
				// Takes the part after the last '/', so ".../img/a.png" gives "a.png". With no
				// '/', lastIndexOf returns -1, so the whole string is used.
				String fileName = iconLocation.substring(iconLocation.lastIndexOf("/")+1);
				
				// A name such as ".." resolves to the parent directory, which is outside
				// bundleLocation, so that icon is skipped.
				if (!isWithin(bundleLocation, bundleLocation + "/" + fileName))
					continue;
				
				// A failed download saves nothing and keeps its remote URL.
				Bitmap icon = Request.getRemoteImage(iconLocation);
				if (icon == null)
					continue;
				
				//Save icons to internal storage
				StorageUtils.saveBitmapToInternalStorage(bundleLocation, fileName, icon);
				
				// Update the text in the location tag with the file path that the images are stored under
				Node locationText = ((Element)icons.item(x)).getElementsByTagName("location").item(0).getFirstChild();
				// Rewrites the first child of the location element, for example to bundleLocation
				// + "/a.png".
				locationText.setNodeValue(bundleLocation + "/" + fileName);
			}
			return doc;
		}
		
		return doc;
	}
	
	private static boolean isWithin(String baseDirectory, String path)
	{
		try
		{
			String base = new File(baseDirectory).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The trailing separator stops "/data/app2" from counting as inside "/data/app".
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		}
		catch (IOException e)
		{
			// A path that cannot be resolved counts as outside.
			return false;
		}
	}
	
	private static Bitmap getRemoteImage(final String url)
	{
		List<String> allowedContentTypes = new ArrayList<String>();
	    allowedContentTypes.add("image/png"); 
	    allowedContentTypes.add("image/jpg"); 
	    allowedContentTypes.add("image/jpeg"); 
	    allowedContentTypes.add("image/gif"); 
 
	    try
	    {
	        URL aURL = new URL(url);
	        URLConnection conn = aURL.openConnection();
	        conn.setUseCaches(true);
	        // The content type must equal one of the four strings exactly, so a header with
	        // parameters such as "image/png; charset=..." fails. The length must be known and
	        // positive; an unknown length is -1.
	        if (allowedContentTypes.contains(conn.getContentType()) && conn.getContentLength() > 0)
	        {
	            try (InputStream in = conn.getInputStream())
	            {
	                // decodeStream returns null for data it cannot decode, and that null is passed
	                // on.
	                return BitmapFactory.decodeStream(in);
	            }
	        }           
	    }
	    catch(Exception e)
	    {
	        // Any exception, including a malformed URL, makes the method return null.
	        e.printStackTrace();
	    }
	    
	    return null;
	}
}
