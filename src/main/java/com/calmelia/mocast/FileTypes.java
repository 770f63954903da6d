/*
 * Classifies a bare file extension, ignoring case, as an Android package or one of a fixed list of
 * video formats; a null extension matches neither.
 */
package com.calmelia.mocast;

/**
 * File kinds told apart by extension (without the dot, any case).
 */
final class FileTypes {

	private static final String[] VIDEO = { "mp4", "3gp", "3gpp", "m4v", "avi", "wmv", "flv", "mkv", "mov", "rm", "rmvb", "webm" };

	static boolean isApk(String ext) {
		return "apk".equalsIgnoreCase(ext);
	}

	static boolean isVideo(String ext) {
		for (int i = 0; i < VIDEO.length; i++) {
			if (VIDEO[i].equalsIgnoreCase(ext)) {
				return true;
			}
		}
		return false;
	}
}
