/*
 * Reads one zip entry into a string in a single call, turning any I/O error into a null result.
 */
package com.fsn.cauly.blackdragoncore.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {
	/** The entry's text (UTF-8), or null if the entry is absent or unreadable. */
	public static String readEntry(ZipFile zip, String entryName) {
		ZipEntry entry = zip.getEntry(entryName);
		if (entry == null)
			return null;
		try {
			InputStream in = zip.getInputStream(entry);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) > 0)
					out.write(buffer, 0, n);
				// All bytes are gathered before decoding, so a multi-byte UTF-8 character split
				// across two buffer reads still decodes correctly.
				return out.toString("UTF-8");
			} finally {
				// finally closes the stream even when reading throws; a failure to close also ends
				// in null.
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
