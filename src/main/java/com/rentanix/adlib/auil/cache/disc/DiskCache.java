/*
 * Contract for storing images on disk keyed by URI: save from a stream or a bitmap, and map a URI
 * to its cache file.
 */
package com.rentanix.adlib.auil.cache.disc;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface DiskCache {
	
	boolean saveStream(String imageUri, InputStream imageStream, IoUtils.CopyListener listener) throws IOException;

	
	boolean saveBitmap(String imageUri, Bitmap bitmap) throws IOException;

	File getFile(String imageUri);
}
