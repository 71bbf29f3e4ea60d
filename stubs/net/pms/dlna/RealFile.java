/*
 * Stand-in for the media server (the host program): a file on disk in the server's tree.
 */
package net.pms.dlna;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class RealFile extends DLNAResource {
	/** The media and playlist formats the server shares. */
	private static final List<String> EXTENSIONS = Arrays.asList("mp3", "flac", "ogg", "oga", "wav", "m4a", "aac",
		"wma", "ape", "mka", "mp4", "m4v", "mkv", "avi", "mov", "wmv", "mpg", "mpeg", "ts", "m2ts", "webm", "flv",
		"3gp", "jpg", "jpeg", "png", "gif", "bmp", "tif", "tiff", "m3u", "m3u8", "pls", "cue");

	private final File file;

	public RealFile(File file) {
		this.file = file;
	}

	@Override
	public String getName() {
		return file.getName();
	}

	/** True for a regular file whose extension is one the server shares. */
	public boolean isValidForDB() {
		String name = file.getName().toLowerCase();
		return file.isFile() && EXTENSIONS.contains(name.substring(name.lastIndexOf('.') + 1));
	}
}
