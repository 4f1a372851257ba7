/*
 * Adds columns field_9 and field_10 as VARCHAR(255) and field_11 and field_12 as TEXT to the
 * _issue table of every project from getProjectList, committing once per project.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLStringParser;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class Patch26b extends Patch {

	public Patch26b(Properties pr, Log log) {
		super(pr,log);
	}

	public boolean doPatch() throws DBException {
		boolean result = false;

		String[] projects = (String[])(getProjectList().toArray(new String[0]));
		// Returns true if at least one project's table got all four columns; an empty list gives
		// false.
		for (int i=0; i<projects.length; i++) {
			// Alter table
			if (alterIssueTable(projects[i])== true) {
				result = true;
			}
		}

		return result;
	}

	private boolean alterIssueTable(String projectName) throws DBException {
		boolean result = false;

		// Alter Table
		ConnectionPool pool = ConnectionPool.getPool("bugzero");
		Connection con = null;
		Statement stmt = null;
		String tableName = projectName + "_issue";

		try {

			// Connect to the database
			con = pool.checkout();
			stmt = con.createStatement();

			SQLStringParser nsql = null;

			// The columns are added in order, and the first that fails stops the rest for that
			// project, with no commit reached.
			nsql = SQLStringParser.make("alter table " + tableName + " add field_9 VARCHAR(255)");
			stmt.executeUpdate(nsql.getRawString());

			nsql = SQLStringParser.make("alter table " + tableName + " add field_10 VARCHAR(255)");
			stmt.executeUpdate(nsql.getRawString());

			nsql = SQLStringParser.make("alter table " + tableName + " add field_11 TEXT");
			stmt.executeUpdate(nsql.getRawString());

			nsql = SQLStringParser.make("alter table " + tableName + " add field_12 TEXT");
			stmt.executeUpdate(nsql.getRawString());

			con.commit();
			System.out.println("\nAdded columns field_9, 10, 11, 12 to " + tableName + " table .....\n");
			return true;

		} catch (SQLException sqle) {
			cleanUp(sqle, con);
			String sqlMessage = sqle.getMessage();
			// Errors about the field columns mean they already exist
			if (sqlMessage == null || sqlMessage.indexOf("field_") == -1) {
				Log.info("Failed Patch 26b: " + sqlMessage);
			}

		} finally {
			close(stmt);
			checkin(con);
		}

		return result;

	}

}
