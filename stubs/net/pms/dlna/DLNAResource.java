/*
 * Stand-in for the media server (the host program): a node of the server's tree, with its name
 * and its children.
 */
package net.pms.dlna;

import java.util.ArrayList;
import java.util.List;

public abstract class DLNAResource {
	private final List<DLNAResource> children = new ArrayList<DLNAResource>();

	public abstract String getName();

	public List<DLNAResource> getChildren() {
		return children;
	}

	public void addChild(DLNAResource child) {
		children.add(child);
	}

	/** Called by the server when a folder is opened: adds the folder's children. */
	public void discoverChildren() {
	}
}
