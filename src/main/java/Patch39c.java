/*
 * Adds a sort_column VARCHAR(50) column to every project's query table and moves each row's
 * sort_order value into it. doPatch alters the first project alone and goes on to the others only
 * if that first alter succeeded. A failure on the first project therefore leaves the rest
 * untouched and returns false. Each alterTable checks out its own "bugzero" connection, runs the
 * ALTER and the data move, and commits both together.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLStringParser;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class Patch39c extends Patch {

	public Patch39c(Properties schema, Log log) {
		super(schema, log);
	}

	/**
	 * Add column sort_column to the query tables; the other projects are
	 * only altered if the first one succeeds
	 */
	public boolean doPatch() throws DBException {
        boolean patched  = false;

		String[] projects = (String[]) getProjectList().toArray(new String[0]);
		// With an empty project list the flag stays false and nothing runs.
		if (projects.length > 0) { patched = this.alterTable(projects[0]); }
		if (patched) {
			for (int i=1; i<projects.length; i++) {
				// Later failures cannot turn the result back to false once the first project has
				// succeeded.
				if (this.alterTable(projects[i])) { patched = true; }
			}
		}

        return patched;
    }

    /**
     * Alter the table by adding a column.
     *
     * @param project (table name prefix)
     */
	private boolean alterTable(String project) throws DBException {
        boolean patched = false;

        ConnectionPool connectionPool = ConnectionPool.getPool("bugzero");
        Connection con  = null;
        Statement stmt  = null;
		String sql = null;

        try {
            con  = connectionPool.checkout();
            stmt = con.createStatement();
			sql = new StringBuffer("alter table ").append(project).append("_query")
				.append(" add sort_column VARCHAR(50)").toString();
			sql = SQLStringParser.make(sql).getRawString();
			stmt.executeUpdate(sql);

			// Both assignments read the old row values, so sort_order "priority" becomes
			// sort_column "priority" and sort_order becomes NULL.
			sql = "UPDATE "+project+"_query SET sort_column = sort_order, sort_order = NULL";
			stmt.executeUpdate(sql);

            con.commit();
			patched = true;

			System.out.println("\nAdded column sort_column to the "+project+"_query table .....\n");
		} catch(SQLException ex) {
			cleanUp(ex, con);
			// The log message includes whichever SQL statement was last assigned, so a failed
			// ALTER and a failed UPDATE can be told apart.
			Log.error("Failed Patch 39c\n"+sql, ex);
		} finally {
			close(stmt);
			checkin(con);
		}
        return patched;
    }

}
