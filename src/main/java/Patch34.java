/*
 * Adds a project_desc LONGTEXT column to the project table, skipping all database work when the
 * schema properties already contain "column.project.project_desc". doPatch returns alterTable's
 * result. That result is true only after the ALTER and commit succeed; an SQLException is cleaned
 * up, logged as a warning and gives false.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLStringParser;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class Patch34 extends Patch {

	public Patch34 (Properties schema, Log log) {
		super(schema, log);
	}

	public boolean doPatch() throws DBException {
        return this.alterTable();
    }

    /**
     * Alter the project table by adding column project_desc.
     */
	private boolean alterTable() throws DBException {
        boolean patched = false;
		// A known column means false is returned without touching the pool.
		if (schema.containsKey("column.project.project_desc")) {
			return patched;
		}

        ConnectionPool connectionPool = ConnectionPool.getPool("bugzero");
        Connection con  = null;
        Statement stmt  = null;

        try {
            con  = connectionPool.checkout();
            stmt = con.createStatement();

			stmt.executeUpdate(SQLStringParser.make("alter table project add project_desc LONGTEXT").getRawString());

            con.commit();
			patched = true;

			System.out.println("\nAdded column project_desc to the project table .....\n");
		} catch(SQLException ex) {
			cleanUp(ex, con);
			Log.warn("Failed Patch 34", ex);
		} finally {
			close(stmt);
			checkin(con);
		}
        return patched;
    }
}
