/*
 * Provides static file helpers: reading a whole file as text, taking the parent folder of a path
 * and testing whether a path exists.
 */
package com.admixer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

class FileUtil {
	/** The whole file as UTF-8 text, or null when it can't be read. */
	static String getFileString(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The directory part of a file path, e.g. "/a/b" for "/a/b/c.apk". */
	static String extractFilePath(String fileName) {
		// Returns null for a bare name with no separator, as File.getParent does.
		return new File(fileName).getParent();
	}

	static boolean fileExists(String fileName) {
		return new File(fileName).exists();
	}
}
