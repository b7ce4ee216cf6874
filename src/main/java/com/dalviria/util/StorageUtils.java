/*
 * File helpers for stored images: decoding a bitmap from a path, writing one as PNG into a
 * directory that is created on demand, and testing whether a directory exists.
 */
package com.dalviria.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class StorageUtils
{
	/**
	 * The decoded image, or null when the file is missing or not an image.
	 */
	public static Bitmap getBitmapFromStorage(String path)
	{
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * Writes the bitmap as PNG, creating the directory.
	 */
	public static void saveBitmapToInternalStorage(String directory, String fileName, Bitmap bitmap)
	{
		File folder = new File(directory);
		// The result of mkdirs is ignored; if the folder cannot be made, opening the stream fails
		// and the IOException is only logged, so the caller gets no sign of it.
		folder.mkdirs();

		try (FileOutputStream out = new FileOutputStream(new File(folder, fileName)))
		{
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		catch (IOException e)
		{
			Log.e("StorageUtils", e.getMessage(), e);
		}
	}

	public static boolean directoryExists(String path)
	{
		return new File(path).isDirectory();
	}
}
