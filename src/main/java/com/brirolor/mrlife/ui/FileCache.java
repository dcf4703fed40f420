/*
 * Keeps one file per name in an "images" folder inside the app's cache directory, creating the
 * folder on demand.
 */
package com.brirolor.mrlife.ui;

import android.content.Context;

import java.io.File;

/**
 * Downloaded images, one file per GUID, in a folder under the app's cache directory.
 */
public class FileCache {
	private File cacheDir;

	public FileCache(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		if (!cacheDir.exists())
			cacheDir.mkdirs();
	}

	public File getFile(String name) {
		// Recreates the folder if it has been removed since construction.
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		return new File(cacheDir, name);
	}

	/**
	 * Deletes only the files in the folder; listFiles returns null when the folder is missing, and
	 * then nothing is done.
	 */
	public void clear() {
		File[] files = cacheDir.listFiles();
		if (files == null)
			return;
		for (File f : files)
			f.delete();
	}
}
