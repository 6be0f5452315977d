/*
 * Enum with a single reason, unsupported OpenGL, reported by a gapping view.
 */
package trid.gapping.sdk.type;

/**
 * Why a gapping view can not show its contents.
 */
public enum AdlibGappingError {
	ERROR_UNSUPPORTED_OPENGL
}
