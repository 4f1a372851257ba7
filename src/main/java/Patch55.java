/*
 * Adds twelve audit columns to each project's _trail table. audit_1 to audit_10 are VARCHAR(255),
 * while audit_11 and audit_12 are TEXT. doPatch calls alterTable for every id from getProjectList
 * and returns true if at least one project was altered. Each call uses its own pooled bugzero
 * connection, commits once after all twelve ALTER statements, and closes the statement and checks
 * the connection in at the end.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLStringParser;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class Patch55 extends Patch {

  public Patch55(Properties schema, Log log) {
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

  /**
   * No schema check is made, so the ALTERs are attempted again on every run. A project counts as
   * patched only when all twelve statements succeed, because true is returned only from inside the
   * try block.
   */
  private boolean alterTable(String pid) throws DBException {
    boolean patched = false;
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection con = null;
    Statement st = null;
    String sql = null;
    try {
      con = pool.checkout();
      st = con.createStatement();
      // alter table
      sql = SQLStringParser.make("alter table "+pid+"_trail add audit_1 VARCHAR(255)").getRawString();
      st.executeUpdate(sql);
      sql = SQLStringParser.make("alter table "+pid+"_trail add audit_2 VARCHAR(255)").getRawString();
      st.executeUpdate(sql);
      sql = SQLStringParser.make("alter table "+pid+"_trail add audit_3 VARCHAR(255)").getRawString();
      st.executeUpdate(sql);
      sql = SQLStringParser.make("alter table "+pid+"_trail add audit_4 VARCHAR(255)").getRawString();
      st.executeUpdate(sql);
      sql = SQLStringParser.make("alter table "+pid+"_trail add audit_5 VARCHAR(255)").getRawString();
      st.executeUpdate(sql);
      sql = SQLStringParser.make("alter table "+pid+"_trail add audit_6 VARCHAR(255)").getRawString();
      st.executeUpdate(sql);
      sql = SQLStringParser.make("alter table "+pid+"_trail add audit_7 VARCHAR(255)").getRawString();
      st.executeUpdate(sql);
      sql = SQLStringParser.make("alter table "+pid+"_trail add audit_8 VARCHAR(255)").getRawString();
      st.executeUpdate(sql);
      sql = SQLStringParser.make("alter table "+pid+"_trail add audit_9 VARCHAR(255)").getRawString();
      st.executeUpdate(sql);
      sql = SQLStringParser.make("alter table "+pid+"_trail add audit_10 VARCHAR(255)").getRawString();
      st.executeUpdate(sql);
      sql = SQLStringParser.make("alter table "+pid+"_trail add audit_11 TEXT").getRawString();
      st.executeUpdate(sql);
      sql = SQLStringParser.make("alter table "+pid+"_trail add audit_12 TEXT").getRawString();
      st.executeUpdate(sql);
      con.commit();
      System.out.println("\nAdded columns audit_1 to audit_12 into "+pid+"_trail table .....\n");
      return true;
    } catch (SQLException sqle) {
      cleanUp(sqle, con);
      // The test uses only the audit_ prefix, so a duplicate error on any of the twelve columns is
      // logged at info level. Other failures are logged at error level together with the statement
      // that failed.
      if (containsColumn(sqle, "audit_"))
        log.info("Columns \"audit_\" already exist in "+pid+"_trail table");
      else log.error("Failed Patch 55\n"+sql, sqle);
    } finally {
      close(st);
      checkin(con);
    }
    return patched;
  }
}
