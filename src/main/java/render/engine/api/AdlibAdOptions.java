package render.engine.api;

/**
 * Compile-only shell: issue 13 (gapping / 3D engine) fills it.
 */
public final class AdlibAdOptions {
	public enum DownloadResult {
		SUCCESS, ERROR, DOWNLOADING
	}
}
