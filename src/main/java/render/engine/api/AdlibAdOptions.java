/*
 * Holds DownloadResult, the three outcomes passed to AdListener.onDownload.
 */
package render.engine.api;

/**
 * Options of the engine API: the results a download reports.
 */
public final class AdlibAdOptions {
	public enum DownloadResult {
		SUCCESS, ERROR, DOWNLOADING
	}
}
