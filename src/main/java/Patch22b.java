/*
 * Upgrades each project's tables: for every name from getProjectList it adds a sort_order column
 * to the _query table, then swaps the _file table's primary key for one over trail_id and
 * filename. Each change checks out a pooled connection, runs its statements and commits. An
 * SQLException goes to cleanUp, is logged with the failing SQL and yields false. The finally block
 * closes the statement and checks the connection back in on both paths, including after return
 * true.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLStringParser;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class Patch22b extends Patch {

  public Patch22b(Properties pr, Log log) {
    super(pr,log);
  }

  /**
   * The value returned is the file-table result of the last project only; query-table results and
   * earlier projects don't change it, and an empty project list gives false.
   */
  public boolean doPatch() throws DBException {
    boolean result = false;

    String[] projects = (String[])(getProjectList().toArray(new String[0]));
    for (int i=0; i<projects.length; i++) {

      // Alter query table
      alterQueryTable(projects[i]);

      // Alter file table
      result = alterFileTable(projects[i]);

    }

    return result;

  }

  private boolean alterQueryTable(String projectName) throws DBException {
    // Alter Table
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection con = null;
    Statement stmt = null;
    boolean result = false;
    String tableName = projectName + "_query";
    String sql = null;

    try {

      // Connect to the database
      con = pool.checkout();
      stmt = con.createStatement();

      // Alter query table
      SQLStringParser nsql = SQLStringParser.make("alter table " + tableName + " add sort_order VARCHAR(50)");
      sql = nsql.getRawString();
      stmt.executeUpdate(sql);

      con.commit();

      // Print message
      System.out.println("\nAdd column sort_order to " + tableName + " succeeded .....\n");
      return true;

    } catch (SQLException sqle) {
      cleanUp(sqle, con);
      Log.warn("Add column sort_order to " + tableName + " failed: \n   Error SQL=" + sql);

    } finally {
      close(stmt);
      checkin(con);
    }

    return result;

  }

	private boolean alterFileTable(String projectName) throws DBException {
    // Alter Table
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection con = null;
    Statement stmt = null;
    boolean result = false;
    String tableName = projectName + "_file";
    String sql = null;

    try {

      // Connect to the database
      con = pool.checkout();
      stmt = con.createStatement();

      // Remove constraint
			String sql1 = "alter table " + tableName;
			String sql2 = "alter table " + tableName + " ADD CONSTRAINT "
				+ projectName +"2 PRIMARY KEY(trail_id,filename)";
			String sql3;
      // The constraint name is the project name plus 2. For project demo the drop is "alter table
      // demo_file DROP demo2" on microsoft, "DROP CONSTRAINT demo2" on access or sybase, and "DROP
      // PRIMARY KEY" elsewhere, with " DROP INDEX" appended for oracle; matching is a
      // case-sensitive substring test.
      String database = schema.getProperty("database");
      if (database.indexOf("microsoft") != -1 ) {
        sql3 = sql1 + " DROP " + projectName + "2";

			} else if (database.indexOf("access") != -1 || database.indexOf("sybase") != -1) {

				sql3 = sql1 + " DROP CONSTRAINT "+ projectName + "2";

			} else {
        sql3 = sql1 + " DROP PRIMARY KEY";
        if (database.indexOf("oracle") != -1) {
          sql3 += " DROP INDEX";
        }
      }

      // Drop Old constraint
 			sql = sql3;
      stmt.executeUpdate(sql);

      // Add new constraint
 			sql = sql2;
      stmt.executeUpdate(sql);

      con.commit();

      // Print message
      System.out.println("\nAlter primary key to " + tableName + " succeeded .....\n");
      return true;

    } catch (SQLException sqle) {
      cleanUp(sqle, con);
      Log.warn("Alter primary key to " + tableName + " failed:\n    Error SQL=" + sql);

    } finally {
      close(stmt);
      checkin(con);
    }

    return result;

  }

}
