/*
 * Adds author and ts columns to every project's entry table, fills them from each entry's earliest
 * trail row, drops a trail index and renames filter names. doPatch first tries alterTable for each
 * project. Only if at least one project gained the columns does it run populateTable, dropIndex
 * and alterFilterTable for each project, in that order. Each step checks out its own connection
 * from the "bugzero" pool, commits on success, calls cleanUp on SQLException and checks the
 * connection back in a finally block. The schema property "database" picks the SQL form used for
 * the first-trail query and the DROP INDEX statement.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLProc;
import com.websina.persistence.SQLStringParser;
import com.websina.util.StringUtil;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

public class Patch32 extends Patch {

	public Patch32(Properties schema, Log log) {
		super(schema, log);
	}

	public boolean doPatch() throws DBException {
        boolean patched  = false;

		// The project list is copied into an array once, so both loops walk the same projects in
		// the same order.
		String[] projects = (String[]) getProjectList().toArray(new String[0]);
		for (int i=0; i<projects.length; i++) {
			if (this.alterTable(projects[i])) { patched = true; }
		}

		// Once any single alter succeeds, population and cleanup run for every project, including
		// those whose alter failed; if every alter failed, nothing else runs and false is
		// returned.
		if (patched) {
			for (int i=0; i<projects.length; i++) {
				populateTable(projects[i]);
				dropIndex(projects[i]);
				alterFilterTable(projects[i]);
			}
		}

        return patched;
    }

    /**
     * Alter the table by adding column author and ts. 
     *
     * @param project table name prefix
     */
	private boolean alterTable(String project) throws DBException {
        // True only when both ALTER statements and the commit succeed; a failure on either
        // statement leaves this false.
        boolean patched = false;

        ConnectionPool connectionPool = ConnectionPool.getPool("bugzero");
        Connection con  = null;
        Statement stmt  = null;

        try {
            con  = connectionPool.checkout();
            stmt = con.createStatement();

			// Each statement is built through SQLStringParser.make and sent as its raw string,
			// with no parameters bound.
			stmt.executeUpdate(SQLStringParser.make("alter table " + project +"_entry add author VARCHAR(50)").getRawString());
            stmt.executeUpdate(SQLStringParser.make("alter table " + project +"_entry add ts TIMESTAMP").getRawString());

            con.commit();
			patched = true;

			System.out.println("\nAdded columns author and ts to "+project+"_entry table .....\n");
		} catch(SQLException ex) {
			cleanUp(ex, con);
			// When containsColumn matches the exception against "author", the failure is logged at
			// info level as the column already existing; any other error is logged as a failed
			// patch.
			if (containsColumn (ex, "author")) {
				Log.info("Column \"author\" already exists in " +project+ "_entry table");
			} else {
				Log.info("Failed Patch 32", ex);
			}
		} finally {
			close(stmt);
			checkin(con);
		}
        return patched;
    }

	/**
	 * Populate the new columns in entry table with existing data
	 */
	private void populateTable(String project) throws DBException {
        ConnectionPool connectionPool = ConnectionPool.getPool("bugzero");
        Connection con  = null;
        Statement stmt  = null;

        try {
            con  = connectionPool.checkout();
            stmt = con.createStatement();

			// The database name decides which of two query forms finds each entry's first trail
			// row.
			String databaseName = this.schema.getProperty("database");

			// Get required info from the trails
			StringBuffer sbQuery = new StringBuffer("SELECT trail.entry_id, trail.author, trail.ts")
				.append(" FROM ").append(project).append("_trail trail");

			// For non-MySQL databases a correlated subquery keeps the trail row whose trail_id
			// equals the smallest trail_id of the same entry.
			if (databaseName.indexOf("mysql") == -1) {
				sbQuery.append("  WHERE trail.trail_id=")
					.append("(SELECT MIN(trail2.trail_id) FROM ").append(project).append("_trail trail2")
					.append("  WHERE trail2.entry_id = trail.entry_id)");
			} else {
				// For MySQL a self left join keeps a trail row only when no row of the same entry
				// has a smaller trail_id, so trail2 is NULL; for entry 5 with trails 10, 12 and
				// 15, only trail 10 survives.
				sbQuery.append("  LEFT JOIN ").append(project).append("_trail trail2")
					.append(" ON (trail2.entry_id = trail.entry_id")
					.append(" AND trail2.trail_id<trail.trail_id)")
					.append(" WHERE trail2.trail_id IS NULL");
			}
			ResultSet rs = stmt.executeQuery(sbQuery.toString());
			// Stash the trail info
			HashMap entryAuthors = new HashMap();
			// Author and timestamp are kept in two maps keyed by entry id; a second row for the
			// same entry would overwrite the first.
			HashMap entryTimes = new HashMap();
			while (rs.next()) {
				int entryId = rs.getInt(1);
				String author = rs.getString(2);
				Timestamp ts = rs.getTimestamp(3);
				Integer eid = new Integer(entryId);
				entryAuthors.put(eid, author);
				entryTimes.put(eid, ts);
			}
			// All rows are read into memory and the result set is closed before the same Statement
			// is reused for the updates.
			rs.close();

			// Populate the entry table
			sbQuery = new StringBuffer("UPDATE ").append(project).append("_entry")
				.append(" SET author=?, ts=SET_DATE?")
				.append(" WHERE entry_id=?");

			// The UPDATE template is parsed once, and its three parameters are set again for each
			// entry before its SQL string is executed.
			SQLProc sql = SQLStringParser.make(sbQuery.toString());
			// Entries with no trail rows never enter the map, so their author and ts stay NULL.
			for (Iterator i=entryAuthors.keySet().iterator(); i.hasNext();) {
				int entryId = ((Integer) i.next()).intValue();
				String author = (String) entryAuthors.get(new Integer(entryId));
				Timestamp ts = (Timestamp) entryTimes.get(new Integer(entryId));
				sql.setString(1, author);
				sql.setTimestamp(2, ts);
				sql.setInt(3, entryId);
				stmt.executeUpdate(sql.getSqlString());
			}

            // All updates for one project are committed together; a failure on any entry goes to
            // cleanUp and an error log without being rethrown.
            con.commit();

			System.out.println("\nPopulated author and ts columns in the entry tables.\n");
		} catch(SQLException ex) {
			cleanUp(ex, con);
			Log.error("Failed Patch 32", ex);
		} finally {
			close(stmt);
			checkin(con);
		}
	}

	/**
	 * Alter filter table
	 */
	private void alterFilterTable(String project) throws DBException {
        ConnectionPool connectionPool = ConnectionPool.getPool("bugzero");
        Connection con  = null;
        Statement stmt  = null;

		String tableName = project+"_filter";
		String columnName = "filter_name";
        try {
            con  = connectionPool.checkout();
            stmt = con.createStatement();

			// Check the filter
			StringBuffer sbQuery = new StringBuffer("SELECT ").append(columnName)
				.append(" FROM ").append(tableName);

			ResultSet rs = stmt.executeQuery(sbQuery.toString());
			HashSet filters = new HashSet();
			// A row whose filter_name cannot be read is skipped instead of aborting the scan; null
			// names are ignored, and the set keeps each distinct name once.
			while (rs.next()) {
				String filterName = null;
				try {
					filterName = rs.getString(1);
				} catch (SQLException se) {
					continue;
				}
				if (filterName != null) { filters.add(filterName); }
			}
			rs.close();

			for (Iterator i=filters.iterator(); i.hasNext();) {
				String filterName = (String) i.next();
				// The text trail0 in a name is replaced by issue, so "trail0.status" becomes
				// "issue.status"; a name without it compares equal and is not updated.
				String newFilterName = StringUtil.replace(filterName, "trail0", "issue");
				if (!newFilterName.equals(filterName)) {
					sbQuery = new StringBuffer("UPDATE ").append(tableName)
						.append(" SET ").append(columnName).append("=?")
						.append(" WHERE ").append(columnName).append("=?");
					// The WHERE clause matches the old name, so one statement renames every row
					// that shares it.
					SQLProc sql = SQLStringParser.make(sbQuery.toString());
					sql.setString(1, newFilterName);
					sql.setString(2, filterName);
					stmt.executeUpdate(sql.getSqlString());
				}
			}

            con.commit();

			System.out.println("\nAlter table: "+tableName+" succeeded .....\n");
		} catch(SQLException ex) {
			cleanUp(ex, con);
			Log.error("Failed Patch 32", ex);
		} finally {
			close(stmt);
			checkin(con);
		}
	}

	/**
	 * Drop ts index.
	 */
	private void dropIndex(String project) throws DBException {
        ConnectionPool connectionPool = ConnectionPool.getPool("bugzero");
        Connection con  = null;
        Statement stmt  = null;

		String databaseName = this.schema.getProperty("database");

        try {
            con  = connectionPool.checkout();
            stmt = con.createStatement();

			String tableName = project+"_trail";
			String queryName = "DROP INDEX ";
			String sql;
			
			// The index name is the project prefix followed by 7, and the placement of the table
			// name depends on the database dialect.
			String indexName = project+"7";
			// MySQL and Access take the form DROP INDEX name ON table, for example "DROP INDEX
			// bug7 ON bug_trail" for project bug.
			if (databaseName.indexOf("mysql") != -1 ||
				databaseName.indexOf("access") != -1) {
				sql = queryName + indexName + " ON " + tableName;
			} else if (databaseName.indexOf("microsoft") != -1 ||
					   databaseName.indexOf("sybase") != -1) {
				// Microsoft and Sybase take table.index, for example "DROP INDEX bug_trail.bug7".
				sql = queryName + tableName+"."+indexName;
			} else { // SQL92
				sql = queryName + indexName;
			}
			stmt.executeUpdate(sql);
			
            con.commit();
			System.out.println("\nDropped ts index on " +project+"_trail table .....\n");
		} catch(SQLException ex) {
			// A failure here, such as the index not existing, is cleaned up without any log entry
			// and does not stop the later steps.
			cleanUp(ex, con);
		} finally {
			close(stmt);
			checkin(con);
		}
	}
}
