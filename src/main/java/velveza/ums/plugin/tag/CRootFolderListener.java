/*
 * Builds and maintains a SQLite table, mediatag, that tags media files under the configured shared
 * folders, and writes a summary file of per-type counts. main runs buildDB, which drops and
 * recreates the table, reads the folder list from the UTF8 config file and walks each folder with
 * addFileToDB. getChild registers a recursive JNotify watch per configured folder; its Listener
 * adds or removes rows as files are created, written, deleted or renamed. After every change the DBINFO
 * file is rewritten with a timestamp in seconds followed by the distinct Audio, Image and Video
 * counts, one per line. Every operation opens its own connection to the same database file.
 */
package velveza.ums.plugin.tag;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifSubIFDDirectory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JComponent;

import net.contentobjects.jnotify.JNotify;
import net.contentobjects.jnotify.JNotifyListener;
import net.pms.PMS;
import net.pms.dlna.DLNAResource;
import net.pms.dlna.MediaInfo;
import net.pms.dlna.RealFile;
import net.pms.external.AdditionalFolderAtRoot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CRootFolderListener implements AdditionalFolderAtRoot {
	private static final Logger _oLogger = LoggerFactory.getLogger(CRootFolderListener.class);

	private static boolean builded = false;
	/**
	 * Content edits are requested too, so a file still being written when its create event comes
	 * is read again as it is written, the last time once it is complete.
	 */
	private static int mask = JNotify.FILE_CREATED | JNotify.FILE_DELETED | JNotify.FILE_RENAMED | JNotify.FILE_MODIFIED;
	
	class Listener implements JNotifyListener {
	      /**
	       * A rename is replayed as a delete of the old path and of the new one, which a file
	       * renamed over it replaces, followed by a create of the new one, so the old path's rows
	       * are removed and the new path is scanned afresh.
	       */
	      public synchronized void fileRenamed(int wd, String rootPath, String oldName, String newName) {
		        fileDeleted(wd, rootPath, oldName);
		        fileDeleted(wd, rootPath, newName);
		        fileCreated(wd, rootPath, newName);
		      }
		      // An edited file is scanned afresh, as if renamed onto itself. An empty name or one
		      // ending in "/" comes from the watch on that file or folder itself; the watch on its
		      // folder reports the same edit, so it is left out.
		      public void fileModified(int wd, String rootPath, String name) {
		        if (name.length() != 0 && !name.endsWith("/")) {
		          fileRenamed(wd, rootPath, name, name);
		        }
		    }
		      /**
		       * Rows are keyed by absolute path, and a file has one row per tag, so deleting by
		       * name removes all of that file's tags at once; a folder's key also takes the rows
		       * of every file beneath it.
		       */
		      public synchronized void fileDeleted(int wd, String rootPath, String name) {
		        Connection connection = null;
		        try {

					_oLogger.trace("[VELVEZA] fileDeleted " + rootPath + "/" + name);

					Class.forName("org.sqlite.JDBC");
					connection = DriverManager.getConnection("jdbc:sqlite:" + S_DATABASE_FILE_PATH);

					Statement statement = connection.createStatement();

					statement.setQueryTimeout(30); 
					PreparedStatement deleteStatement = connection.prepareStatement("delete from mediatag where name = ?1 or substr(name, 1, length(?1) + 1) = ?1 || '/'");
					deleteStatement.setQueryTimeout(30);
					// rootPath comes from getAbsolutePath in getChild, so this key has the same
					// form as the names addFileToDB stores.
					deleteStatement.setString(1, rootPath + "/" + name);
					deleteStatement.executeUpdate();
					deleteStatement.close();

					// FileWriter truncates, so DBINFO is always replaced whole, never appended to.
					BufferedWriter bw = new BufferedWriter(new FileWriter(new File("/usr/local/AppCentral/upnp-server-v2/ums/DBINFO")));

					String nl = "\n";

				    Date date = new Date();
					// Milliseconds divided by 1000 gives whole seconds, e.g. 5123 ms becomes 5.
					Long lDate = date.getTime() / 1000;
					bw.write(lDate.toString(), 0, lDate.toString().length());

					bw.write(nl, 0, nl.length());

					// Counting distinct names counts each path once even if it has several type
					// rows, e.g. after a create event for a path already in the table.
					ResultSet rs = statement.executeQuery("select count(distinct name) as number from mediatag " +
					"where tagname = \"type\" and tagvalue = \"Audio\"");

					// An aggregate query always yields exactly one row, so next() lands on it and
					// the count is 0 when nothing matches.
					rs.next();
					bw.write(rs.getString("number"), 0, rs.getString("number").length());

					bw.write(nl, 0, nl.length());

					rs = statement.executeQuery("select count(distinct name) as number from mediatag " +

					"where tagname = \"type\" and tagvalue = \"Image\"");
					rs.next();
					bw.write(rs.getString("number"), 0, rs.getString("number").length());

					bw.write(nl, 0, nl.length());

					rs = statement.executeQuery("select count(distinct name) as number from mediatag " +
					"where tagname = \"type\" and tagvalue = \"Video\"");
					rs.next();
					bw.write(rs.getString("number"), 0, rs.getString("number").length());

					bw.close();

					connection.close();

				}
		        catch (Exception e) {
		            System.err.println(e);
		        }
		        finally {
		            try {
		                if (connection != null) {
		                    connection.close();
		                }
		            } catch (Exception e) {
		                System.err.println(e);
		            }
		        }
		      }
		      /**
		       * A created directory is walked recursively by addFileToDB, so every valid file
		       * beneath it is added.
		       */
		      public void fileCreated(int wd, String rootPath, String name) {
		        Connection connection = null;
		        try {
		            _oLogger.trace("[VELVEZA] fileCreated " + rootPath + "/" + name);

					MediaInfo mediainfo = new MediaInfo();

					Class.forName("org.sqlite.JDBC");
					connection = DriverManager.getConnection("jdbc:sqlite:" + S_DATABASE_FILE_PATH);

					Statement statement = connection.createStatement();

					statement.setQueryTimeout(30); 

					// Rows are inserted before the counts are queried, so DBINFO already includes
					// the new file.
					addFileToDB(new File(rootPath + "/" + name), statement, mediainfo);

					BufferedWriter bw = new BufferedWriter(new FileWriter(new File("/usr/local/AppCentral/upnp-server-v2/ums/DBINFO")));

					String nl = "\n";

				    Date date = new Date();
					Long lDate = date.getTime() / 1000;
					bw.write(lDate.toString(), 0, lDate.toString().length());

					bw.write(nl, 0, nl.length());

					ResultSet rs = statement.executeQuery("select count(distinct name) as number from mediatag " +
					"where tagname = \"type\" and tagvalue = \"Audio\"");

					rs.next();
					bw.write(rs.getString("number"), 0, rs.getString("number").length());

					bw.write(nl, 0, nl.length());

					rs = statement.executeQuery("select count(distinct name) as number from mediatag " +

					"where tagname = \"type\" and tagvalue = \"Image\"");
					rs.next();
					bw.write(rs.getString("number"), 0, rs.getString("number").length());

					bw.write(nl, 0, nl.length());

					rs = statement.executeQuery("select count(distinct name) as number from mediatag " +
					"where tagname = \"type\" and tagvalue = \"Video\"");
					rs.next();
					bw.write(rs.getString("number"), 0, rs.getString("number").length());

					bw.close();

					connection.close();

				}
		        catch (Exception e) {
		            System.err.println(e);
		        }
		        finally {
		            try {
		                if (connection != null) {
		                    connection.close();
		                }
		            } catch (Exception e) {
		                System.err.println(e);
		            }
		        }
		      }
	}		

	@Override
	public JComponent config() {
		return null;
	}

	@Override
	public String name() {
		return "velveza.ums.plugin.tag";
	}

	@Override
	public void shutdown() {
	}

	/**
	 * Each configured folder gets a subtree watch, the true argument, with its own Listener.
	 * A failed registration is printed and the remaining folders are still watched. The virtual
	 * folder is returned either way.
	 */
	@Override
	public DLNAResource getChild() {
		File[] files = PMS.get().getFoldersConf();

		if (files != null && files.length != 0) {
			for (File f : files) {
				try {
					JNotify.addWatch(f.getAbsolutePath(), mask, true, new Listener());
					_oLogger.trace("[VELVEZA] watching " + f.getAbsolutePath());
				} catch (Exception e) {
					System.err.println(e);
				}
			}
		}
		return new CVirtualFolderSeekDB("VELVEZA", null);
	}

    private static final String S_DATABASE_NAME = "sqlite";
	/**
	 * A relative path, so the database is resolved against the process working directory, and the
	 * listener and buildDB only share a table when they run from the same directory.
	 */
	static final String S_DATABASE_FILE_PATH = "./sample.db";

	private static Integer audio = 0;
	private static Integer video = 0;
	private static Integer image = 0;

	/**
	 * Scans all shared folders and rebuilds the tag database
	 * 
	 * @throws Exception
	 */
	private static void buildDB() throws Exception {
		_oLogger.info("[VELVEZA] VirtualFolderSeekDB.buildDB()");

		// Set before MediaInfo is created, so JNA prefers its bundled native library over one
		// installed on the system.
		System.setProperty("jna.nosys", "true");

		MediaInfo mediainfo = new MediaInfo();
		
		Class.forName("org.sqlite.JDBC");
		Connection connection = DriverManager.getConnection("jdbc:sqlite:" + S_DATABASE_FILE_PATH);
		
		Statement statement = connection.createStatement();
		
		statement.setQueryTimeout(30); 

		// Dropping before creating makes every run a full rebuild. Columns are the absolute path,
		// the file's type, the tag name and the tag value.
		statement.executeUpdate("drop table if exists mediatag");

		statement.executeUpdate("create table if not exists mediatag " +
				"(name string, avi string, tagname string, tagvalue string)");
 
		// Only the first line starting with "folders" is used. Its value after the first '=' is
		// trimmed and split on commas, and escaped commas are restored afterwards, e.g. "folders =
		// /a,/b&comma;c" gives "/a" and "/b,c".
		BufferedReader br = new BufferedReader(new FileReader(new File("/usr/local/AppCentral/upnp-server-v2/ums/UTF8")));

		String line;
		ArrayList<File> directories = new ArrayList<File>();

		while ((line = br.readLine()) != null) {
			if (line.startsWith("folders")) {
				line = line.substring(line.indexOf("=") + 1);
				line = line.trim();

				String[] strarrFolders = line.split(",");

				for (String folder : strarrFolders) {
					folder = folder.replaceAll("&comma;", ",");
					File file = new File(folder);
					directories.add(file);
				}

				break;
			}
		}

		br.close();

		File[] files = new File[directories.size()];
		directories.toArray(files);

		// With no folders configured it returns before scanning, leaving the table empty and
		// DBINFO untouched.
		if (files == null || files.length == 0) {
			_oLogger.info("[VELVEZA] No shared folder");

			return;
		}
		
		// A failure inside one folder stops that folder's walk only; the other folders are still
		// scanned.
		for (File f : files) {
			try {
				addFileToDB(f, statement, mediainfo);
            	
			} catch (Exception e) {
				System.err.println(e);
			}
		}
				
		BufferedWriter bw = new BufferedWriter(new FileWriter(new File("/usr/local/AppCentral/upnp-server-v2/ums/DBINFO")));

		String nl = "\n";

	    Date date = new Date();
		Long lDate = date.getTime() / 1000;
		bw.write(lDate.toString(), 0, lDate.toString().length());

		bw.write(nl, 0, nl.length());

		ResultSet rs = statement.executeQuery("select count(distinct name) as number from mediatag " +
		"where tagname = \"type\" and tagvalue = \"Audio\"");
		rs.next();
		bw.write(rs.getString("number"), 0, rs.getString("number").length());

		bw.write(nl, 0, nl.length());

		rs = statement.executeQuery("select count(distinct name) as number from mediatag " +

		"where tagname = \"type\" and tagvalue = \"Image\"");
		rs.next();
		bw.write(rs.getString("number"), 0, rs.getString("number").length());

		bw.write(nl, 0, nl.length());

		rs = statement.executeQuery("select count(distinct name) as number from mediatag " +
		"where tagname = \"type\" and tagvalue = \"Video\"");
		rs.next();
		bw.write(rs.getString("number"), 0, rs.getString("number").length());

		bw.close();

		_oLogger.info("[VELVEZA] VirtualFolderSeekDB.buildDB() END");
				
		connection.close();
	}

	/**
	 * Inserts one tag row, binding the values as parameters.
	 */
	private static void insertTag(Statement statement, String name, String avi, String tagname, String tagvalue) throws Exception {
		// A fresh prepared statement per row, closed in finally even when the insert fails. It
		// takes the caller's timeout, 30 seconds at every call site.
		PreparedStatement insertStatement = statement.getConnection().prepareStatement("insert into mediatag values(?, ?, ?, ?)");
		try {
			insertStatement.setQueryTimeout(statement.getQueryTimeout());
			insertStatement.setString(1, name);
			insertStatement.setString(2, avi);
			insertStatement.setString(3, tagname);
			insertStatement.setString(4, tagvalue);
			insertStatement.executeUpdate();
		} finally {
			insertStatement.close();
		}
	}

	private static void addFileToDB(File file, Statement statement, MediaInfo mediainfo) throws Exception {
		if (file.isDirectory()) {
            
			_oLogger.info("[VELVEZA] Add folder \"" + file.getAbsolutePath() + "\"");

            String[] childrenName = file.list();
            // An unreadable folder lists as null and is skipped, so the rest of the walk goes on.
            if (childrenName == null) {
                return;
            }
            
            for (String childName: childrenName) {
				// Children are joined with "/", so stored names are absolute '/'-separated paths
				// matching the listener's delete key.
				addFileToDB(new File(file.getAbsolutePath() + "/" + childName), statement, mediainfo);
            }
            
		} else {
			_oLogger.info("[VELVEZA] Add file \"" + file.getAbsolutePath() + "\"");

			RealFile Rfile = new RealFile(file);
			// Files that RealFile rejects get no rows at all.
			if (Rfile.isValidForDB()) {
				mediainfo.Open(file.getAbsolutePath());

				
				// Order decides the type: a file with both video and audio streams is Video, and
				// an image is recognised by a format or a width. Valid files matching none still
				// get a type row with "Unknow".
				String avi = "Unknow";
				if (mediainfo.Get(MediaInfo.StreamType.Video, 0, "Format").length() != 0) {
					avi = "Video";
				} else if (mediainfo.Get(MediaInfo.StreamType.Audio, 0, "Format").length() != 0) {
					avi = "Audio";
				} else if (mediainfo.Get(MediaInfo.StreamType.Image, 0, "Format").length() != 0 || mediainfo.Get(MediaInfo.StreamType.Image, 0, "Width").length() != 0) {
					avi = "Image";
				}
				insertTag(statement, file.getAbsolutePath(), avi, "type", avi);

				// Reference comparison matches here because avi only ever holds one of the string
				// literals above, which are interned.
				if (avi == "Audio") {
					String album = mediainfo.Get(MediaInfo.StreamType.General, 0, "Album");
					if (album.length() != 0) {
						insertTag(statement, file.getAbsolutePath(), avi, "Album", album);
					}
				
					String performer = mediainfo.Get(MediaInfo.StreamType.General, 0, "Performer");
					if (performer.length() != 0) {
						insertTag(statement, file.getAbsolutePath(), avi, "Artist", performer);
					
					}

					String genre = mediainfo.Get(MediaInfo.StreamType.General, 0, "Genre");

					// This tag joins album and performer, e.g. album "A" and performer "X" give
					// "A/X"; it is written only when both are present.
					if (performer.length() != 0 && album.length() != 0) {
						insertTag(statement, file.getAbsolutePath(), avi, "Album/Artist", album + "/" + performer);
					}

					if (genre.length() != 0) {
						insertTag(statement, file.getAbsolutePath(), avi, "Genre", genre);
					}
				}

				if (avi == "Image") {
					try {
						// A file without an EXIF sub-IFD throws inside this try, is printed, and
						// keeps only its type row.
						Metadata metadata = ImageMetadataReader.readMetadata(file);
				        ExifSubIFDDirectory directory = metadata.getDirectory(ExifSubIFDDirectory.class);
				        Date date = directory.getDate(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL);
				        if (date != null) {
							// getYear counts from 1900 and getMonth from 0, so values 100 and 0
							// become "2000" and "2000/1".
							insertTag(statement, file.getAbsolutePath(), avi, "Year", String.valueOf(date.getYear() + 1900));
							insertTag(statement, file.getAbsolutePath(), avi, "Year/Month", (date.getYear() + 1900) + "/" + (date.getMonth() + 1));
						}
				        
					} catch (Exception e) {
						System.err.println(e);
					}
				}

				// Playlist
				if (file.getName().endsWith("m3u") || file.getName().endsWith("pls") || file.getName().endsWith("m3u8") || file.getName().endsWith("cue")) {
					insertTag(statement, file.getAbsolutePath(), avi, "playlist", "true");
				}
				
				// Closing after each file frees the shared MediaInfo to open the next path in the
				// walk.
				mediainfo.Close();
			}

        }
	}

	/**
	 * @param args Command line args
	 */
	public static void main(String[] args) {
		  // The exit status is -1 on any failure, with no message printed, and 0 on success.
		  try {
		      buildDB();
		  } catch (Exception e) {
			  System.exit(-1);
		  }

		  System.exit(0);
	}
	
}
