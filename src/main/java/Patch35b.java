/*
 * Creates the fieldorder table once and adds a file_size INT column to every project's file table.
 * doPatch always calls createTable first, then alterTable for each project. The result is true if
 * the table was created or any project's column was added. createTable and each alterTable check
 * out and return their own connection from the "bugzero" pool.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.TableManager;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class Patch35b extends Patch {

	public Patch35b(Properties schema, Log log) {
		super(schema, log);
	}

	/**
	 * Create table fieldorder and add column file_size to the file tables
	 */
	public boolean doPatch() throws DBException {
        // The create result seeds the flag, so a created table alone makes the patch report
        // success.
        boolean patched  = this.createTable();

		String[] projects = (String[]) getProjectList().toArray(new String[0]);
		for (int i=0; i<projects.length; i++) {
			if (this.alterTable(projects[i])) { patched = true; }
		}

        return patched;
    }

    /**
     * Alter the table by adding a column.
     *
     * @param project (table name prefix)
     */
	private boolean alterTable(String project) throws DBException {
        boolean patched = false;

        ConnectionPool connectionPool = ConnectionPool.getPool("bugzero");
        Connection con  = null;
        Statement stmt  = null;

        try {
            con  = connectionPool.checkout();
            stmt = con.createStatement();

			// The ALTER is built with a plain StringBuffer and sent unchanged, without going
			// through SQLStringParser.
			stmt.executeUpdate(new StringBuffer("alter table ").append(project)
							   .append("_file add file_size INT").toString());

            con.commit();
			patched = true;

			System.out.println("\nAdded column file_size to the "+project+"_file table .....\n");
		} catch(SQLException ex) {
			cleanUp(ex, con);
			Log.warn("Failed Patch 35b", ex);
		} finally {
			close(stmt);
			checkin(con);
		}
        return patched;
    }

	private boolean createTable() {
		boolean patched = false;

        ConnectionPool connectionPool = ConnectionPool.getPool("bugzero");
        Connection con  = null;

		try {
            con  = connectionPool.checkout();
			TableManager tm = new TableManager();
			tm.executeByQueryName(con, "create_table_fieldorder");
            con.commit();
			patched = true;
		} catch (Exception e) {
		} finally {
			checkin(con);
		}
		return patched;
	}

}
