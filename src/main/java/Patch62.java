/*
 * Continues the schema upgrade. doPatch fills the reminder table's new repeatable columns and
 * moves assignee data between fieldset and the assignment table. It adds the p2 columns to
 * fieldset, then creates and indexes the rmdts table for each project. Each step checks out its
 * own pooled connection, commits, and on failure calls cleanUp, logs and returns false. Schema
 * Properties keys decide which branches run.
 */
import com.websina.bean.Reminder;
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLProc;
import com.websina.persistence.SQLStringParser;
import com.websina.persistence.TableManager;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

public class Patch62 extends Patch {

    public Patch62(Properties schema, Log log) {
        super(schema, log);
    }

    /**
     * succeeded starts as the reminder step's result and is cleared by any failed rmdts creation.
     * result starts as alterTable's result and is set by any successful rmdts creation. For
     * example, if alterTable changes nothing and one of two projects fails, result becomes true
     * but succeeded is false, so the patch reports false.
     */
    public boolean doPatch() throws DBException {
        boolean succeeded = alterTableReminder();
        boolean result = alterTable();
        String[] project = (String[]) getProjectList().toArray(new String[0]);
        for (int i=0; i<project.length; i++)
            if (newRmdtsTable(project[i]))
                result = true;
            else
                succeeded = false;

        return result && succeeded;
    }

    /**
     * Adds repeatable and repeatable_flag unless the schema shows the table is new or already has
     * repeatable. Then, for every reminder, it rewrites cdt and moves the values held in sdt into
     * the new columns. It returns true whenever no exception occurs, even if nothing changed.
     */
    private boolean alterTableReminder() throws DBException
    {
        ConnectionPool connPool = ConnectionPool.getPool("bugzero");
        Connection connection = null;
        Statement stmt = null;

        try
        {
            connection = connPool.checkout();
            stmt = connection.createStatement();

            boolean affected = false;
            // check if table reminder is already patched
            if (!(this.schema.containsKey("new-table.reminder") || this.schema.containsKey("column.reminder.repeatable")))
            {
                stmt.executeUpdate("alter table reminder add repeatable INT");
                stmt.executeUpdate("alter table reminder add repeatable_flag INT");
                affected = true;
            }

            // All rows are read and the result set is closed before any update runs on the same
            // statement.
            ResultSet rs = stmt.executeQuery("SELECT project_id,name,sdt,cdt from reminder");
            ArrayList rmds = new ArrayList();
            while (rs.next()) {
                Reminder reminder = new Reminder(rs.getString(1), rs.getString(2));
                reminder.setSdt(rs.getString(3));
                reminder.setCdt(rs.getString(4));
                rmds.add(reminder);
            }
            rs.close();

            Iterator iter = rmds.iterator();
            while (iter.hasNext()) {
                Reminder reminder = (Reminder) iter.next();
                // The WHERE clause touches only rows whose repeatable is null or 0, so running the
                // patch again leaves rows already converted alone.
                SQLProc proc = SQLStringParser.make("update reminder set cdt=?, repeatable=?, repeatable_flag=? where project_id=? AND name=? AND (repeatable is null or repeatable=0)");
                // Rebuilds cdt from its current value with the other two arguments set to 0.
                reminder.setCdtValue(reminder.getCdtValue(), 0, 0);
                proc.setString(1, reminder.getCdt());
                // repeatable takes the sdt value and repeatable_flag takes the sdt holiday flag.
                proc.setInt(2, reminder.getSdtValue());
                proc.setInt(3, reminder.getSdtHolidayFlag());
                proc.setString(4, reminder.getProjectId());
                proc.setString(5, reminder.getName());
                String sql = proc.getSqlString();
                stmt.executeUpdate(sql);
                affected = true;
            }

            connection.commit();
            if (affected) System.out.println("Reminder table: new column added and popolated.....\n");
            return true;
        }
        catch(Exception ex)
        {
            cleanUp(ex, connection);
            Log.error("Failed Patch 62, reminder table", ex);
            return false;
        }
        finally
        {
            close(stmt);
            checkin(connection);
        }
    }

    /**
     * Two exclusive branches handle assignee data. If the schema still lists assignment with
     * assignable, fieldset field 0 is rebuilt from it and assignment is recreated in the new
     * layout. Otherwise, if assignment is missing but fieldset has assignee, assignment is created
     * from fieldset rows that have an assignee. Then p2_field and p2_item are added unless either
     * is listed. Returns true only if one of these changes was committed.
     */
    private boolean alterTable() throws DBException
    {
        boolean justRestored = (this.schema.containsKey("table.assignment") && this.schema.containsKey("column.assignment.assignable"));
        ConnectionPool connPool = ConnectionPool.getPool("bugzero");
        Connection connection = null;
        Statement stmt = null;
        String sql = null;

        try
        {
            connection = connPool.checkout();
            stmt = connection.createStatement();

            boolean affected = false;
            // 1. fieldset table
            if (justRestored)
            {
                // copy the assignable values into fieldset table
                sql = "DELETE from fieldset where field_name = 0";
                stmt.executeUpdate(sql);
                sql = new StringBuffer("INSERT INTO ").append("fieldset (")
                        .append("project_id, field_name, item, item_order) ")
                        .append("SELECT ").append("project_id, 0, assignable, sort_order ")
                        .append("FROM assignment").toString();
                // Field 0 entries in fieldset are replaced by one item per assignment row, with
                // sort_order as item_order.
                stmt.executeUpdate(sql);
                // rebuild assignment table with the new layout
                sql = new StringBuffer("CREATE TABLE assignment_temp (")
                        .append("project_id VARCHAR(50) NOT NULL,")
                        .append("assignable VARCHAR(200) NOT NULL,")
                        .append("person_id INT)").toString();
                sql = SQLStringParser.make(sql).getRawString();
                stmt.executeUpdate(sql);
                sql = new StringBuffer("INSERT INTO ").append("assignment_temp (project_id, assignable, person_id) ")
                        .append("SELECT ").append("project_id, assignable, person_id ")
                        .append("FROM ").append("assignment").toString();
                stmt.executeUpdate(sql);

                sql = "Drop table assignment";
                stmt.executeUpdate(sql);
                stmt.close();
                new TableManager().executeByQueryName(connection, "create_table_assignment");
                stmt = connection.createStatement();
                // The join with person drops rows whose person_id matches no person and stores the
                // username as assignee.
                sql = new StringBuffer("INSERT INTO ").append("assignment (project_id, field, item, assignee) ")
                        .append("SELECT ").append("project_id, 0, assignable, username ")
                        .append("FROM ").append("assignment_temp a, person p where p.person_id=a.person_id").toString();
                stmt.executeUpdate(sql);
                sql = "Drop table assignment_temp";
                stmt.executeUpdate(sql);

                connection.commit();
                affected = true;
                System.out.println("Reminder table is updated from pre v6.1.....");
            }
            else {
                if (!this.schema.containsKey("table.assignment") && this.schema.containsKey("column.fieldset.assignee")) {
                    new TableManager().executeByQueryName(connection, "create_table_assignment");
                    sql = new StringBuffer("INSERT INTO ").append("assignment (")
                            .append("project_id, field, item, assignee) ")
                            .append("SELECT ").append("project_id, field_name, item, assignee ")
                            .append("FROM fieldset where assignee is not null").toString();
                    stmt.executeUpdate(sql);
                    connection.commit();
                    affected = true;
                    System.out.println("Reminder table is restored from v6.1 and assignee populated from fieldset.....");
                }
            }

            if (!(this.schema.containsKey("column.fieldset.p2_field") ||
                  this.schema.containsKey("column.fieldset.p2_item")))
            {
                sql = "alter table fieldset add p2_field INT";
                stmt.executeUpdate(sql);
                sql = SQLStringParser.make("alter table fieldset add p2_item VARCHAR(200)").getRawString();
                stmt.executeUpdate(sql);

                connection.commit();
                affected = true;
                System.out.println("\nFieldset table altered: p2_field and p2_item .....");
            }

            return affected;
        }
        catch(SQLException ex)
        {
            cleanUp(ex, connection);
            Log.error("Failed Patch 62, reminder and fieldset table, sql=\n" + sql, ex);
            return false;
        }
        finally
        {
            close(stmt);
            checkin(connection);
        }
    }

    /**
     * Creates the rmdts table and its index for one project through named TableManager queries,
     * then commits. The schema key is set after the first success and stays set whatever later
     * projects do.
     */
    private boolean newRmdtsTable(String project) throws DBException
    {
        ConnectionPool connPool = ConnectionPool.getPool("bugzero");
        Connection connection = null;

        try {
            connection = connPool.checkout();
            TableManager tableMgr = new TableManager();
            tableMgr.executeByQueryName(connection, "create_table_rmdts", project);
            tableMgr.executeByQueryName(connection, "create_index_rmdts", project);
            connection.commit();
            System.out.println("New table rmdts created and index added for " + project);
            this.schema.setProperty("new-table.rmdts", "rmdts");
            return true;
        } catch (SQLException ex) {
            cleanUp(ex, connection);
	        Log.error("Failed to create new table rmdts for " + project);
            return false;
        } finally {
            checkin(connection);
        }
    }

}
