/*
 * Adds a browse_mode CHAR(1) column to the person table unless the schema properties already hold
 * the key "column.person.browse_mode". doPatch returns whatever alterTable returns. That result is
 * true only when the ALTER and the commit both succeed; an SQLException is cleaned up, logged as a
 * warning and yields false.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLStringParser;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class Patch33b extends Patch {

	public Patch33b (Properties schema, Log log) {
		super(schema, log);
	}

	public boolean doPatch() throws DBException {
        return this.alterTable();
    }

    /**
     * Alter the person table by adding column browse_mode.
     */
	private boolean alterTable() throws DBException {
        boolean patched = false;
		// When the key is present no connection is taken and false is returned.
		if (schema.containsKey("column.person.browse_mode")) {
			return patched;
		}

        ConnectionPool connectionPool = ConnectionPool.getPool("bugzero");
        Connection con  = null;
        Statement stmt  = null;

        try {
            con  = connectionPool.checkout();
            stmt = con.createStatement();

			stmt.executeUpdate(SQLStringParser.make("alter table person add browse_mode CHAR(1)").getRawString());

            con.commit();
			patched = true;

			System.out.println("\nAdded column browse_mode to the person table .....\n");
		} catch(SQLException ex) {
			cleanUp(ex, con);
			Log.warn("Failed Patch 33b", ex);
		} finally {
			close(stmt);
			checkin(con);
		}
        return patched;
    }
}
