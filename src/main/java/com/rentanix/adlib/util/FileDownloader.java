/*
 * Downloads files on background threads and uses a shared key set so that the same resource is not
 * fetched twice at once. Each public entry point claims the URL's key, builds a worker thread and
 * calls downloadFile from it. downloadFile checks a per-URL attempt count and state in
 * AdlibPlatform, then either resumes a partial file with an HTTP Range request or writes a new
 * one. It sets the state to 1 while running, 3 on success and 2 on failure. Each worker releases
 * its key in a finally block and reports through an AdListener or a Handler.
 */
package com.rentanix.adlib.util;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.nativead.NativeAdCache;
import com.rentanix.adlib.platform.AdlibPlatform;

import render.engine.api.AdListener;
import render.engine.api.AdlibAdOptions;
import adlib.engine.support.EngineManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

/**
 * 파일 다운로드 유틸.
 */
public final class FileDownloader {

	/**
	 * Shared by every entry point on this instance, so it always refers to the most recently
	 * created thread.
	 */
	public Thread worker = null;
	
	/**
	 * Static map from toCacheKey(url) to the full URL, shared by all instances and always accessed
	 * while synchronized on the map itself. A key is present from the moment an entry point claims
	 * it until its worker's finally block removes it.
	 */
	private static HashMap<String, String> activeUrls = new HashMap<String, String>();
	
	/**
	 * 다운로드 진행 중인 URL 여부 확인
	 */
	public static boolean isActive(String url) {
		
		synchronized(activeUrls) {
			// Keys hold only the path and query, so two URLs that differ only in scheme or host
			// count as the same download.
			return activeUrls.containsKey(toCacheKey(url));
		}
		
	}

	/**
	 * 파일 다운로드 처리
	 */
	private boolean downloadFile(String fileUrl, String filePath) {

		// 한개의 파일당 최대 다운로드 시도횟수
		if (AdlibPlatform.getInstance().getDownloadCount(fileUrl) >= 5) {
			// Gives up without changing state once the attempt counter reaches 5; the counter is
			// raised further down.
			return false;
		}

		// State 1 means a download of this URL is already under way; it is set next, before any
		// I/O, so that a later call stops here.
		if (AdlibPlatform.getInstance().getDownloadState(fileUrl) == 1) {
			return false;
		}
		
		AdlibPlatform.getInstance().setDownloadState(fileUrl, 1);

		URLConnection httpc = null;
		InputStream in = null;
		OutputStream out = null;
		RandomAccessFile oout = null;

		boolean dlSuccess = false;

		try {

			// 디렉토리 경로 만들기
			File targetFile = new File(filePath);
			// Everything before the last slash becomes the parent directory; a path without a
			// slash makes substring throw, which the catch below turns into state 2.
			String directoryPath = filePath.substring(0, filePath.lastIndexOf("/"));
			File makeDirsPath = new File(directoryPath);
			if (!makeDirsPath.exists())
				makeDirsPath.mkdirs();

			// mkdirs can fail without throwing, so existence is checked again; on failure the
			// state becomes 2 and false is returned before any connection is opened.
			if (!makeDirsPath.exists()) {
				AdlibPlatform.getInstance().setDownloadState(fileUrl,2);
				AdlibPlatform.getInstance().setDownloadState(fileUrl,2);
				return dlSuccess;
			} 
			
			// 다운로드 시도 횟수 증가
			AdlibPlatform platform = AdlibPlatform.getInstance();
			// Counts the attempt before connecting, so failed and successful tries both move
			// toward the limit of 5; errors while updating the counter are ignored.
			try {
				if (platform.downloadCounts.containsKey(fileUrl)) {
					platform.downloadCounts.get(fileUrl).count++;
				} else {
					AdlibPlatform.DownloadCount counter = platform.new DownloadCount();
					counter.count = 1;
					platform.downloadCounts.put(fileUrl, counter);
				}
			} catch(Exception ignored) {}

			// An existing file is treated as a possibly partial earlier download and resumed,
			// while a missing file is fetched from the start.
			boolean isFileExist = targetFile.exists();
			if (isFileExist) {

				long fileSize = targetFile.length();

				httpc = new URL(fileUrl).openConnection();
				httpc.setConnectTimeout(1000);
				httpc.setReadTimeout(1000*30);

				httpc.connect();

				int contentLength = httpc.getContentLength();
				LogUtil.getInstance().debug(getClass(), fileUrl + "-> contentLength : " + contentLength + ", fileSize : " + fileSize);

				// A length of zero or less (an unknown size gives -1) counts as failure, because
				// completeness cannot be judged without it.
				if (contentLength > 0) {

					// Example: with 1000 bytes on disk and a reported length of 4000, a new
					// request asks for Range bytes=1000- and the response is written from offset
					// 1000 through RandomAccessFile.
					if (contentLength > fileSize) {

						// The first connection was opened only to read the length, so it is closed
						// before the ranged request.
						if (httpc instanceof HttpURLConnection)
							((HttpURLConnection) httpc).disconnect();
						httpc = new URL(fileUrl).openConnection();
						httpc.setRequestProperty("Range", "bytes=" + String.valueOf(fileSize) + "-");
						httpc.setConnectTimeout(1000);
						httpc.setReadTimeout(1000*30);

						httpc.connect();

						int remains = httpc.getContentLength();
						LogUtil.getInstance().debug(getClass(), fileUrl + "-> contentLength : " + contentLength + ", remains : " + remains);
						// remains is the length reported for the ranged response; zero or unknown
						// counts as failure and leaves the file untouched.
						if (remains > 0) {
							oout = new RandomAccessFile(targetFile.getAbsolutePath(), "rw");
							oout.seek(fileSize);

							in = httpc.getInputStream();
							if (in == null)
								throw new RuntimeException("inputStream is null");

							byte[] buf = new byte[1024];
							int count = 0;
							while(true) {
								count = in.read(buf);
								if (count == -1) {
									break;
								} else {
									oout.write(buf, 0, count);
								}
							}

							dlSuccess = true;
						} else {
							dlSuccess = false;
						}
					} else if (fileSize <= contentLength){
						// 이미 다운로드 완료된 파일
						dlSuccess = true;
					} else {
						dlSuccess = false;
					}

				} else {
					dlSuccess = false;
				}
			} else {
				httpc = new URL(fileUrl).openConnection();
				httpc.setConnectTimeout(1000);
				httpc.setReadTimeout(1000*30);

				httpc.connect();

				int contentLength = httpc.getContentLength();
				LogUtil.getInstance().debug(getClass(), fileUrl + " -> contentLength : " + contentLength);
				if (contentLength > 0) {
					in = httpc.getInputStream();
					if (in == null)
						throw new RuntimeException("imputStream is null");

					targetFile.createNewFile();
					out = new FileOutputStream(targetFile);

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

					dlSuccess = true;
				} else {
					dlSuccess = false;
				}
			}
			
			// Any state other than 1 lets a later call get past the guard above.
			if (dlSuccess) {
				LogUtil.getInstance().debug(getClass(), "downloadFile completed : " + fileUrl);
				AdlibPlatform.getInstance().setDownloadState(fileUrl,3);
			} else {
				AdlibPlatform.getInstance().setDownloadState(fileUrl,2);
			}
			return dlSuccess;

		} catch (Exception e) {
			// Exceptions are logged and become state 2, and false is returned after the finally
			// block; other throwables also set state 2 but are rethrown.
			LogUtil.getInstance().exception(getClass(), e);
			AdlibPlatform.getInstance().setDownloadState(fileUrl,2);
			dlSuccess = false;
		} catch (Throwable t) {
			AdlibPlatform.getInstance().setDownloadState(fileUrl,2);
			throw t;
		} finally {
			// Releases the streams and the connection on every path, including the early return
			// inside the try.
			try { if (in != null) in.close(); } catch (IOException ignore) { }
			try { if (out != null) out.close(); } catch (IOException ignore) { }
			try { if (oout != null) oout.close(); } catch (IOException ignore) { }
			if (httpc instanceof HttpURLConnection) ((HttpURLConnection) httpc).disconnect();
		}

		return dlSuccess;
	}

	private static String toCacheKey(String url) {
		Uri uri = Uri.parse(url);
		return uri.getPath()+uri.getQuery();
	}

	/**
	 * 엔진 다운로드 처리
	 */
	public final void downloadEngine(final Context context, final String downLoadUrl, final int type, final AdListener mListener) {
		// Claims the key first and returns without any listener callback if that URL is already
		// active.
		synchronized(activeUrls) {
			String cacheKey = toCacheKey(downLoadUrl);
			if (activeUrls.containsKey(cacheKey)) return;
			activeUrls.put(cacheKey, downLoadUrl);
		}

		// 시작된 스레드는 다시 시작할 수 없으므로 호출마다 새 스레드
		if (worker == null || worker.getState() != Thread.State.NEW) {

			// Example: for .../abc.v2.zip the file name is abc.v2.zip and engineVersion is abc; if
			// the URL lacks trid1127, every occurrence of abc in it is replaced by trid1127.
			String fileName = downLoadUrl.substring(downLoadUrl.lastIndexOf("/")+1);
			String engineVersion = fileName.substring(0, fileName.indexOf("."));

			String newDownLoadUrl = downLoadUrl;
			if (!newDownLoadUrl.contains("trid1127")) {
				newDownLoadUrl = newDownLoadUrl.replace(engineVersion, "trid1127");
			}
			// Type 0 ends the URL in _64.zip and type 1 in _32.zip; any other type leaves it
			// unchanged.
			int idx = newDownLoadUrl.lastIndexOf(".zip");

			if (type == 0) {
				newDownLoadUrl = newDownLoadUrl.substring(0, idx) + "_64.zip";
			} else if (type == 1) {
				newDownLoadUrl = newDownLoadUrl.substring(0, idx) + "_32.zip";
			}

			Log.d("GAPPING", "Download 3D Engine : " + type);

			final String downUrl = new String(newDownLoadUrl);

			worker = new Thread(new Runnable() {
				public final void run() {
					try {

						String enginePath = AdlibConfig.getInstance().getEnginePath();
						LogUtil.getInstance().debug(getClass(), ">> engine path ::: " + enginePath);
						LogUtil.getInstance().debug(getClass(), ">> engine version ::: 1127");
						LogUtil.getInstance().debug(getClass(), ">> engine length ::: " + AdlibPlatform.getInstance().engineInfo.getEngineLength());

						// 파일 다운로드
						long lengthBefore = new File(enginePath).length();
						// downloadFile also returns true for a file that was already complete, so
						// success does not mean new bytes arrived; the length taken just before is
						// what shows that.
						boolean dlSuccess = downloadFile(downUrl, enginePath);
						if (!dlSuccess)
							throw new java.lang.Exception("Coundn't download engine file - " + downUrl);

						// SUCCESS is reported before the engine loads, so an exception from
						// loadEngine later produces a second callback, ERROR.
						if (mListener != null)
							mListener.onDownload(AdlibAdOptions.DownloadResult.SUCCESS);

						int lastIdx = enginePath.lastIndexOf("/");
						// The relative path keeps its leading slash: for /data/x/engine.zip it is
						// /engine.zip.
						String relativePath = enginePath.substring(lastIdx, enginePath.length());

						// 이미 받아 둔 파일이면 다시 풀지 않음 (로드된 엔진 라이브러리를 덮어쓰지 않도록)
						if (new File(enginePath).length() != lengthBefore)
							EngineManager.getInstance().loadEngine(context, relativePath);

					} catch (Exception e) {

						if (mListener != null)
							mListener.onDownload(AdlibAdOptions.DownloadResult.ERROR);
						LogUtil.getInstance().exception(getClass(), e);
						Log.e("GAPPING", "Fail : Download 3D Engine");

					} finally {
						// Releasing the key even after a failure lets a later call try the
						// download again.
						synchronized(activeUrls) {
							activeUrls.remove(toCacheKey(downLoadUrl));
						}
					}
				}
			});
		}
		worker.start();
	}

	/**
	 * 엔진 자동 다운로드 처리
	 */
	public final void downloadEngineAuto(Context context, String downloadUrl, AdListener mListener) {
		// Passes type 0, the _64 archive, on 64-bit devices and type 1, the _32 archive,
		// otherwise.
		EngineManager.getInstance();
		downloadEngine(context, downloadUrl, (EngineManager.is64Bit()? 0 : 1), mListener);
	}

	/**
	 * 비동기 다운로드 처리
	 */
	public final void downloadAsync(final String downLoadUrl, final Handler mHandler) {
		// A duplicate request returns without sending the handler any message.
		synchronized(activeUrls) {
			String cacheKey = toCacheKey(downLoadUrl);
			if (activeUrls.containsKey(cacheKey)) return;
			activeUrls.put(cacheKey, downLoadUrl);
		}

		if (worker == null || worker.getState() != Thread.State.NEW) {
			worker = new Thread(new Runnable() {
				public final void run() {
					try {

						// 파일 다운로드
						NativeAdCache.getInstance();
						// The target path comes from NativeAdCache, and 2 is sent only when the
						// cache then returns an image for the URL; otherwise -2 is sent.
						final boolean dlSuccess = downloadFile(downLoadUrl, NativeAdCache.getFilePath(downLoadUrl));
						if (dlSuccess) {
							if (mHandler != null) {
								NativeAdCache.getInstance();
								if (NativeAdCache.getCachedImage(downLoadUrl) != null) {
									mHandler.sendEmptyMessage(2);
								} else {
									mHandler.sendEmptyMessage(-2);
								}
							}
						} else {
							if (mHandler != null)
								mHandler.sendEmptyMessage(-2);
						}
						
					} catch (Exception e) {

						// An exception here sends no handler message, unlike a false result, which
						// sends -2.
						LogUtil.getInstance().exception(getClass(), e);

					} finally {

						synchronized(activeUrls) {
							activeUrls.remove(toCacheKey(downLoadUrl));
						}

					}
				}
			});
		}
		worker.start();		
	}

	/**
	 * 리스너 기반 다운로드 처리
	 */
	public final void downloadWithListener(final String url, final String path, final AdListener listener) {

		synchronized(activeUrls) {
			String cacheKey = toCacheKey(url);
			if (activeUrls.containsKey(cacheKey)) {
				// Unlike the other entry points, a duplicate request gets a DOWNLOADING callback
				// instead of silence.
				listener.onDownload(AdlibAdOptions.DownloadResult.DOWNLOADING);
				return;
			}
			activeUrls.put(cacheKey, url);
		}

		if (worker == null || worker.getState() != Thread.State.NEW) {
			worker = new Thread(new Runnable() {
				public final void run() {
					try {

						// The path is used exactly as given; downloadFile creates its parent
						// directories.
						boolean result = downloadFile(url, path);
						if (result) {
							if (listener != null)
								listener.onDownload(AdlibAdOptions.DownloadResult.SUCCESS);
						} else {
							if (listener != null)
								listener.onDownload(AdlibAdOptions.DownloadResult.ERROR);
						}
					} catch (Exception e) {
						if (listener != null)
							listener.onDownload(AdlibAdOptions.DownloadResult.ERROR);
						LogUtil.getInstance().exception(getClass(), e);
					} finally {

						synchronized(activeUrls) {
							activeUrls.remove(toCacheKey(url));
						}

					}
				}
			});
		}
		worker.start();		
	}
}
