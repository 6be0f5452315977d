/*
 * Single callback receiving one DownloadResult from render.engine.api's AdlibAdOptions.
 */
package render.engine.api;

/**
 * Told how an engine or file download ended.
 */
public interface AdListener {
	void onDownload(AdlibAdOptions.DownloadResult result);
}
