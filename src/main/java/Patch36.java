/*
 * Creates the reminder table by running the named query "create_table_reminder" through
 * TableManager on a pooled "bugzero" connection. After the commit it records the table in the
 * schema properties under "new-table.reminder" and returns true. An SQLException is cleaned up,
 * logged as a warning and returns false, with no schema entry written.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.TableManager;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public class Patch36 extends Patch {

	public Patch36 (Properties schema, Log log) {
		super(schema, log);
	}

	public boolean doPatch() throws DBException {
        return this.createTable();
    }

    /**
	 * Add table reminder 
	 */
	private boolean createTable() throws DBException {
        boolean patched = false;

        ConnectionPool connectionPool = ConnectionPool.getPool("bugzero");
        Connection con  = null;

        try {
            con  = connectionPool.checkout();
			TableManager tm = new TableManager();
			tm.executeByQueryName(con, "create_table_reminder");

            con.commit();

			// Setting the schema entry after the commit means a failed creation never records the
			// table.
			schema.setProperty("new-table.reminder", "reminder");
			patched  = true;
			System.out.println("\nAdded new table reminder .....\n");
		} catch(SQLException ex) {
			cleanUp(ex, con);
			Log.warn("Failed to create reminder table in Patch 36", ex);
		} finally {
			checkin(con);
		}

		return patched;
    }
}
