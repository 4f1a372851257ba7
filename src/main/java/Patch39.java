/*
 * Adds a max_length INT column to the fieldname table unless "column.fieldname.max_length" is
 * already a schema property key. doPatch returns alterTable's result, which is true only after the
 * ALTER and commit succeed. An SQLException is cleaned up and logged as an error and yields false.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class Patch39 extends Patch {

	public Patch39(Properties schema, Log log) {
		super(schema, log);
	}

	public boolean doPatch() throws DBException {
        return this.alterTable();
    }

    /**
	 * Add column max_length to fieldname table
	 */
	private boolean alterTable() throws DBException {
        boolean patched = false;
		// A known column returns false without checking out a connection.
		if (schema.containsKey("column.fieldname.max_length")) {
			return patched;
		}

        ConnectionPool connectionPool = ConnectionPool.getPool("bugzero");
        Connection con  = null;
        Statement stmt  = null;

        try {
            con  = connectionPool.checkout();
            stmt = con.createStatement();

			stmt.executeUpdate("alter table fieldname add max_length INT");

            con.commit();
			patched = true;

			System.out.println("\nAdded column max_length to the filedname table .....\n");
		} catch(SQLException ex) {
			cleanUp(ex, con);
			Log.error("Failed Patch 39", ex);
		} finally {
			close(stmt);
			checkin(con);
		}
        return patched;
    }
}
