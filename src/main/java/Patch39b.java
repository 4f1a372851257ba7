/*
 * Rebuilds each project's filter table while keeping its query_id, filter_name and filter_value
 * rows. For one project, alterTable copies the rows into filter_temp and drops the filter table.
 * It then recreates the filter table through the named query "create_table_filter", copies the
 * rows back and drops filter_temp, all on one connection before a single commit. After the commit
 * the table is recorded in the schema properties under "new-table.<project>_filter". An
 * SQLException is cleaned up, printed with the SQL text last built and rethrown as DBException.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLStringParser;
import com.websina.persistence.TableManager;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class Patch39b extends Patch {

	public Patch39b(Properties schema, Log log) {
		super(schema, log);
	}

	/**
	 * Recreate the filter table of each project
	 */
	public boolean doPatch() throws DBException {
        boolean patched  = false;

		String[] projects = (String[]) getProjectList().toArray(new String[0]);
		for (int i=0; i<projects.length; i++) {
			// A DBException from one project leaves this loop, so projects after it are not
			// processed.
			if (this.alterTable(projects[i])) { patched = true; }
		}

        return patched;
    }

    /**
     * Recreate the filter table, copying its rows through a temporary table.
     *
     * @param project (table name prefix)
     */
	private boolean alterTable(String project) throws DBException {
        // Starts true, so the method returns true whenever it finishes without throwing.
        boolean patched = true;

        ConnectionPool connectionPool = ConnectionPool.getPool("bugzero");
        Connection con  = null;
        Statement stmt  = null;
		// Kept outside the try so the failure message can print the statement being run when the
		// error occurred.
		String sql = null;

        try {
            con  = connectionPool.checkout();
            stmt = con.createStatement();

			sql = new StringBuffer("CREATE TABLE filter_temp (")
				.append("query_id INT NOT NULL,")
				.append("filter_name VARCHAR(200) NOT NULL,")
				.append("filter_value VARCHAR(255) NOT NULL)").toString();
			// Only the CREATE TABLE goes through SQLStringParser; the INSERT and DROP statements
			// are executed as built.
			sql = SQLStringParser.make(sql).getRawString();
			stmt.executeUpdate(sql);

			sql = new StringBuffer("INSERT INTO ")
				.append("filter_temp (")
				.append("query_id, filter_name, filter_value) ")
				.append("SELECT ")
				.append("query_id, filter_name, filter_value ")
				.append("FROM ")
				.append(project)
				.append("_filter")
				.toString();
			stmt.executeUpdate(sql);

			sql = "Drop table " + project + "_filter";
			stmt.executeUpdate(sql);

			// The Statement is closed before TableManager runs the create query on the same
			// connection, then a new one is created for the copy back.
			stmt.close();

			TableManager tm = new TableManager();
			tm.executeByQueryName(con, "create_table_filter", project);

			stmt = con.createStatement();
			sql = new StringBuffer("INSERT INTO ")
				.append(project)
				.append("_filter (")
				.append("query_id, filter_name, filter_value) ")
				.append("SELECT ")
				.append("query_id, filter_name, filter_value ")
				.append("FROM ")
				.append("filter_temp")
				.toString();
			stmt.executeUpdate(sql);

			sql = "Drop table filter_temp";
			stmt.executeUpdate(sql);

            con.commit();
			// The property key and value are both the project's filter table name, for example
			// "new-table.bug_filter" set to "bug_filter".
			this.schema.setProperty("new-table."+project+"_filter", project+"_filter");

			System.out.println("\nAlter "+project+"_filter table succeeded .....\n");
		} catch(SQLException ex) {
			cleanUp(ex, con);
			System.out.println("Failed Patch 39b:\n"+sql);
			ex.printStackTrace();
			// Unlike the other steps, a failure here is rethrown to the caller instead of only
			// being logged.
			throw new DBException(ex);
		} finally {
			close(stmt);
			checkin(con);
		}
        return patched;
    }
}
