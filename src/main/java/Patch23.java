/*
 * Adds two VARCHAR(255) columns, field_7 and field_8, to the _issue table of every project from
 * getProjectList, with one pooled connection and one commit per project.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLStringParser;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class Patch23 extends Patch {

  public Patch23(Properties pr, Log log) {
    super(pr,log);
  }

	public boolean doPatch() throws DBException {

		boolean result = false;

    String[] projects = (String[])(getProjectList().toArray(new String[0]));
    // Returns true if at least one project's table was altered; an empty list or failures on every
    // project give false.
    for (int i=0; i<projects.length; i++) {

      // Alter table
      if (alterIssueTable(projects[i])== true) {
				result = true;
			}
		}

    return result;

  }

  private boolean alterIssueTable(String projectName) throws DBException {
    // Alter Table
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection con = null;
    Statement stmt = null;
    boolean result = false;
    String tableName = projectName + "_issue";
    String sql = null;

    try {

      // Connect to the database
      con = pool.checkout();
      stmt = con.createStatement();

      // Alter issue table
      SQLStringParser nsql = SQLStringParser.make("alter table " + tableName + " add field_7 VARCHAR(255)");
      sql = nsql.getRawString();
      stmt.executeUpdate(sql);

			nsql = SQLStringParser.make("alter table " + tableName + " add field_8 VARCHAR(255)");
      sql = nsql.getRawString();
      stmt.executeUpdate(sql);

      con.commit();

      // Print message
      System.out.println("\nAdd columns field_7 and field_8 to " + tableName + " succeeded .....\n");
      return true;

    } catch (SQLException sqle) {
      cleanUp(sqle, con);
			Log.warn("Add columns field_7 and field_8 to " + tableName + " failed:\n    Error SQL=" + sql);

    } finally {
      close(stmt);
      checkin(con);
    }

    return result;

  }

}
