/*
 * Adds a project_ssn INT column to the project table unless "column.project.project_ssn" is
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

public class Patch38b extends Patch {

	public Patch38b(Properties schema, Log log) {
		super(schema, log);
	}

	public boolean doPatch() throws DBException {
        return this.alterTable();
    }

    /**
	 * Add column project_ssn to project table
	 */
	private boolean alterTable() throws DBException {
        boolean patched = false;
		if (schema.containsKey("column.project.project_ssn")) {
			return patched;
		}

        ConnectionPool connectionPool = ConnectionPool.getPool("bugzero");
        Connection con  = null;
        Statement stmt  = null;

        try {
            con  = connectionPool.checkout();
            stmt = con.createStatement();

			// The ALTER text is executed directly, not passed through SQLStringParser.
			stmt.executeUpdate("alter table project add project_ssn INT");

            con.commit();
			patched = true;

			System.out.println("\nAdded column project_ssn to the project table .....\n");
		} catch(SQLException ex) {
			cleanUp(ex, con);
			Log.error("Failed Patch 38b", ex);
		} finally {
			close(stmt);
			checkin(con);
		}
        return patched;
    }
}
