/*
 * Stand-in for the media server (the host program): a folder of the server's tree that lies on no
 * disk. The thumbnail is not shown by the stand-in.
 */
package net.pms.dlna.virtual;

import net.pms.dlna.DLNAResource;

public class VirtualFolder extends DLNAResource {
	private final String name;

	public VirtualFolder(String name, String thumbnailIcon) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
}
