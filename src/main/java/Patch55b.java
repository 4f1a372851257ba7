/*
 * Creates the holiday table unless the schema properties already hold "table.holiday", running the
 * stored statement create_table_holiday on a "bugzero" connection and committing it. On success it
 * records "new-table.holiday" in the same schema object and returns true. An SQLException goes to
 * cleanUp and the log and yields false.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.TableManager;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public class Patch55b extends Patch {

  public Patch55b(Properties schema, Log log) {
    super(schema, log);
  }

  public boolean doPatch() throws DBException {
    return createTable();
  }

  private boolean createTable() throws DBException {
    boolean patched = false;
    if(schema.containsKey("table.holiday"))
      return patched; // no patching required
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection con = null;
    try {
      con = pool.checkout();
      new TableManager().executeByQueryName(con, "create_table_holiday");
      con.commit();
      patched = true;
      schema.setProperty("new-table.holiday", "holiday");
      System.out.println("\nAdded new table holiday .....\n");
    } catch (SQLException sqle) {
      cleanUp(sqle, con);
      log.error("Failed Patch 55b", sqle);
    } finally {
      // Runs after success and failure alike, so the connection always goes back through checkin.
      checkin(con);
    }
    return patched;
  }
}
