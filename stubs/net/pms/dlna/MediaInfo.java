/*
 * Stand-in for the media server (the host program): its MediaInfo wrapper, handing on to the
 * MediaInfo library (Debian's libmediainfo0v5) through JNA, so that media files are really read.
 */
package net.pms.dlna;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;

public class MediaInfo {
	/** The library's stream kinds, by their numbers. */
	public enum StreamType {
		General(0), Video(1), Audio(2), Image(5);

		private final int kind;

		StreamType(int kind) {
			this.kind = kind;
		}
	}

	private interface LibMediaInfo extends Library {
		LibMediaInfo INSTANCE = Native.load("mediainfo", LibMediaInfo.class);

		Pointer MediaInfo_New();

		long MediaInfo_Open(Pointer handle, WString fileName);

		/** infoKind 1 asks for the value, searchKind 0 looks the parameter up by name. */
		WString MediaInfo_Get(Pointer handle, int streamKind, long streamNumber, WString parameter, int infoKind, int searchKind);

		void MediaInfo_Close(Pointer handle);
	}

	private final Pointer handle = LibMediaInfo.INSTANCE.MediaInfo_New();

	public void Open(String fileName) {
		LibMediaInfo.INSTANCE.MediaInfo_Open(handle, new WString(fileName));
	}

	/** The value of a parameter, empty where the file has none. */
	public String Get(StreamType streamType, int streamNumber, String parameter) {
		return LibMediaInfo.INSTANCE.MediaInfo_Get(handle, streamType.kind, streamNumber, new WString(parameter), 1, 0).toString();
	}

	public void Close() {
		LibMediaInfo.INSTANCE.MediaInfo_Close(handle);
	}
}
