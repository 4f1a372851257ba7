/*
 * Adds a ro_groups VARCHAR(255) column to the fieldname table unless "column.fieldname.ro_groups"
 * is already a schema property key. doPatch returns alterTable's result: true after a committed
 * ALTER, false when the column is known or an SQLException occurs. An SQLException is cleaned up
 * and logged at error level rather than thrown.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLStringParser;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class Patch38 extends Patch {

	public Patch38(Properties schema, Log log) {
		super(schema, log);
	}

	public boolean doPatch() throws DBException {
        return this.alterTable();
    }

    /**
	 * Add column ro_groups to fieldname table
	 */
	private boolean alterTable() throws DBException {
        boolean patched = false;
		// The schema key check avoids both the connection checkout and the ALTER when the column
		// already exists.
		if (schema.containsKey("column.fieldname.ro_groups")) {
			return patched;
		}

        ConnectionPool connectionPool = ConnectionPool.getPool("bugzero");
        Connection con  = null;
        Statement stmt  = null;

        try {
            con  = connectionPool.checkout();
            stmt = con.createStatement();

			stmt.executeUpdate(SQLStringParser.make("alter table fieldname add ro_groups VARCHAR(255)").getRawString());

            con.commit();
			patched = true;

			System.out.println("\nAdded column ro_groups to the fieldname table .....\n");
		} catch(SQLException ex) {
			cleanUp(ex, con);
			Log.error("Failed Patch 38", ex);
		} finally {
			close(stmt);
			checkin(con);
		}
        return patched;
    }
}
