/*
 * The VELVEZA folder: browses table mediatag by media type, then tag name, then tag value, down to
 * the files that carry that tag. Every level is this class, carrying the values chosen so far, and
 * its children are read from the database when the server discovers them.
 */
package velveza.ums.plugin.tag;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import net.pms.dlna.RealFile;
import net.pms.dlna.virtual.VirtualFolder;

public class CVirtualFolderSeekDB extends VirtualFolder {
	/**
	 * The query of each level, by the number of values chosen so far: types, then the tag names of
	 * a type, the values of a tag name, and last the files carrying a value.
	 */
	private static final String[] S_QUERIES = {
		"select distinct avi from mediatag order by 1",
		"select distinct tagname from mediatag where avi = ? order by 1",
		"select distinct tagvalue from mediatag where avi = ? and tagname = ? order by 1",
		"select distinct name from mediatag where avi = ? and tagname = ? and tagvalue = ? order by 1"
	};

	/** The type, tag name and tag value chosen so far, in that order. */
	private final String[] filter;

	public CVirtualFolderSeekDB(String name, String thumbnailIcon) {
		this(name, thumbnailIcon, new String[0]);
	}

	private CVirtualFolderSeekDB(String name, String thumbnailIcon, String[] filter) {
		super(name, thumbnailIcon);
		this.filter = filter;
	}

	@Override
	public void discoverChildren() {
		try {
			Class.forName("org.sqlite.JDBC");
			Connection connection = DriverManager.getConnection("jdbc:sqlite:" + CRootFolderListener.S_DATABASE_FILE_PATH);
			try {
				PreparedStatement statement = connection.prepareStatement(S_QUERIES[filter.length]);
				statement.setQueryTimeout(30);
				for (int i = 0; i < filter.length; i++) {
					statement.setString(i + 1, filter[i]);
				}
				ResultSet rs = statement.executeQuery();
				while (rs.next()) {
					String value = rs.getString(1);
					if (filter.length == S_QUERIES.length - 1) {
						addChild(new RealFile(new File(value)));
					} else {
						String[] childFilter = Arrays.copyOf(filter, filter.length + 1);
						childFilter[filter.length] = value;
						addChild(new CVirtualFolderSeekDB(value, null, childFilter));
					}
				}
			} finally {
				connection.close();
			}
		} catch (Exception e) {
			System.err.println(e);
		}
	}
}
