package velveza.ums.plugin.tag;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.pms.dlna.DLNAResource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The plug-in as the server loads it, its watches, the Listener and the VELVEZA folder.
 * The in-process tests run in target/, where the plug-in's ./sample.db lies.
 */
public class PluginTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void serverLoadsThePluginByItsResource() throws Exception {
		// No table in this folder yet: the VELVEZA folder stays empty.
		Process server = Fixtures.start(temp.getRoot(), "net.pms.PMS");
		server.getOutputStream().close();
		String output = new String(server.getInputStream().readAllBytes(), "UTF-8");
		assertEquals(0, server.waitFor());
		assertEquals("plug-in velveza.ums.plugin.tag, no settings panel\nVELVEZA\n", output);
	}

	@Test
	public void velvezaFolderBrowsesTheTags() throws Exception {
		Path shared = temp.newFolder("shared").toPath();
		Fixtures.copyMedia(shared);
		Fixtures.writeUtf8("folders = " + shared);
		assertEquals(0, Fixtures.rebuild(new File(".")));
		System.clearProperty("folders");

		DLNAResource root = new CRootFolderListener().getChild();
		assertEquals("VELVEZA", root.getName());
		assertEquals(List.of("Audio", "Image", "Unknow", "Video"), names(root));
		assertEquals(List.of("Album", "Album/Artist", "Artist", "Genre", "type"), names(find(root, "Audio")));
		assertEquals(List.of("song.mp3"), names(find(root, "Audio", "Genre", "Jazz")));
	}

	@Test
	public void watchKeepsTheTableCurrent() throws Exception {
		// Under target/ rather than a temporary folder, so that no deletion reaches the watch later.
		Path shared = Files.createTempDirectory(new File("").getAbsoluteFile().toPath(), "watched");
		Path sub = Files.createDirectory(shared.resolve("sub"));
		Path outside = temp.newFolder("outside").toPath();
		Fixtures.copyMedia(outside);
		Files.move(outside.resolve("clip.mkv"), shared.resolve("clip.mkv"));
		Fixtures.writeUtf8("folders = " + shared);
		assertEquals(0, Fixtures.rebuild(new File(".")));
		System.setProperty("folders", shared.toString());
		new CRootFolderListener().getChild();

		Files.move(outside.resolve("song.mp3"), sub.resolve("song.mp3"));
		await(List.of(shared + "/clip.mkv | 1", sub + "/song.mp3 | 5"), PluginTest::rows);
		await(List.of("1", "0", "1"), PluginTest::counts);

		Files.delete(shared.resolve("clip.mkv"));
		await(List.of(sub + "/song.mp3 | 5"), PluginTest::rows);
		await(List.of("1", "0", "0"), PluginTest::counts);

		Files.move(sub.resolve("song.mp3"), sub.resolve("renamed.mp3"));
		await(List.of(sub + "/renamed.mp3 | 5"), PluginTest::rows);

		// A renamed folder takes the rows of the files beneath it along.
		Path moved = shared.resolve("moved");
		Files.move(sub, moved);
		await(List.of(moved + "/renamed.mp3 | 5"), PluginTest::rows);

		// A file created empty, as a copy begins, is read again once the copy has written it.
		try (OutputStream copy = Files.newOutputStream(shared.resolve("copy.mp3"))) {
			await(List.of(shared + "/copy.mp3 | 1", moved + "/renamed.mp3 | 5"), PluginTest::rows);
			Files.copy(moved.resolve("renamed.mp3"), copy);
		}
		await(List.of(shared + "/copy.mp3 | 5", moved + "/renamed.mp3 | 5"), PluginTest::rows);

		// A file renamed over another replaces its rows. ATOMIC_MOVE renames in one step, where
		// REPLACE_EXISTING would delete the target first.
		Files.move(outside.resolve("plain.jpg"), shared.resolve("plain.jpg"));
		await(List.of(shared + "/copy.mp3 | 5", moved + "/renamed.mp3 | 5", shared + "/plain.jpg | 1"), PluginTest::rows);
		Files.move(shared.resolve("plain.jpg"), shared.resolve("copy.mp3"), StandardCopyOption.ATOMIC_MOVE);
		await(List.of(shared + "/copy.mp3 | 1", moved + "/renamed.mp3 | 5"), PluginTest::rows);
	}

	/** Each file in the table with its number of rows. */
	private static List<String> rows() throws Exception {
		return Fixtures.query(new File(CRootFolderListener.S_DATABASE_FILE_PATH), "select name, count(*) from mediatag group by name order by name");
	}

	/** DBINFO's Audio, Image and Video counts. */
	private static List<String> counts() throws Exception {
		List<String> lines = Files.readAllLines(Fixtures.DBINFO);
		return lines.size() < 4 ? lines : lines.subList(1, 4);
	}

	/** Waits, ten seconds at the most, for a value to be as expected. */
	private static void await(Object expected, Callable<Object> actual) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (!expected.equals(actual.call()) && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		assertEquals(expected, actual.call());
	}

	private static DLNAResource find(DLNAResource folder, String... path) {
		for (String name : path) {
			folder = folder.getChildren().get(names(folder).indexOf(name));
		}
		return folder;
	}

	private static List<String> names(DLNAResource folder) {
		if (folder.getChildren().isEmpty()) {
			folder.discoverChildren();
		}
		List<String> names = new ArrayList<String>();
		for (DLNAResource child : folder.getChildren()) {
			names.add(child.getName());
		}
		return names;
	}
}
