/*
 * Creates the crosslink table unless the schema properties already hold "table.crosslink", running
 * the stored statement create_table_crosslink on a "bugzero" connection and committing it. Success
 * records "new-table.crosslink" in the schema and returns true. An SQLException is passed to
 * cleanUp, logged, and turns into false.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.TableManager;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public class Patch58 extends Patch {

  public Patch58(Properties schema, Log log) {
    super(schema, log);
  }

  public boolean doPatch() throws DBException {
    return createTable();
  }

  private boolean createTable() throws DBException {
    boolean patched = false;
    if(schema.containsKey("table.crosslink"))
      return patched; // no patching required
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection con = null;
    try {
      con = pool.checkout();
      new TableManager().executeByQueryName(con, "create_table_crosslink");
      con.commit();
      patched = true;
      schema.setProperty("new-table.crosslink", "crosslink");
      System.out.println("\nAdded new table crosslink .....\n");
    } catch (SQLException sqle) {
      cleanUp(sqle, con);
      log.error("Failed Patch 58", sqle);
    } finally {
      // Runs whether or not the table was created.
      checkin(con);
    }
    return patched;
  }
}
