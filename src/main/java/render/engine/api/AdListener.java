package render.engine.api;

/**
 * Compile-only shell: issue 13 (gapping / 3D engine) fills it.
 */
public interface AdListener {
	void onDownload(AdlibAdOptions.DownloadResult result);
}
