/*
 * Adds a group_type VARCHAR(50) column to the groupcode table, which Patch27 creates. Returns true
 * after the commit, or false after an SQLException is passed to cleanUp and logged.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLStringParser;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class Patch28 extends Patch {

  public Patch28(Properties pr, Log log) {
    super(pr,log);
  }

  public boolean doPatch() throws DBException {
      return alterGroupTable();
  }

  private boolean alterGroupTable() throws DBException {
    boolean result = false;

    // Alter table
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection con = null;
    Statement stmt = null;
    SQLStringParser nsql = null;

    try {

      // Connect to the database
      con = pool.checkout();
      stmt = con.createStatement();

			nsql = SQLStringParser.make("alter table groupcode add group_type VARCHAR(50)");
			stmt.executeUpdate(nsql.getRawString());

      con.commit();
      System.out.println("\nAdded column group_type to the groupcode table .....\n");

      return true;

    } catch (SQLException sqle) {
      cleanUp(sqle, con);
      Log.warn("Failed to add column group_type to the group table, may already exist .....");

    } finally {
      close(stmt);
      checkin(con);
    }

    return result;

  }

}
