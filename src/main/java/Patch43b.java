/*
 * Adds a closed_state column to project, fills it with the value closed on rows where it is NULL,
 * and adds a person_status column to person. All three run on one checked-out bugzero connection
 * with a single commit. A column.project.closed_state key in schema skips the whole patch.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLProc;
import com.websina.persistence.SQLStringParser;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class Patch43b extends Patch {

  public Patch43b(Properties schema, Log log) {
    super(schema, log);
  }

  public boolean doPatch() throws DBException {
    return alterTable();
  }

  private boolean alterTable() throws DBException {
    boolean patched = false;
    if(schema.containsKey("column.project.closed_state"))
      return patched; // no patching required
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection con = null;
    Statement st = null;
    String sql = null;
    try {
      con = pool.checkout();
      st = con.createStatement();
      // alter table
      sql = SQLStringParser.make("alter table project add closed_state VARCHAR(200)").getRawString();
      st.executeUpdate(sql);
      // The UPDATE runs right after the column is added, so every existing project row is still
      // NULL there and receives closed.
      SQLProc proc = SQLStringParser.make("update project set closed_state=? where closed_state is NULL");
      proc.setString(1, "closed");
      // The bound value is rendered into the statement text by SQLProc, so the plain Statement can
      // execute it.
      sql = proc.getSqlString();
      st.executeUpdate(sql);
      sql = SQLStringParser.make("alter table person add person_status CHAR(1)").getRawString();
      st.executeUpdate(sql);
      con.commit();
      patched = true;
      System.out.println("\nAdded column closed_state into project and person_status into person table .....\n");
    } catch (SQLException sqle) {
      cleanUp(sqle, con);
      log.error("Failed Patch 43b\n"+sql, sqle);
    } finally {
      close(st);
      checkin(con);
    }
    return patched;
  }
}
