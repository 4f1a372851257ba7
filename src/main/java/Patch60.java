/*
 * Adds an INT column failed_logins to the person table unless the schema already lists
 * column.person.failed_logins, and returns true after the commit. An SQLException is handed to
 * cleanUp and logged with the statement, and false is returned.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class Patch60 extends Patch {

  public Patch60(Properties schema, Log log) {
    super(schema, log);
  }

  public boolean doPatch() throws DBException {
    return alterTable();
  }

  private boolean alterTable() throws DBException {
    boolean patched = false;
    if(schema.containsKey("column.person.failed_logins"))
      return patched; // no patching required
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection con = null;
    Statement st = null;
    String sql = null;
    try {
      con = pool.checkout();
      st = con.createStatement();
      // alter table
      sql = "alter table person add failed_logins INT";
      st.executeUpdate(sql);
      con.commit();
      patched = true;
      System.out.println("\nAdded column failed_logins into person table .....\n");
    } catch (SQLException sqle) {
      cleanUp(sqle, con);
      log.error("Failed Patch 60\n"+sql, sqle);
    } finally {
      close(st);
      checkin(con);
    }
    return patched;
  }
}
