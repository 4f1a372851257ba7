/*
 * Adds an email column to the project table, unless the schema properties already define
 * column.project.email.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLStringParser;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class Patch24 extends Patch {

	public Patch24(Properties pr, Log log) {
		super(pr,log);
	}

	public boolean doPatch() throws DBException {

		return alterProjectTable();

	}

	private boolean alterProjectTable() throws DBException {
		boolean result = false;

		// Any value for that property, even an empty one, skips the change and returns false
		// without checking out a connection.
		if (schema.getProperty("column.project.email") != null) {
			return result;
		}

		// Alter project table
		ConnectionPool pool = ConnectionPool.getPool("bugzero");
		Connection con = null;
		Statement stmt = null;
		String sql = null;

		try {

			// Connect to the database
			con = pool.checkout();
			stmt = con.createStatement();

			// Add email column
			SQLStringParser nsql = SQLStringParser.make("alter table project add email VARCHAR(255)");
				sql = nsql.getRawString();
				stmt.executeUpdate(sql);
			// The return true comes only after the commit; an SQLException sends control to
			// cleanUp and the warning instead, and false is returned.
			con.commit();

			// Print message
			System.out.println("\nAdd column email to the project table successfully .....\n");
			return true;

		} catch (SQLException sqle) {
			cleanUp(sqle, con);
			Log.warn("Adding column email to the project table failed:\n   Error SQL=" + sql);

		} finally {
			close(stmt);
			checkin(con);
		}

		return result;

	}

}
