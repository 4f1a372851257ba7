/*
 * Adds the column locked to the entry table <pid>_entry of each project that getProjectList
 * returns, skipping projects whose entry table the schema lists as new. doPatch reports true when
 * at least one table was altered. A failed project does not stop the loop: its SQLException is
 * caught and logged, at info level when containsColumn matches "locked" and as an error otherwise.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLStringParser;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class Patch55e extends Patch {

  public Patch55e(Properties schema, Log log) {
    super(schema, log);
  }

  public boolean doPatch() throws DBException {
    boolean patched = false;
    String[] pids = (String[])getProjectList().toArray(new String[0]);
    for (int i = 0; i < pids.length; i++) {
      if (alterTable(pids[i])) patched = true;
    }
    return patched;
  }

  private boolean alterTable(String pid) throws DBException {
    boolean patched = false;
    if(schema.containsKey("new-table."+pid+"_entry"))
      return patched; // no patching required
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection con = null;
    Statement st = null;
    String sql = null;
    try {
      con = pool.checkout();
      st = con.createStatement();
      // alter table
      sql = SQLStringParser.make("alter table "+pid+"_entry add locked VARCHAR(255)").getRawString();
      st.executeUpdate(sql);
      con.commit();
      System.out.println("\nAdded column locked into "+pid+"_entry table .....\n");
      // Returning from inside try still runs the finally block, so the statement is closed and the
      // connection checked in.
      return true;
    } catch (SQLException sqle) {
      cleanUp(sqle, con);
      if (containsColumn(sqle, "locked"))
        log.info("Column \"locked\" already exists in "+pid+"_entry table");
      else log.error("Failed Patch 55e\n"+sql, sqle);
    } finally {
      close(st);
      checkin(con);
    }
    return patched;
  }
}
