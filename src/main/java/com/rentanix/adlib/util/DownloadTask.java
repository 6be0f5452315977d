/*
 * Streams one URL into a local file in 1 KB chunks, then tells an optional Handler the outcome:
 * message 4 on success or -4 on any exception, with both streams closed afterwards.
 */
package com.rentanix.adlib.util;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 다운로드 테스크
 */
public final class DownloadTask implements Runnable {

	final FileDownloader owner;
	
	private final String url;
	private final String path;
	
	private final Handler handler;

	public DownloadTask(final FileDownloader owner, final String url, final String path, final Handler handler) {

		this.owner = owner;

		this.url = url;
		this.path = path;
		
		this.handler = handler;
	}

	public final void run() {

		InputStream in = null;
		OutputStream out = null;
		
		try {

			URLConnection httpc = new URL(url).openConnection();

			// Waits at most 1 second to connect and 30 seconds for each read.
			httpc.setConnectTimeout(1000);
			httpc.setReadTimeout(1000*30);
			
			in = httpc.getInputStream();
			if (in == null)
				throw new RuntimeException("imputStream is null");

			File file = new File(path);
			// createNewFile only creates a missing file; FileOutputStream then truncates any
			// existing content, so a rerun overwrites the file rather than appending to it.
			file.createNewFile();
			
			out = new FileOutputStream(file);

			byte[] buf = new byte[1024];
			int count = 0;

			while(true) {

				count = in.read(buf);
				if (count == -1) {
					break;
				} else {
					out.write(buf, 0, count);
				}
			}

			if (handler != null)
				handler.sendEmptyMessage(4);

		} catch (Exception e) { 
			LogUtil.getInstance().exception(getClass(), e);

			if (handler != null)
				handler.sendEmptyMessage(-4);
			
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception ignore) { }
			
			try {
				if (out != null)
					out.close();
			} catch (Exception ignore) { }
		}
	}
}
