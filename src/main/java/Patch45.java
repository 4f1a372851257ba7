/*
 * Extends project, fieldname and person with new columns, then adds parent_id to each project's
 * _entry table and filter_rvalue to each project's _filter table. doPatch runs the shared-table
 * step first and visits the projects only when it returns true. It makes two full passes over the
 * project ids, entry tables first and filter tables second. Every method uses its own pooled
 * bugzero connection, commits on success, and closes the statement and checks the connection in at
 * the end.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLStringParser;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class Patch45 extends Patch {

  public Patch45(Properties schema, Log log) {
    super(schema, log);
  }

  public boolean doPatch() throws DBException {
    boolean patched = alterTable();
    if (patched) {
      String[] ids = (String[])getProjectList().toArray(new String[0]);
      for (int i = 0; i < ids.length; i++) {
        if (alterTable(ids[i])) patched = true;
      }
      for (int i = 0; i < ids.length; i++) {
        if (alterTable2(ids[i])) patched = true;
      }
    }
    return patched;
  }

  private boolean alterTable() throws DBException {
    boolean patched = false;
    // Any one of the three marker columns being listed in schema counts as already patched. A
    // partly applied earlier run is not retried.
    if(schema.containsKey("column.project.no_email") ||
       schema.containsKey("column.project.project_type") ||
       schema.containsKey("column.person.company"))
      return patched; // no patching required
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection con = null;
    Statement st = null;
    String sql = null;
    try {
      con = pool.checkout();
      st = con.createStatement();
      // alter table
      sql = SQLStringParser.make("alter table project add no_email CHAR(1)").getRawString();
      st.executeUpdate(sql);
      sql = SQLStringParser.make("alter table project add project_type VARCHAR(50)").getRawString();
      st.executeUpdate(sql);
      sql = SQLStringParser.make("alter table fieldname add object_id VARCHAR(50)").getRawString();
      st.executeUpdate(sql);
      sql = SQLStringParser.make("alter table person add company VARCHAR(255)").getRawString();
      st.executeUpdate(sql);
      sql = SQLStringParser.make("alter table person add address VARCHAR(255)").getRawString();
      st.executeUpdate(sql);
      sql = SQLStringParser.make("alter table person add phone VARCHAR(100)").getRawString();
      st.executeUpdate(sql);
      con.commit();
      patched = true;
      System.out.println("\nAdded columns no_email, project_type into project, object_id into fieldname, "+
                             "and company, address, and phone into person table .....\n");
    } catch (SQLException sqle) {
      cleanUp(sqle, con);
      log.error("Failed Patch 45\n"+sql, sqle);
    } finally {
      close(st);
      checkin(con);
    }
    return patched;
  }

  /**
   * No schema check is made here. A rerun fails on the ALTER, and the catch block then logs at
   * info level when containsColumn matches parent_id, or at error level for any other failure.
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
      sql = "alter table "+id+"_entry add parent_id INT";
      st.executeUpdate(sql);
      con.commit();
      System.out.println("\nAdded column parent_id into "+id+"_entry table .....\n");
      // The method returns true only from this line, after the commit. The patched variable is
      // never set, so every failure path ends in false.
      return true;
    } catch (SQLException sqle) {
      cleanUp(sqle, con);
      if (containsColumn(sqle, "parent_id"))
        log.info("Column \"parent_id\" already exists in "+id+"_entry table");
      else log.error("Failed Patch 45\n"+sql, sqle);
    } finally {
      close(st);
      checkin(con);
    }
    return patched;
  }

  private boolean alterTable2(String id) throws DBException {
    boolean patched = false;
    // Unlike alterTable(id), this step is skipped outright when schema records the _filter table
    // under a new-table key. For example, project BUG is skipped when new-table.BUG_filter is
    // present.
    if(schema.containsKey("new-table."+id+"_filter"))
      return patched; // no patching required
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection con = null;
    Statement st = null;
    String sql = null;
    try {
      con = pool.checkout();
      st = con.createStatement();
      // alter table
      sql = SQLStringParser.make("alter table "+id+"_filter add filter_rvalue VARCHAR(255)").getRawString();
      st.executeUpdate(sql);
      con.commit();
      System.out.println("\nAdded column filter_rvalue into "+id+"_filter table .....\n");
      return true;
    } catch (SQLException sqle) {
      cleanUp(sqle, con);
      // A duplicate-column failure is logged at info level and returns false, so it does not stop
      // the loop in doPatch from moving on to the next project.
      if (containsColumn(sqle, "filter_rvalue"))
        log.info("Column \"filter_rvalue\" already exists in "+id+"_filter table");
      else log.error("Failed Patch 45\n"+sql, sqle);
    } finally {
      close(st);
      checkin(con);
    }
    return patched;
  }
}
