/*
 * Adds a TEXT column named signature to the person table, committing once and returning true on
 * success, or false after an SQLException is passed to cleanUp and logged.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLStringParser;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class Patch25 extends Patch {

	public Patch25(Properties pr, Log log) {
		super(pr,log);
	}

	public boolean doPatch() throws DBException {

		return alterPersonTable();

	}

	private boolean alterPersonTable() throws DBException {
		boolean result = false;

		// Alter person table
		ConnectionPool pool = ConnectionPool.getPool("bugzero");
		Connection con = null;
		Statement stmt = null;
		String sql = null;

		try {

			// Connect to the database
			con = pool.checkout();
			stmt = con.createStatement();

			// Alter person table
			SQLStringParser nsql;
			nsql = SQLStringParser.make("alter table person add signature TEXT");
			sql = nsql.getRawString();
			stmt.executeUpdate(sql);

			con.commit();

			// Print message
			System.out.println("\nAdded column signature to the person table .....\n");
			return true;

		} catch (SQLException sqle) {
			cleanUp(sqle, con);
			Log.warn("Failed to add column email to the person table:\n   Error SQL=" + sql);
		} finally {
			close(stmt);
			// The statement is closed and the connection returned to the pool on both paths,
			// including after return true.
			checkin(con);
		}

		return result;

	}


}
