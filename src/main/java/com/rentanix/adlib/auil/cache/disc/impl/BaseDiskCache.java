/*
 * Stores cached images as files named by a FileNameGenerator. Each save writes a .tmp file first
 * and renames it into place only on success, so a half-written file never sits under the final
 * name. buildFile chooses the directory on each call and falls back to a reserve directory when
 * the main one cannot be created. getFile, saveBitmap and saveStream all go through buildFile.
 */
package com.rentanix.adlib.auil.cache.disc.impl;

import android.graphics.Bitmap;

import com.rentanix.adlib.auil.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class BaseDiskCache implements DiskCache {

	public static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;
	
	protected final File cacheDir;
	protected final File reserveCacheDir;
	protected final FileNameGenerator fileNameGenerator;

	/**
	 * Used both for BufferedOutputStream and for copyStream; 32 * 1024 is 32768 bytes.
	 */
	protected int bufferSize = 32 * 1024;

	protected Bitmap.CompressFormat compressFormat = DEFAULT_COMPRESS_FORMAT;
	/**
	 * PNG is lossless and ignores the quality hint, so this matters only if compressFormat is
	 * changed to a lossy format.
	 */
	protected int compressQuality = 100;

	/**
	 * @param cacheDir
	 *            Directory for file caching
	 */
	public BaseDiskCache(File cacheDir) {
		// Goes through the private constructor, which uses no reserve directory and names files
		// with HashCodeFileNameGenerator.
		this(cacheDir, (byte) 0);
	}

	/**
	 * @param cacheDir
	 *            Directory for file caching
	 */
	private BaseDiskCache(File cacheDir, byte unused) {
		this(cacheDir, null, new HashCodeFileNameGenerator());
	}

	/**
	 * @param cacheDir
	 *            Directory for file caching
	 */
	public BaseDiskCache(File cacheDir, File reserveCacheDir, FileNameGenerator fileNameGenerator) {
		// Checked here because buildFile dereferences both on every call; reserveCacheDir may be
		// null.
		if (cacheDir == null) {
			throw new IllegalArgumentException("cacheDir argument must be not null");
		}
		if (fileNameGenerator == null) {
			throw new IllegalArgumentException("fileNameGenerator argument must be not null");
		}

		this.cacheDir = cacheDir;
		this.reserveCacheDir = reserveCacheDir;
		this.fileNameGenerator = fileNameGenerator;
	}

	private File buildFile(String imageUri) {
		String fileName = fileNameGenerator.generate(imageUri);
		File dir = cacheDir;
		// Use the reserve directory only when the main one cannot be created
		if (!cacheDir.exists() && !cacheDir.mkdirs()) {
			if (reserveCacheDir != null && (reserveCacheDir.exists() || reserveCacheDir.mkdirs())) {
				dir = reserveCacheDir;
			}
		}
		// If neither directory can be created, the file still points into cacheDir, and a later
		// write fails with an IOException.
		return new File(dir, fileName);
	}

	@Override
	public final File getFile(String imageUri) {
		// Returns the path a URI maps to without checking that the file exists; it may create
		// directories as a side effect.
		return buildFile(imageUri);
	}

	@Override
	public final boolean saveBitmap(String imageUri, Bitmap bitmap) throws IOException {
		File imageFile = buildFile(imageUri);
		File tmpFile = new File(imageFile.getAbsolutePath() + ".tmp");
		boolean loaded = false;
		// Opened outside the try, so if this throws, the IOException propagates, no temp cleanup
		// runs and the bitmap is not recycled.
		BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile), bufferSize);
		try {
			loaded = bitmap.compress(compressFormat, compressQuality, os);
		} finally {
			IoUtils.closeSilently(os);
			if (loaded) {
				loaded = tmpFile.renameTo(imageFile);
			}
			if (!loaded) {
				tmpFile.delete();
			}
		}
		// Reached on every normal return, so the bitmap is recycled whether or not the save
		// succeeded; callers must not use it afterwards.
		bitmap.recycle();
		return loaded;
	}

	@Override
	public final boolean saveStream(String imageUri, InputStream stream, IoUtils.CopyListener listener) throws IOException {
		boolean loaded = false;
		File imageFile = buildFile(imageUri);
		File tmpFile = new File(imageFile.getAbsolutePath() + ".tmp");
		try {
			// Opened inside the outer try so that a failure here still runs the temp-file cleanup.
			BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile), bufferSize);
			try {
				loaded = IoUtils.copyStream(stream, os, listener, bufferSize);
			} finally {
				IoUtils.closeSilently(os);
			}
		} finally {
			// Also runs when copyStream throws; loaded is then still false, so the partial temp
			// file is deleted.
			if (loaded) {
				loaded = tmpFile.renameTo(imageFile);
			}
			if (!loaded) {
				tmpFile.delete();
			}
		}
		return loaded;
	}
}
