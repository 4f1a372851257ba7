/*
 * Adds announcement, theme_logo and theme_css columns to the project table, then a show_style
 * column to each project's query table. doPatch runs the no-argument alterTable first and loops
 * over getProjectList only when that returns true. Both alterTable methods check out a connection
 * from the bugzero pool, run their statements, commit, and on SQLException hand the error to
 * cleanUp and log the failing SQL. The finally block then closes the statement and checks the
 * connection back in.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLStringParser;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class Patch43 extends Patch {

  public Patch43(Properties schema, Log log) {
    super(schema, log);
  }

  /**
   * The per-project step is skipped whenever the project table step returns false, whether the
   * announcement column was already listed in schema or the ALTER failed. Once the first step
   * succeeds, the result stays true.
   */
  public boolean doPatch() throws DBException {
    boolean patched = alterTable();
    if (patched) {
      String[] ids = (String[])getProjectList().toArray(new String[0]);
      for (int i = 0; i < ids.length; i++) {
        if (alterTable(ids[i])) patched = true;
      }
    }
    return patched;
  }

  private boolean alterTable() throws DBException {
    boolean patched = false;
    // Returning false here without opening a connection keeps a rerun from adding the three
    // columns a second time.
    if(schema.containsKey("column.project.announcement"))
      return patched; // no patching required
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection con = null;
    Statement st = null;
    String sql = null;
    try {
      con = pool.checkout();
      st = con.createStatement();
      // alter table
      sql = SQLStringParser.make("alter table project add announcement VARCHAR(255)").getRawString();
      st.executeUpdate(sql);
      sql = SQLStringParser.make("alter table project add theme_logo VARCHAR(255)").getRawString();
      st.executeUpdate(sql);
      sql = SQLStringParser.make("alter table project add theme_css VARCHAR(255)").getRawString();
      st.executeUpdate(sql);
      con.commit();
      patched = true;
      System.out.println("\nAdded columns announcement, theme_logo, and theme_css into the project table .....\n");
    } catch (SQLException sqle) {
      cleanUp(sqle, con);
      log.error("Failed Patch 43\n"+sql, sqle);
    } finally {
      close(st);
      checkin(con);
    }
    return patched;
  }

  /**
   * There is no schema check here, so this method relies on doPatch calling it only after the
   * project table change succeeded.
   */
  private boolean alterTable(String id) throws DBException {
    boolean patched = false;
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection con = null;
    Statement st = null;
    String sql = null;
    try {
      con = pool.checkout();
      st = con.createStatement();
      // alter table
      sql = SQLStringParser.make("alter table "+id+"_query add show_style CHAR(1)").getRawString();
      st.executeUpdate(sql);
      con.commit();
      patched = true;
      System.out.println("\nAdded column show_style into the "+id+"_query table .....\n");
    } catch (SQLException sqle) {
      cleanUp(sqle, con);
      log.error("Failed Patch 43\n"+sql, sqle);
    } finally {
      close(st);
      checkin(con);
    }
    return patched;
  }
}
