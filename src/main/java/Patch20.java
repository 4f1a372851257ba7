/*
 * Moves five per-project lists out of columns of the project table into a new fieldset table that
 * holds one row per item. It also copies the same columns of each <project>_issue table into new
 * columns field_0..field_5 and then drops the old columns from both tables. doPatch keeps a strict
 * order: create the table, read every project's lists into a map, insert them, extend and fill the
 * issue tables, and only then drop the old columns, so every drop happens after the data has been
 * read and copied. Each step uses its own connection and commit; most failures are rolled back and
 * logged, letting later steps still run.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLProc;
import com.websina.persistence.SQLStringParser;
import com.websina.util.StringUtil;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Patch20 extends Patch {
  /**
   * Name of the fifth legacy column, read from "column.project.project_area2" at construction. It
   * is spliced into the SELECT, UPDATE and DROP statements, so it must be set.
   */
  private String OTHERS;

  /**
   * Constructor
   */
  public Patch20(Properties schema, Log log) {
    super(schema, log);
    OTHERS = schema.getProperty("column.project.project_area2");
  }

  /**
   * Do Patch
   */
  public boolean doPatch() throws DBException {
    // Skipped when the schema already lists table "fieldset"; the lists are still read and
    // inserted in that case.
    createTable();

    Map map = getProjectMap();

    for (Iterator itor = map.keySet().iterator(); itor.hasNext(); ) {
      String project = (String) itor.next();
      List[] lfs = (List[]) map.get(project);
      populateTable(project, lfs);
    }

    // Every issue table is extended and filled only after all projects have been inserted into
    // fieldset.
    for (Iterator itor = map.keySet().iterator(); itor.hasNext(); ) {
      String project = (String) itor.next();
      alterIssueTable(project);
    }

    // The project table's columns are dropped only after getProjectMap has read them and every
    // issue table has copied its own values.
    dropProjectTableColumns();

    for (Iterator itor = map.keySet().iterator(); itor.hasNext(); ) {
      String project = (String) itor.next();
      dropIssueTableColumns(project);
    }

    // Returns true whenever no DBException escapes; failures caught inside the steps are only
    // logged.
    return true;
  }

  /**
   * A failure is rolled back through cleanUp and logged, and doPatch goes on to the next step.
   */
  private void createTable() throws DBException {
    String fieldset = schema.getProperty("table.fieldset");

    if (fieldset != null) {  // Patch 20 has been done already
      return;
    }

    ConnectionPool wPool = ConnectionPool.getPool("bugzero");
    Connection wCon = null;
    Statement wStmt = null;

    StringBuffer buff = new StringBuffer();
    buff.append("CREATE TABLE fieldset (\n");
    buff.append("  project_id VARCHAR(50) NOT NULL,\n");
    buff.append("  field_name INT NOT NULL,\n");
    buff.append("  item VARCHAR(255) NOT NULL,\n");
    buff.append("  item_order INT NOT NULL,\n");
    buff.append("  CONSTRAINT fieldset_pk PRIMARY KEY (project_id, field_name, item)");
    buff.append(')');
    String sql = SQLStringParser.make(buff.toString()).getRawString();

    try {
      wCon = wPool.checkout();
      wStmt = wCon.createStatement();
      wStmt.executeUpdate(sql);
      wCon.commit();
      System.out.println("\nCreate new table fieldset successfully .....\n");
    } catch (SQLException e) {
      cleanUp(e, wCon);
      log.error("Failed Patch 20\n" + sql, e);
    } finally {
      close(wStmt);
      checkin(wCon);
    }
  }

  /**
   * Inserts one row per list item. field_name is the slot index i (0..4) and item_order is the
   * position within the list, starting at 0. For example, lfs[2] = ["Win","Linux"] gives rows
   * (Win,0,2,project) and (Linux,1,2,project). Null slots are skipped, and all rows for one
   * project are committed together.
   */
  private void populateTable(String project, List[] lfs) throws DBException {
    ConnectionPool wPool = ConnectionPool.getPool("bugzero");
    Connection wCon = null;
    Statement wStmt = null;
    String sql = null;

    StringBuffer buff = new StringBuffer();
    // Parameter positions follow this column order: 1 item, 2 item_order, 3 field_name, 4
    // project_id.
    buff.append("INSERT INTO fieldset (item,item_order,field_name,project_id)");
    buff.append("VALUES (?,?,?,?)");

    String insert = buff.toString();

    try {
      wCon = wPool.checkout();
      wStmt = wCon.createStatement();

      SQLProc proc = SQLStringParser.make(insert);
      // The project is bound once, field_name once per slot, and item and order once per item. The
      // SQL text is then taken from proc and run through a plain Statement.
      proc.setString(4, project);

      // The bound of 5 matches the five slots filled by getProjectMap.
      for (int i = 0; i < 5; i++) {
        List lf = lfs[i];

        if (lf != null) {
          proc.setInt(3, i);
          int j = 0;

          for (Iterator itor = lf.iterator(); itor.hasNext(); j++) {
            proc.setString(1, (String) itor.next());
            proc.setInt(2, j);
            sql = proc.getSqlString();
            wStmt.executeUpdate(sql);
            log.debug(sql);
          }
        }
      }

      wCon.commit();

      System.out.println("\nNew table fieldset was populated successfully .....\n");
    } catch (SQLException e) {
      cleanUp(e, wCon);
      // sql holds the last statement built, or null when the failure came before the first insert.
      rollback(e, wCon, sql, "Populate table fieldset failed ...........");
    } finally {
      close(wStmt);
      checkin(wCon);
    }
  }

  /**
   * Maps each trimmed project_id to five lists in a fixed slot order: project_version,
   * project_version2, environment, environment2, then OTHERS. That slot index becomes field_name
   * in fieldset and the N in field_N of the issue tables. A repeated id replaces the earlier
   * entry, and HashMap gives no fixed order for the projects. A query failure is rethrown as
   * DBException, which stops doPatch before any data is inserted.
   */
  private Map getProjectMap() throws DBException {
    ConnectionPool wPool = ConnectionPool.getPool("bugzero");
    Connection wCon = null;
    Statement wStmt = null;
    Map map = new HashMap();

    StringBuffer buff = new StringBuffer();
    buff.append("select project_id,");
    buff.append("project_version, project_version2,");
    buff.append("environment, environment2,");
    // No comma is needed before " from" because OTHERS is the last column selected; it is read
    // back as column 6.
    buff.append(OTHERS);
    buff.append(" from project");
    String sql = buff.toString();

    try {
      wCon = wPool.checkout();
      wStmt = wCon.createStatement();

      ResultSet rset = wStmt.executeQuery(sql);

      while (rset.next()) {
        List[] lfs = new List[5];

        String project = rset.getString(1).trim();
        lfs[0] = StringUtil.makeList(rset.getString(2));
        lfs[1] = StringUtil.makeList(rset.getString(3));
        lfs[2] = StringUtil.makeList(rset.getString(4));
        lfs[3] = StringUtil.makeList(rset.getString(5));
        lfs[4] = StringUtil.makeList(rset.getString(6));
        map.put(project, lfs);
      }

      rset.close();
    } catch (SQLException e) {
      log.error("Failed Patch 20\n" + sql, e);
      throw new DBException(e);
    } finally {
      close(wStmt);
      checkin(wCon);
    }

    return map;
  }

  /**
   * Adds field_0..field_5 to <project>_issue and copies the four named legacy columns and OTHERS
   * into field_0..field_4, matching the slot numbers used in fieldset. field_5 is added but left
   * unset. All changes are committed together at the end, and on failure they are rolled back with
   * a message.
   */
  private void alterIssueTable(String project) throws DBException {
    ConnectionPool wPool = ConnectionPool.getPool("bugzero");
    Connection wCon = null;
    Statement wStmt = null;

    try {
      wCon = wPool.checkout();
      wStmt = wCon.createStatement();

      String table = project + "_issue";
      String sql = SQLStringParser.make("ALTER TABLE "  + table
           + " ADD field_0 VARCHAR(255)").getRawString();
      wStmt.executeUpdate(sql);
      sql = SQLStringParser.make("ALTER TABLE " + table + " ADD field_1 VARCHAR(255)").getRawString();
      wStmt.executeUpdate(sql);
      sql = SQLStringParser.make("ALTER TABLE " + table + " ADD field_2 VARCHAR(255)").getRawString();
      wStmt.executeUpdate(sql);
      sql = SQLStringParser.make("ALTER TABLE " + table + " ADD field_3 VARCHAR(255)").getRawString();
      wStmt.executeUpdate(sql);
      sql = SQLStringParser.make("ALTER TABLE " + table + " ADD field_4 VARCHAR(255)").getRawString();
      wStmt.executeUpdate(sql);
      sql = SQLStringParser.make("ALTER TABLE " + table + " ADD field_5 VARCHAR(255)").getRawString();
      wStmt.executeUpdate(sql);

      StringBuffer buff = new StringBuffer();
      buff.append("UPDATE ").append(table).append(" SET ");
      buff.append("field_0 = project_version, ");
      buff.append("field_1 = project_version2, ");
      buff.append("field_2 = environment, ");
      buff.append("field_3 = environment2, ");
      buff.append("field_4 = ").append(OTHERS);
      sql = buff.toString();
      wStmt.executeUpdate(sql);
      wCon.commit();

      System.out.println("\nAdd new columns to issue tables successfully .....\n");
    } catch (SQLException e) {
      cleanUp(e, wCon);
      rollback(e, wCon, "Add columns to the issue table failed ...........");
    } finally {
      close(wStmt);
      checkin(wCon);
    }
  }

  /**
   * Drops the five legacy project columns, committing only after all of them. A failure is rolled
   * back and only warned about, so doPatch still goes on to the issue tables.
   */
  private void dropProjectTableColumns() throws DBException {
    ConnectionPool wPool = ConnectionPool.getPool("bugzero");
    Connection wCon = null;
    Statement wStmt = null;

    try {
      wCon = wPool.checkout();
      wStmt = wCon.createStatement();

      String sql = "ALTER TABLE project DROP COLUMN project_version";
      wStmt.executeUpdate(sql);
      sql = "ALTER TABLE project DROP COLUMN project_version2";
      wStmt.executeUpdate(sql);
      sql = "ALTER TABLE project DROP COLUMN environment";
      wStmt.executeUpdate(sql);
      sql = "ALTER TABLE project DROP COLUMN environment2";
      wStmt.executeUpdate(sql);
      sql = "ALTER TABLE project DROP COLUMN " + OTHERS;
      wStmt.executeUpdate(sql);
      wCon.commit();

      System.out.println("\nObsolete columns were successfully dropped from table project .....\n");
    } catch (SQLException e) {
      cleanUp(e, wCon);
      log.warn(
           "Drop project table columns failed ...... If you are using DB2 or PostgreSql,\n" +
           "no need to worry, you cannot drop columns.");
    } finally {
      close(wStmt);
      checkin(wCon);
    }
  }

  /**
   * Drops the same five legacy columns from one project's issue table. As with the project table,
   * a failure is rolled back and only warned about.
   */
  private void dropIssueTableColumns(String project) throws DBException {
    ConnectionPool wPool = ConnectionPool.getPool("bugzero");
    Connection wCon = null;
    Statement wStmt = null;

    try {
      wCon = wPool.checkout();
      wStmt = wCon.createStatement();

      String table = project + "_issue";
      String sql = "ALTER TABLE " + table + " DROP COLUMN project_version";
      wStmt.executeUpdate(sql);
      sql = "ALTER TABLE " + table + " DROP COLUMN project_version2";
      wStmt.executeUpdate(sql);
      sql = "ALTER TABLE " + table + " DROP COLUMN environment";
      wStmt.executeUpdate(sql);
      sql = "ALTER TABLE " + table + " DROP COLUMN environment2";
      wStmt.executeUpdate(sql);
      sql = "ALTER TABLE " + table + " DROP COLUMN " + OTHERS;
      wStmt.executeUpdate(sql);
      wCon.commit();

      System.out.println("\nObsolete columns were successfully dropped from issue tables .....\n");
    } catch (SQLException e) {
      cleanUp(e, wCon);
      log.warn(
           "Drop issue table columns failed ....... If you are using DB2 or PostgreSql,\n" +
           "no need to worry, you cannot drop columns.");
    } finally {
      close(wStmt);
      checkin(wCon);
    }
  }
}
