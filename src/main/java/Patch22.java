/*
 * Renumbers the per-project fields one slot up. fieldset rows with field_name 0..5 become 1..6,
 * and each <project>_issue table gets field_6, with values shifted from field_N to field_N+1
 * before field_0 is dropped. It also creates a fieldname table of labels, adds project_name and
 * project_status to the project table, and rebuilds two indexes on each <project>_trail table.
 * doPatch returns whether the fieldset renumbering ran and committed; the issue tables are shifted
 * only in that case, which keeps both numbering schemes aligned and stops a second run from
 * shifting them twice.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLStringParser;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class Patch22 extends Patch {
  /**
   * Constructor
   */
  public Patch22(Properties schema, Log log) {
    super(schema, log);
  }

  /**
   * Do Patch
   */
  public boolean doPatch() throws DBException {
    // Skipped when the schema already lists table "fieldname".
    createTable();

    // Project ids are read up front; if the read fails, the list is empty and all per-project
    // loops do nothing.
    String[] projectName = (String[]) getProjectList().toArray(new String[0]);
    alterProjectTable1();
    alterProjectTable2();

    boolean success = alterFieldsetTable();

    // Trail indexes are rebuilt for every project whether or not the renumbering succeeded.
    for (int i = 0; i < projectName.length; i++) {
      alterTrailTable(projectName[i]);
    }

    if (success) {
      for (int i = 0; i < projectName.length; i++) {
        alterIssueTable(projectName[i]);
      }

      // field_0 is dropped only after every issue table has copied it into field_1.
      for (int i = 0; i < projectName.length; i++) {
        dropIssueTableColumn(projectName[i]);
      }
    }

    return success;
  }

  private void createTable() throws DBException {
    if (schema.getProperty("table.fieldname") != null) {  // Patch 22 has been done already
      return;
    }

    ConnectionPool wPool = ConnectionPool.getPool("bugzero");
    Connection wCon = null;
    Statement wStmt = null;

    StringBuffer buff = new StringBuffer();
    buff.append("CREATE TABLE fieldname (\n");
    buff.append("  project_id VARCHAR(50) NOT NULL,\n");
    buff.append("  field_name INT NOT NULL,\n");
    buff.append("  field_label VARCHAR(255) NOT NULL,\n");
    buff.append("  CONSTRAINT fieldname_pk PRIMARY KEY (project_id, field_name)");
    buff.append(')');
    String sql = SQLStringParser.make(buff.toString()).getRawString();

    try {
      wCon = wPool.checkout();
      wStmt = wCon.createStatement();
      wStmt.executeUpdate(sql);
      wCon.commit();
      System.out.println("\nCreat new table fieldname successfully .....\n");
    } catch (SQLException e) {
      cleanUp(e, wCon);
      log.error("Failed Patch 22\n" + sql, e);
    } finally {
      close(wStmt);
      checkin(wCon);
    }
  }

  /**
   * Skipped when the schema already has column project_name. A failure is only logged as a warning
   * and no rollback is issued here.
   */
  private void alterProjectTable1() throws DBException {
    String column = schema.getProperty("column.project.project_name");

    if (column != null) {
      return;
    }

    ConnectionPool wPool = ConnectionPool.getPool("bugzero");
    Connection wCon = null;
    Statement wStmt = null;

    try {
      wCon = wPool.checkout();
      wStmt = wCon.createStatement();
      wStmt.executeUpdate(SQLStringParser.make("alter table project add project_name VARCHAR(255)").getRawString());
      wCon.commit();

      // Success
      System.out.println("\nAdd column project_name to the project table successfully .....\n");
    } catch (SQLException e) {
      log.warn("Adding column project_name to the project table failed ...........");
    } finally {
      close(wStmt);
      checkin(wCon);
    }
  }

  /**
   * Skipped when the schema already has column project_status. Unlike alterProjectTable1, a
   * failure here goes through cleanUp and then a rollback carrying a message.
   */
  private void alterProjectTable2() throws DBException {
    String column = schema.getProperty("column.project.project_status");

    if (column != null) {
      return;
    }

    ConnectionPool wPool = ConnectionPool.getPool("bugzero");
    Connection wCon = null;
    Statement wStmt = null;

    try {
      wCon = wPool.checkout();
      wStmt = wCon.createStatement();

      wStmt.executeUpdate(SQLStringParser.make("alter table project add project_status CHAR(1)").getRawString());
      wCon.commit();

      // Success
      System.out.println("\nAdd column project_status to the project table successfully .....\n");
    } catch (SQLException e) {
      cleanUp(e, wCon);
      rollback(e, wCon, "Adding column project_status to the project table failed ...........");
    } finally {
      close(wStmt);
      checkin(wCon);
    }
  }

  /**
   * Any row with field_name 6 means the shift was already done, so the method returns false
   * without changes. The updates run from the highest number down so that each value moves into a
   * slot already emptied. Running 0→1 first would leave old 0s and 1s both at 1, and the next step
   * would merge them all into 2.
   */
  private boolean alterFieldsetTable() throws DBException {
    ConnectionPool wPool = ConnectionPool.getPool("bugzero");
    Connection wCon = null;
    Statement wStmt = null;
    boolean success = false;
    String sql = "select * from fieldset where field_name=6";

    try {
      wCon = wPool.checkout();
      wStmt = wCon.createStatement();
      ResultSet rset = wStmt.executeQuery(sql);

      if (rset.next()) {
        rset.close();
        wStmt.close();
        return success;  // Patch 22 done already;
      }

      sql = "UPDATE fieldset SET field_name=6 where field_name=5";
      wStmt.executeUpdate(sql);
      sql = "UPDATE fieldset SET field_name=5 where field_name=4";
      wStmt.executeUpdate(sql);
      sql = "UPDATE fieldset SET field_name=4 where field_name=3";
      wStmt.executeUpdate(sql);
      sql = "UPDATE fieldset SET field_name=3 where field_name=2";
      wStmt.executeUpdate(sql);
      sql = "UPDATE fieldset SET field_name=2 where field_name=1";
      wStmt.executeUpdate(sql);
      sql = "UPDATE fieldset SET field_name=1 where field_name=0";
      wStmt.executeUpdate(sql);

      // Successful
      wCon.commit();
      // success becomes true only after the commit, so a rollback or an early return leaves it
      // false.
      success = true;
      System.out.println("\nUpdate fieldset table successfully .....\n");
    } catch (SQLException e) {
      cleanUp(e, wCon);
      rollback(e, wCon, "Update fieldset table failed ...........");
    } finally {
      close(wStmt);
      checkin(wCon);
    }

    return success;
  }

  /**
   * Adds field_6, then shifts all six values up one column in a single UPDATE. The assignments are
   * listed from field_6 down to field_1, so the result is the same whether the database evaluates
   * them from the row's old values or, as MySQL does, left to right using values already assigned.
   * field_0 keeps its value until dropIssueTableColumn removes it.
   */
  private void alterIssueTable(String project) throws DBException {
    ConnectionPool wPool = ConnectionPool.getPool("bugzero");
    Connection wCon = null;
    Statement wStmt = null;

    try {
      wCon = wPool.checkout();
      wStmt = wCon.createStatement();

      String issueTable = project + "_issue";
      String sql = "ALTER TABLE " + issueTable + " ADD field_6 VARCHAR(255)";
      wStmt.executeUpdate(SQLStringParser.make(sql).getRawString());

      StringBuffer buff = new StringBuffer();
      buff.append("UPDATE ").append(issueTable).append(" SET ");
      buff.append("field_6 = field_5, ");
      buff.append("field_5 = field_4, ");
      buff.append("field_4 = field_3, ");
      buff.append("field_3 = field_2, ");
      buff.append("field_2 = field_1, ");
      buff.append("field_1 = field_0");
      sql = buff.toString();
      wStmt.executeUpdate(sql);

      // successful
      wCon.commit();
      System.out.println("\nAdd new column field_6 and update to issue tables successfully .....\n");
    } catch (SQLException e) {
      cleanUp(e, wCon);
      rollback(e, wCon, "Adding column field_6 and update issues table failed ...........");
    } finally {
      close(wStmt);
      checkin(wCon);
    }
  }

  /**
   * Drops the index named project + "1" on <project>_trail, recreates it on issue_id, and adds
   * project + "7" on ts. For project "bug", MySQL and Access get "DROP INDEX bug1 ON bug_trail",
   * Microsoft and Sybase get "DROP INDEX bug_trail.bug1", and others get "DROP INDEX bug1". A
   * failure skips the statements after it and is warned about, naming the failing SQL.
   */
  private void alterTrailTable(String project) throws DBException {
    String database = schema.getProperty("database");
    ConnectionPool wPool = ConnectionPool.getPool("bugzero");
    Connection wCon = null;
    Statement wStmt = null;
    // These are declared outside the try so the catch block can name them; both are null if
    // checkout fails before they are set.
    String trailTable = null, sql = null;

    try {
      wCon = wPool.checkout();
      wStmt = wCon.createStatement();

      trailTable = project + "_trail";

      String part1 = "DROP INDEX ";
      String part2 = project + "1";
      sql = ((database.indexOf("mysql") != -1) || (database.indexOf("access") != -1))
             ? part1 + part2 + " ON " + trailTable
             : ((database.indexOf("microsoft") != -1) || (database.indexOf("sybase") != -1)
             ? part1 + trailTable + "." + part2 : part1 + part2);
      wStmt.executeUpdate(sql);

      sql = "CREATE INDEX " + part2 + " ON " + trailTable + " (issue_id)";
      wStmt.executeUpdate(sql);

      sql = "CREATE INDEX " + project + "7 ON " + trailTable + " (ts)";
      wStmt.executeUpdate(sql);
      wCon.commit();

      System.out.println("\nModify indexes on the trail tables successfully .....\n");
    } catch (SQLException e) {
      cleanUp(e, wCon);

      String msg = "Modifying index on the " + trailTable + " table failed:\n   " + sql;
      log.warn(msg + "\n" + e.getMessage());
    } finally {
      close(wStmt);
      checkin(wCon);
    }
  }

  /**
   * Drops the now-duplicated field_0 column; a failure is rolled back and only warned about.
   */
  private void dropIssueTableColumn(String project) throws DBException {
    ConnectionPool wPool = ConnectionPool.getPool("bugzero");
    Connection wCon = null;
    Statement wStmt = null;

    try {
      wCon = wPool.checkout();
      wStmt = wCon.createStatement();

      String table = project + "_issue";
      String sql = "ALTER TABLE " + table + " DROP COLUMN field_0";
      wStmt.executeUpdate(sql);
      wCon.commit();

      System.out.println("\nObsolete column field_0 was successfully dropped from issue table .....\n");
    } catch (SQLException e) {
      cleanUp(e, wCon);
      log.warn(
           "Drop issue table column field_0 failed ... If you are using DB2 or PostgreSql,\n" +
           "no need to worry, you cannot drop columns.");
    } finally {
      close(wStmt);
      checkin(wCon);
    }
  }
}
