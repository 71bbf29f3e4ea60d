/*
 * Tests the command-line rebuild, run in a child JVM with the temporary folder as its working
 * directory: it reads the folders lines of the fixed UTF8 config, fills sample.db's mediatag table
 * there, and writes DBINFO with a time stamp and counts by type.
 */
package velveza.ums.plugin.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The command-line rebuild of the tag table. */
public class CRootFolderListenerTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void rebuildTagsTheSharedMedia() throws Exception {
		Path shared = temp.newFolder("shared").toPath();
		Fixtures.copyMedia(shared);
		// A folder whose name holds a comma is written with &comma; in the folders line.
		Path lists = temp.newFolder("lists,1").toPath();
		// The playlist moves into the comma-named folder, so its rows show that the &comma; entry
		// was read back as a comma.
		Files.move(shared.resolve("list.m3u"), lists.resolve("list.m3u"));
		Fixtures.writeUtf8("name = server", "folders = " + shared + "," + temp.getRoot() + "/lists&comma;1", "folders = /elsewhere");
		File database = new File(temp.getRoot(), "sample.db");
		Fixtures.query(database, "create table mediatag (name string, avi string, tagname string, tagvalue string)");
		// A row for a file not on disk; it is missing from the expected table, so the rebuild
		// drops earlier rows.
		Fixtures.query(database, "insert into mediatag values ('/gone.mp3', 'Audio', 'type', 'Audio')");

		// In seconds, as DBINFO's stamp is compared in seconds; taken before the run so the stamp
		// falls within the bounds.
		long start = System.currentTimeMillis() / 1000;
		assertEquals(0, Fixtures.rebuild(temp.getRoot()));

		String s = shared + "/", l = lists + "/";
		assertEquals(List.of(
			l + "list.m3u | Unknow | playlist | true",
			l + "list.m3u | Unknow | type | Unknow",
			s + "clip.mkv | Video | type | Video",
			s + "photo.jpg | Image | Year | 2019",
			s + "photo.jpg | Image | Year/Month | 2019/7",
			s + "photo.jpg | Image | type | Image",
			s + "plain.jpg | Image | type | Image",
			s + "song.mp3 | Audio | Album | Blue Album",
			s + "song.mp3 | Audio | Album/Artist | Blue Album/Quartet",
			s + "song.mp3 | Audio | Artist | Quartet",
			s + "song.mp3 | Audio | Genre | Jazz",
			s + "song.mp3 | Audio | type | Audio"),
			Fixtures.query(database, "select * from mediatag order by name, tagname"));
		List<String> dbinfo = Files.readAllLines(Fixtures.DBINFO);
		long stamp = Long.parseLong(dbinfo.get(0));
		assertTrue(stamp >= start && stamp <= System.currentTimeMillis() / 1000);
		// Audio, Image and Video counts: song.mp3, the two jpgs and clip.mkv; the playlist, typed
		// Unknow, counts in none.
		assertEquals(List.of("1", "2", "1"), dbinfo.subList(1, 4));
	}

	@Test
	public void rebuildWithoutFoldersOrConfig() throws Exception {
		Fixtures.writeUtf8("name = server");
		Files.write(Fixtures.DBINFO, List.of("earlier"));
		assertEquals(0, Fixtures.rebuild(temp.getRoot()));
		assertEquals(List.of("0"), Fixtures.query(new File(temp.getRoot(), "sample.db"), "select count(*) from mediatag"));
		// With no folders the table stays empty and DBINFO keeps its earlier content.
		assertEquals(List.of("earlier"), Files.readAllLines(Fixtures.DBINFO));

		Files.delete(Fixtures.UTF8);
		// With no UTF8 file the rebuild exits with status 255.
		assertEquals(255, Fixtures.rebuild(temp.getRoot()));
	}
}
