/*
 * Rebuilds the accesscode table through a temporary copy and adds an access_idx index, then adds a
 * project_group column to project. doPatch runs the rebuild first and calls alterTable only when
 * the rebuild returns true. alterTable's own result is ignored, so the value doPatch returns
 * reflects the rebuild alone. Both steps use a pooled bugzero connection, commit on success, and
 * on SQLException hand the error to cleanUp and log the SQL.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLStringParser;
import com.websina.persistence.TableManager;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class Patch51 extends Patch {

  public Patch51(Properties schema, Log log) {
    super(schema, log);
  }

  public boolean doPatch() throws DBException {
    boolean patched = alterTable2();
    if (patched) alterTable();
    return patched;
  }

  private boolean alterTable() throws DBException {
    boolean patched = false;
    if(schema.containsKey("column.project.project_group"))
      return patched; // no patching required
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection con = null;
    Statement st = null;
    String sql = null;
    try {
      con = pool.checkout();
      st = con.createStatement();
      // alter table
      sql = SQLStringParser.make("alter table project add project_group VARCHAR(255)").getRawString();
      st.executeUpdate(sql);
      con.commit();
      patched = true;
      System.out.println("\nAdded column project_group in table project .....\n");
    } catch (SQLException sqle) {
      cleanUp(sqle, con);
      log.error("Failed Patch 51\n"+sql, sqle);
    } finally {
      close(st);
      checkin(con);
    }
    return patched;
  }

  private boolean alterTable2() throws DBException {
    boolean patched = false;
    // A column.accesscode.access_role key in schema means the rebuild is skipped, and because of
    // that ordering project_group is not added by this patch either.
    if(schema.containsKey("column.accesscode.access_role"))
      return patched;
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection con = null;
    Statement st = null;
    String sql = null;
    try {
      con = pool.checkout();
      st = con.createStatement();
      // alter table
      sql = new StringBuffer("CREATE TABLE accesscode_temp (")
                              .append("project_id VARCHAR(50) NOT NULL,")
                              .append("person_id INT,")
                              .append("access_code VARCHAR(50) NOT NULL)")
                              .toString();
      sql = SQLStringParser.make(sql).getRawString();
      st.executeUpdate(sql);

      sql = new StringBuffer("INSERT INTO ")
                              .append("accesscode_temp (project_id,person_id,access_code) ")
                              .append("SELECT ")
                              .append("project_id,person_id,access_code ")
                              .append("FROM ")
                              .append("accesscode")
                              .toString();
      st.executeUpdate(sql);

      sql = "Drop table accesscode";
      st.executeUpdate(sql);
      // The statement is closed before TableManager runs its named query on the same connection,
      // and a fresh one is created afterwards for the remaining statements.
      st.close();

      TableManager tm = new TableManager();
      // The new accesscode definition comes from the create_table_access query. The index below
      // names access_role, which is not among the copied columns, so it depends on this
      // definition.
      tm.executeByQueryName(con, "create_table_access");

      st = con.createStatement();
      sql = new StringBuffer("INSERT INTO ")
                              .append("accesscode (project_id,person_id,access_code) ")
                              .append("SELECT ")
                              .append("project_id,person_id,access_code ")
                              .append("FROM ")
                              .append("accesscode_temp")
                              .toString();
      st.executeUpdate(sql);

      sql = "Drop table accesscode_temp";
      st.executeUpdate(sql);

      sql = "CREATE INDEX access_idx ON accesscode (project_id, person_id, access_role)";
      st.executeUpdate(sql);
      System.out.println("\nRe-created accesscode table and added index access_idx .....\n");
      con.commit();
      // The new-table.accesscode entry is written into the shared schema Properties only after the
      // commit, so a failed rebuild leaves schema unchanged.
      schema.setProperty("new-table.accesscode", "accesscode");
      return true;
    } catch (SQLException sqle) {
      cleanUp(sqle, con);
      log.error("Failed Patch 51\n"+sql, sqle);
    } finally {
      close(st);
      checkin(con);
    }
    return patched;
  }
}
