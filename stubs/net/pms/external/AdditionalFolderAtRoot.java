/*
 * Stand-in for the media server (the host program): the interface of a plug-in that adds a folder
 * at the root of the server's tree.
 */
package net.pms.external;

import javax.swing.JComponent;

import net.pms.dlna.DLNAResource;

public interface AdditionalFolderAtRoot {
	/** The plug-in's settings panel, or null when it has none. */
	JComponent config();

	String name();

	/** Called when the server stops. */
	void shutdown();

	/** The folder the server shows at its root. */
	DLNAResource getChild();
}
