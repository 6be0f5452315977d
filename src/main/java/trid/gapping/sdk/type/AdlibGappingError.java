package trid.gapping.sdk.type;

/**
 * Compile-only shell: issue 13 (gapping / 3D engine) fills it.
 */
public enum AdlibGappingError {
	ERROR_UNSUPPORTED_OPENGL
}
