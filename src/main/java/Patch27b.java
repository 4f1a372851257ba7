/*
 * Adds email_subject as VARCHAR(255) and email_body as TEXT to the project table in one commit,
 * returning true only when both were added.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLStringParser;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class Patch27b extends Patch {

  public Patch27b(Properties pr, Log log) {
    super(pr,log);
  }

  public boolean doPatch() throws DBException {
      return alterProjectTable();
  }

  private boolean alterProjectTable() throws DBException {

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

			// The second column is attempted only after the first succeeds; on SQLException
			// cleanUp is called, the warning suggests the columns may already exist, and false is
			// returned.
			nsql = SQLStringParser.make("alter table project add email_subject VARCHAR(255)");
			stmt.executeUpdate(nsql.getRawString());
			nsql = SQLStringParser.make("alter table project add email_body TEXT");
			stmt.executeUpdate(nsql.getRawString());

      con.commit();
      System.out.println("\nAdded columns email_subject and email_body to the project table .....\n");

      return true;

    } catch (SQLException sqle) {
      cleanUp(sqle, con);
      Log.warn("Failed to add column email_subject and email_body to the project table, may already exist .....");

    } finally {
      close(stmt);
      checkin(con);
    }

    return result;

  }

}
