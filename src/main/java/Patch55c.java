/*
 * Adds the column date_field to the reminder table and returns true once the change is committed.
 * It does nothing when the schema lists reminder as a new table or already has the column. On an
 * SQLException the statement text is logged with the error and false is returned.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLStringParser;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class Patch55c extends Patch {

  public Patch55c(Properties schema, Log log) {
    super(schema, log);
  }

  public boolean doPatch() throws DBException {
    return alterTable();
  }

  private boolean alterTable() throws DBException {
    boolean patched = false;
    if(schema.containsKey("new-table.reminder") ||
       schema.containsKey("column.reminder.date_field"))
      return patched; // no patching required
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection con = null;
    Statement st = null;
    String sql = null;
    try {
      con = pool.checkout();
      st = con.createStatement();
      // alter table
      sql = SQLStringParser.make("alter table reminder add date_field VARCHAR(50)").getRawString();
      st.executeUpdate(sql);
      con.commit();
      patched = true;
      System.out.println("\nAdded column date_field into reminder table .....\n");
    } catch (SQLException sqle) {
      cleanUp(sqle, con);
      log.error("Failed Patch 55c\n"+sql, sqle);
    } finally {
      close(st);
      checkin(con);
    }
    return patched;
  }
}
