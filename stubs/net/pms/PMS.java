/*
 * Stand-in for the media server (the host program). Its shared folders come from the system
 * property "folders", a comma-separated list. main does the server's part for the plug-in: it loads
 * the class named in the "plugin" resource, prints its name and the tree of its root folder, prints
 * the tree afresh for each line read from standard input, and at the end of input shuts it down.
 */
package net.pms;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import net.pms.dlna.DLNAResource;
import net.pms.external.AdditionalFolderAtRoot;

public class PMS {
	private static final PMS instance = new PMS();

	public static PMS get() {
		return instance;
	}

	/** The shared folders, or null when none are set. */
	public File[] getFoldersConf() {
		String folders = System.getProperty("folders", "");
		if (folders.isEmpty()) {
			return null;
		}
		String[] names = folders.split(",");
		File[] files = new File[names.length];
		for (int i = 0; i < names.length; i++) {
			files[i] = new File(names[i]);
		}
		return files;
	}

	/** Prints a resource and, discovered afresh, its children, indented by depth. */
	private static void print(DLNAResource resource, String indent) {
		System.out.println(indent + resource.getName());
		resource.getChildren().clear();
		resource.discoverChildren();
		for (DLNAResource child : resource.getChildren()) {
			print(child, indent + "  ");
		}
	}

	public static void main(String[] args) throws Exception {
		BufferedReader plugin = new BufferedReader(new InputStreamReader(PMS.class.getResourceAsStream("/plugin"), "UTF-8"));
		AdditionalFolderAtRoot listener = (AdditionalFolderAtRoot) Class.forName(plugin.readLine().trim()).getDeclaredConstructor().newInstance();
		plugin.close();
		System.out.println("plug-in " + listener.name() + (listener.config() == null ? ", no settings panel" : ", with a settings panel"));
		DLNAResource root = listener.getChild();
		print(root, "");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		while (in.readLine() != null) {
			print(root, "");
		}
		listener.shutdown();
		System.exit(0);
	}
}
