package velveza.ums.plugin.tag;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/** What the tests share: the code's fixed files, the committed media, child JVMs and the table. */
class Fixtures {
	static final Path UMS = Paths.get("/usr/local/AppCentral/upnp-server-v2/ums");
	static final Path UTF8 = UMS.resolve("UTF8");
	static final Path DBINFO = UMS.resolve("DBINFO");

	/** Copies the committed media files (src/test/resources/media) into a folder. */
	static void copyMedia(Path folder) throws Exception {
		Files.createDirectories(folder);
		try (Stream<Path> files = Files.list(Paths.get(Fixtures.class.getResource("/media").toURI()))) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, folder.resolve(file.getFileName()));
			}
		}
	}

	/** Writes the server's config file, UTF8, with the given lines. */
	static void writeUtf8(String... lines) throws Exception {
		Files.createDirectories(UMS);
		Files.write(UTF8, List.of(lines));
	}

	/** Runs a class's main in a child JVM from the build's output, as README's commands do; returns the process. */
	static Process start(File directory, String mainClass, String... properties) throws Exception {
		List<String> command = new ArrayList<String>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
			"-Djava.library.path=" + System.getProperty("java.library.path")));
		command.addAll(List.of(properties));
		command.addAll(List.of("-cp", new File("classes").getAbsolutePath() + File.pathSeparator + new File("lib").getAbsolutePath() + "/*", mainClass));
		return new ProcessBuilder(command).directory(directory).redirectError(ProcessBuilder.Redirect.INHERIT).start();
	}

	/** Runs the command-line rebuild in a folder; returns its exit status. */
	static int rebuild(File directory) throws Exception {
		return start(directory, "velveza.ums.plugin.tag.CRootFolderListener").waitFor();
	}

	/** Runs SQL on a database; returns the rows of a query, each as its columns joined by " | ". */
	static List<String> query(File database, String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + database); Statement statement = connection.createStatement()) {
			ResultSet rs = statement.execute(sql) ? statement.getResultSet() : null;
			while (rs != null && rs.next()) {
				List<String> columns = new ArrayList<String>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					columns.add(rs.getString(i));
				}
				rows.add(String.join(" | ", columns));
			}
		}
		return rows;
	}
}
