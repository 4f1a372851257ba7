/*
 * Creates a trigger table for each project, or, when creation fails, adds an assignable column to
 * the existing trigger table. doPatch returns true if either path succeeded for any project.
 * createTriggerTable runs the named query "create_table_trigger" through TableManager and, after
 * the commit, records the table in the schema properties under "new-table.trigger". On
 * SQLException it cleans up and falls back to alterTriggerTable, whose result becomes its own.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLStringParser;
import com.websina.persistence.TableManager;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class Patch33 extends Patch {

	public Patch33(Properties schema, Log log) {
		super(schema, log);
	}

	public boolean doPatch() throws DBException {
        boolean patched  = false;

		String[] projects = (String[]) getProjectList().toArray(new String[0]);
		for (int i=0; i<projects.length; i++) {
			if (this.createTriggerTable(projects[i])) { patched = true; }
		}

        return patched;
    }

	/**
	 * Create a trigger table for each project
	 */
	private boolean createTriggerTable(String project) throws DBException {
        boolean patched = false;

        ConnectionPool connectionPool = ConnectionPool.getPool("bugzero");
        Connection con  = null;

		try {
			con  = connectionPool.checkout();
			TableManager tm = new TableManager();
			tm.executeByQueryName(con, "create_table_trigger", project);
            con.commit();
			patched = true;
			// The schema entry is written only after the commit has succeeded.
			this.schema.setProperty("new-table.trigger", "trigger");
		} catch (SQLException e) { // handle the case if the table already exists
			cleanUp(e, con);
			// The fallback runs before the finally block checks this connection back in, so two
			// pool connections are held at once during the alter.
			patched = this.alterTriggerTable(project);
		} finally {
			checkin(con);
		}
        return patched;
    }

    /**
     * Alter the trigger table by adding column assignable.
     *
     * @param project (table name prefix)
     */
	private boolean alterTriggerTable(String project) throws DBException {
        boolean patched = false;

        ConnectionPool connectionPool = ConnectionPool.getPool("bugzero");
        Connection con  = null;
        Statement stmt  = null;

        try {
            con  = connectionPool.checkout();
            stmt = con.createStatement();

			// A failure here is logged only as a warning and leaves the result false.
			stmt.executeUpdate(SQLStringParser.make("alter table " + project + "_trigger add assignable VARCHAR(255)").getRawString());

            con.commit();
			patched = true;

			System.out.println("\nAdded column assignable to the trigger tables .....\n");
		} catch(SQLException ex) {
			cleanUp(ex, con);
			Log.warn("Failed Patch 33", ex);
		} finally {
			close(stmt);
			checkin(con);
		}
        return patched;
    }
}
