/*
 * Concrete disk cache that adds no size limit or eviction of its own; both constructors just pass
 * their arguments to BaseDiskCache.
 */
package com.rentanix.adlib.auil.cache.disc.impl;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

import java.io.File;

public final class UnlimitedDiskCache extends BaseDiskCache {
	
	public UnlimitedDiskCache(File cacheDir) {
		super(cacheDir);
	}
	
	public UnlimitedDiskCache(File cacheDir, File reserveCacheDir, FileNameGenerator fileNameGenerator) {
		super(cacheDir, reserveCacheDir, fileNameGenerator);
	}
}
