/*
 * Upgrades the database schema in three stages driven by doPatch. First it rebuilds the reminder
 * table, then it adds the params column to fieldname. Then, for each project, it copies the entry
 * table through a temporary table so that assignable becomes field_0, and rewrites the saved
 * queries and filters to match. Each stage checks out its own pooled connection, commits
 * explicitly, and on failure calls cleanUp and returns false instead of throwing. The shared
 * schema Properties object records which tables and columns exist; stages read it to skip work
 * already done and set keys after changing the database.
 */
import com.websina.bean.Reminder;
import com.websina.bean.ReminderEmailTemplate;
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLProc;
import com.websina.persistence.SQLStringParser;
import com.websina.persistence.TableManager;
import com.websina.util.StringUtil;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public class Patch61 extends Patch
{

    public Patch61(Properties schema, Log log)
    {
        super(schema, log);
    }

    /**
     * The per-project work runs only when alterTable returned true. A failing project sets result
     * to false but does not stop the loops over the remaining projects.
     */
    public boolean doPatch() throws DBException
    {
        alterTableReminder();
        boolean result = alterTable();
        if (result)
        {
            // Runs only after alterTable has committed the copy of object_id into params, so
            // dropping object_id loses no data. Failures here are only logged and do not change
            // result.
            alterTableDropColumn();
            String[] project = (String[]) getProjectList().toArray(new String[0]);
            for (int i=0; i<project.length; i++)
                if (!alterEntryTable(project[i]))
                    result = false;
            // Queries are rewritten in a second pass over all projects, so it also runs for
            // projects whose entry table rebuild failed.
            for (int i=0; i<project.length; i++)
                if (!updateQueryTable(project[i]))
                    result = false;
        }

        return result;
    }

    /**
     * Reads every reminder row into a Reminder bean, drops the table, re-creates it from the named
     * create_table_reminder query, and saves each bean back. The schema check skips the rebuild
     * when the table is already new or already has both sdt and cdt columns.
     */
    private boolean alterTableReminder() throws DBException
    {
        // check if table reminder is already patched
        if (this.schema.containsKey("new-table.reminder") ||
            (this.schema.containsKey("column.reminder.sdt") &&
             this.schema.containsKey("column.reminder.cdt")))
            return false;

        ConnectionPool connPool = ConnectionPool.getPool("bugzero");
        Connection connection = null;
        Statement stmt = null;
        // Holds the rows read before the drop so that they can be written back once the table
        // exists again.
        ArrayList deletedReminders = new ArrayList();
        try
        {
            connection = connPool.checkout();
            stmt = connection.createStatement();

            ResultSet rs = stmt.executeQuery("SELECT project_id,name,remind_age," +
                "date_field,holiday_flag,email,email_subject,email_body,author," +
                "responsible,assignable,state,category,severity,priority from reminder");
            while (rs.next()) {
                int column = 0;
                // Java evaluates arguments left to right, so the ++column reads follow the SELECT
                // order. project_id is column 1 and name is column 2, continuing to remind_age at
                // 3 and priority at 15.
                Reminder reminder = new Reminder(rs.getString(++column), rs.getString(++column));
                // The old remind_age becomes the third value of the sdt setting, with the first
                // two values set to 0.
                reminder.setSdtValue(0, 0, rs.getInt(++column));
                reminder.setSdtName(rs.getString(++column));
                if (reminder.getSdtName() == null) {
                    reminder.setSdtName("last_modified");
                }
                reminder.setSdtHolidayFlag(rs.getInt(++column));
                // The email column is turned into the action list by StringUtil.makeList with the
                // delimiter string ";, ".
                reminder.setActions(StringUtil.makeList(rs.getString(++column), ";, "));
                try {
                    reminder.setEmailTemplate(new ReminderEmailTemplate(null,
                        rs.getString(++column), rs.getString(++column)));
                } catch (SQLException ex) {
                    // the email template columns may be unavailable, ignore
                    // this error
                }
                reminder.setAuthor(rs.getString(++column));
                reminder.setResponsible(rs.getString(++column));
                // The old assignable column becomes the condition on field_0; its '|'-separated
                // text becomes the array of values.
                reminder.setCdmName("field_0");
                reminder.setCdmValue(StringUtil.makeArray(rs.getString(++column), '|'));
                reminder.setState(rs.getString(++column));
                reminder.setCategory(rs.getString(++column));
                reminder.setSeverity(rs.getString(++column));
                reminder.setPriority(rs.getString(++column));
                // saved again after the table is re-created
                deletedReminders.add(reminder);
            }
            rs.close();

            // delete the reminder table
            String sql = "Drop table reminder";
            // The drop comes only after the result set has been fully read and closed, because its
            // rows are needed for re-saving.
            stmt.executeUpdate(sql);
            System.out.println("\nReminder table dropped.....");

            new TableManager().executeByQueryName(connection, "create_table_reminder");
            System.out.println("Reminder table re-created with new column repeatable ....");

            // Commits the drop and re-create before the beans are written back through
            // Reminder.save rather than through this statement.
            connection.commit();
            // Records the new column in the schema; Patch62 checks this key to skip adding the
            // repeatable columns.
            this.schema.setProperty("column.reminder.repeatable", "repeatable");

            Iterator iter = deletedReminders.iterator();
            while (iter.hasNext()) {
                Reminder reminder = (Reminder) iter.next();
                try {
                    reminder.save();
                    System.out.println("Reminder saved: " + reminder.getName());
                } catch (DBException ex) {
                    // save() has logged it, go on with the others
                }
            }
            return false;
        }
        catch(Exception ex)
        {
            // Any exception, not only SQLException, ends the stage here and is logged.
            cleanUp(ex, connection);
            Log.error("Failed Patch 61, reminder table", ex);
            return false;
        }
        finally
        {
            close(stmt);
            checkin(connection);
        }
    }

    /**
     * Adds params to fieldname and copies object_id into it unless the schema already lists
     * params. It returns true only when that change is committed. It returns false both when the
     * column already exists and on SQL failure, so in either case doPatch skips the later stages.
     */
    private boolean alterTable() throws DBException
    {
        boolean containsParamColumn =
            this.schema.containsKey("column.fieldname.params");
        boolean shouldPopulateAssignee = false;
        if (containsParamColumn && !shouldPopulateAssignee)
        {
            // this patch was applied
            return false;
        }
        ConnectionPool connPool = ConnectionPool.getPool("bugzero");
        Connection connection = null;
        Statement stmt = null;
        String sql = null;

        try
        {
            connection = connPool.checkout();
            stmt = connection.createStatement();

            if (!containsParamColumn) {
                sql = SQLStringParser.make("alter table fieldname add params VARCHAR(255)").getRawString();
                stmt.executeUpdate(sql);

                // Copies each row's object_id into the new column before alterTableDropColumn
                // removes object_id.
                sql = "update fieldname set params=object_id";
                stmt.executeUpdate(sql);
            }
            if (shouldPopulateAssignee) {
                sql = SQLStringParser.make("alter table fieldset add assignee VARCHAR(50)").getRawString();
                stmt.executeUpdate(sql);
                sql = "DELETE from fieldset where field_name = 0";
                stmt.executeUpdate(sql);
                sql = new StringBuffer("INSERT INTO ").append("fieldset (")
                        .append("project_id, field_name, item, item_order, assignee) ")
                        .append("SELECT ").append("project_id, 0, assignable, sort_order, username ")
                        .append("FROM ").append("assignment a, person p where p.person_id=a.person_id").toString();
                stmt.executeUpdate(sql);
                sql = "Drop table assignment";
                stmt.executeUpdate(sql);
            }

            connection.commit();
            if (!containsParamColumn)
                System.out.println("\nRenamed object_id to params in table fieldname.....");
            if (shouldPopulateAssignee) {
                System.out.println("Added new column assignee to table fieldset and populated it from assignment table.....");
                System.out.println("Dropped the assignment table.....\n");
            }
            return true;
        }
        catch(SQLException ex)
        {
            cleanUp(ex, connection);
            // Logs the text of the statement that failed along with the exception.
            Log.error("Failed Patch 61, fieldname table, sql=\n" + sql, ex);
            return false;
        }
        finally
        {
            close(stmt);
            checkin(connection);
        }
    }

    // a failure is only logged as a warning, some databases cannot drop columns
    private void alterTableDropColumn() throws DBException
    {
        if (!this.schema.containsKey("column.fieldname.object_id"))
            return;

        ConnectionPool connPool = ConnectionPool.getPool("bugzero");
        Connection connection = null;
        Statement stmt = null;
        try
        {
            connection = connPool.checkout();
            stmt = connection.createStatement();
            // A failure leaves object_id in place, and because params already holds the copied
            // values the patch can go on.
            stmt.executeUpdate("ALTER TABLE fieldname DROP COLUMN object_id");
            connection.commit();
            System.out.println("\nObsolete column object_id was successfully dropped from table fieldname .....\n");
        }
        catch(SQLException ex)
        {
            cleanUp(ex, connection);
            Log.warn("Drop fieldname column object_id failed ...... If you are using DB2 or PostgreSql,\n" +
                "no need to worry, you cannot drop columns.");
            return;
        }
        finally
        {
            close(stmt);
            checkin(connection);
        }
    }

    /**
     * Rebuilds <prefix>_entry so that its assignable column ends up as field_0. Rows are copied to
     * <prefix>_temp, the entry table is dropped and re-created from create_table_entry, null
     * author and ts values are filled, and the rows are copied back. When the database name lacks
     * mysql, the trail table's foreign key is dropped first and re-added at the end. With prefix
     * p1, the tables are p1_entry, p1_trail and p1_temp, and the key is p19.
     */
    private boolean alterEntryTable(String prefix) throws DBException
    {
        ConnectionPool connPool = ConnectionPool.getPool("bugzero");
        Connection connection = null;
        Statement stmt = null;
        String sql = null;

        try
        {
            connection = connPool.checkout();
            stmt = connection.createStatement();

            // The database property must be present. indexOf is case sensitive, so only the
            // lowercase text mysql selects the path without foreign keys.
            String dbname = this.schema.getProperty("database");
            int position = dbname.indexOf("mysql");
            // foreign keys are only handled for databases other than mysql
            if (position == -1)
            {
                // drop the foreign key <prefix>9 on the trail table
                try
                {
                    sql = removeFK(prefix+"9", prefix+"_trail", dbname);
                    stmt.executeUpdate(sql);
                    System.out.println("Index dropped on table " + prefix+"_trail: " + prefix + "9 .....");
                }
                catch (SQLException ex)
                {
                    // look up the foreign key under another name
                    String theConstraint = null;
                    // When the key is not found as <prefix>9, getCrossReference supplies the
                    // constraint names found between the entry and trail tables on entry_id.
                    String[] fkList = getCrossReference(prefix+"_entry", prefix+"_trail", "entry_id");
                    if (fkList != null && fkList.length != 0)
                    {
                        for (int i=0; i<fkList.length; i++)
                        {
                            if (fkList[i] == null)
                                continue;
                            // With prefix p1, names equal to p11 or p1ts (ignoring case) are
                            // passed over. Any other non-null name is chosen, and if several
                            // qualify, the last one wins.
                            if (!fkList[i].equalsIgnoreCase(prefix+"1") && !fkList[i].equalsIgnoreCase(prefix+"ts"))
                                theConstraint = fkList[i];
                        }
                    }
                    if (theConstraint == null)
                        System.out.println("INFO: no such index on table " + prefix+"_trail: " + prefix + "9 .....");
                    else {
                        sql = removeFK(theConstraint, prefix+"_trail", dbname);
                        stmt.executeUpdate(sql);
                        System.out.println("Index dropped on table " + prefix+"_trail: " + theConstraint + " .....");
                    }
                }
            }

            // create a new entry table
            sql = new StringBuffer("CREATE TABLE ").append(prefix).append("_temp (")
                    .append("entry_id INT NOT NULL,")
                    .append("author VARCHAR(100),")
                    .append("ts TIMESTAMP,")
                    .append("synopsis VARCHAR(255),")
                    .append("assignable VARCHAR(255),")
                    .append("field_1 VARCHAR(255),")
                    .append("field_2 VARCHAR(255),")
                    .append("field_3 VARCHAR(255),")
                    .append("field_4 VARCHAR(255),")
                    .append("field_5 VARCHAR(255),")
                    .append("field_6 VARCHAR(255),")
                    .append("field_7 VARCHAR(255),")
                    .append("field_8 VARCHAR(255),")
                    .append("field_9 VARCHAR(255),")
                    .append("field_10 VARCHAR(255),")
                    .append("field_11 VARCHAR(255),")
                    .append("field_12 VARCHAR(255),")
                    .append("field_13 VARCHAR(255),")
                    .append("field_14 VARCHAR(255),")
                    .append("field_15 VARCHAR(255),")
                    .append("field_16 VARCHAR(255),")
                    .append("field_17 VARCHAR(255),")
                    .append("field_18 VARCHAR(255),")
                    .append("field_19 TEXT,")
                    .append("field_20 TEXT,")
                    .append("parent_id INT, ")
                    .append("locked VARCHAR(255)")
                    .append(")").toString();
            // The temp table keeps the old layout, including assignable, so the INSERT ... SELECT
            // below copies columns one to one.
            sql = SQLStringParser.make(sql).getRawString();
            stmt.executeUpdate(sql);
            sql = new StringBuffer("INSERT INTO ").append(prefix).append("_temp ")
                .append("(entry_id, author, ts, synopsis, assignable,")
                .append("field_1,field_2,field_3,field_4,field_5,field_6,field_7,field_8,field_9,field_10,")
                .append("field_11,field_12,field_13,field_14,field_15,field_16,field_17,field_18,field_19,field_20,")
                .append("parent_id, locked)")
                .append(" SELECT ")
                .append(" entry_id, author, ts, synopsis, assignable,")
                .append("field_1,field_2,field_3,field_4,field_5,field_6,field_7,field_8,field_9,field_10,")
                .append("field_11,field_12,field_13,field_14,field_15,field_16,field_17,field_18,field_19,field_20,")
                .append("parent_id, locked")
                .append(" FROM ").append(prefix).append("_entry").toString();
            // The original entry table is dropped only after this copy succeeds, so a failure here
            // leaves it intact.
            stmt.executeUpdate(sql);

            // delete the entry table
            sql = "Drop table " + prefix+"_entry";
            stmt.executeUpdate(sql);
            System.out.println("\nEntry table removed: " + prefix+"_entry .....");
            // The re-created table comes from the named create_table_entry query with the prefix
            // substituted; the copy back below puts assignable into its field_0 column.
            new TableManager().executeByQueryName(connection, "create_table_entry", prefix);
            System.out.println("Entry table re-created: " + prefix+"_entry .....");

            // transfer from temp
            sql = "update " + prefix+"_temp set author=? where author is null";
            SQLProc proc = SQLStringParser.make(sql);
            proc.setString(1, ".");
            sql = proc.getSqlString();
            stmt.executeUpdate(sql);

            // fill a missing ts with a fixed timestamp
            proc = SQLStringParser.make("update " + prefix+"_temp set ts=SET_DATE? where ts is null");
            proc.setTimestamp(1, Timestamp.valueOf("2006-01-01 12:00:00"));
            sql = proc.getSqlString();
            stmt.executeUpdate(sql);

            // Copies the rows back, mapping temp.assignable to field_0; every other column keeps
            // its name.
            sql = new StringBuffer("INSERT INTO ").append(prefix).append("_entry ")
                .append("(entry_id, author, ts, synopsis, field_0,")
                .append("field_1,field_2,field_3,field_4,field_5,field_6,field_7,field_8,field_9,field_10,")
                .append("field_11,field_12,field_13,field_14,field_15,field_16,field_17,field_18,field_19,field_20,")
                .append("parent_id, locked)")
                .append(" SELECT ")
                .append(" entry_id, author, ts, synopsis, assignable,")
                .append("field_1,field_2,field_3,field_4,field_5,field_6,field_7,field_8,field_9,field_10,")
                .append("field_11,field_12,field_13,field_14,field_15,field_16,field_17,field_18,field_19,field_20,")
                .append("parent_id, locked")
                .append(" FROM ").append(prefix).append("_temp").toString();
            stmt.executeUpdate(sql);
            System.out.println("Entry table populated: " + prefix+"_entry .....");
            // drop the temp entry
            sql = "Drop table " + prefix+"_temp";
            stmt.executeUpdate(sql);
            System.out.println("Temp table dropped: " + prefix+"_temp .....");

            if (position == -1)
            {
                connection.commit();  // addMissingEntryIds works on a connection of its own
                // Re-creates the <prefix>9 key from <prefix>_trail.entry_id to <prefix>_entry in
                // the syntax chosen for dbname.
                sql = addFK(prefix+"9", prefix+"_trail", "entry_id", prefix+"_entry", dbname);
                try {
                    // If adding the key fails, addMissingEntryIds gives each orphan trail entry_id
                    // a stub entry row and the statement is retried once. A second failure goes to
                    // the outer catch.
                    stmt.executeUpdate(sql);
                } catch (SQLException ex1) {
                    // orphan entry_id records in the trail table need an entry row first
                    addMissingEntryIds(prefix);
                    System.out.println("INFO: Added missing entry_id in " + prefix+"_entry .....");
                    stmt.executeUpdate(sql);
                }
                System.out.println("Index added back to table " + prefix+"_trail: " + prefix + "9 .....");
            }

            connection.commit();
            // Marks this project's entry table as rebuilt in the schema properties.
            this.schema.setProperty("new-table." + prefix+"_entry", prefix+"_entry");
            System.out.println("Entry table upgrade completed: " + prefix+"_entry .....\n");
            return true;
        }
        catch(SQLException ex)
        {
            cleanUp(ex, connection);
            Log.error("Patch61 failed, sql=\n" + sql, ex);
            return false;
        }
        finally
        {
            close(stmt);
            checkin(connection);
        }
    }

    /**
     * Renames assignable to field_0 in one project's saved searches. It updates both sort columns
     * of <projectId>_query, then the filter names in <projectId>_filter that contain
     * issue.assignable. Filter rows are first read into a map and the result set is closed,
     * because running an update on the same Statement would close an open result set.
     */
    private boolean updateQueryTable(String projectId) throws DBException
    {
        ConnectionPool connPool = ConnectionPool.getPool("bugzero");
        Connection connection = null;
        Statement stmt = null;
        String sql = null;

        try {
            connection = connPool.checkout();
            stmt = connection.createStatement();

            // sort should be done by field_0
            SQLProc updateQueryProc = SQLStringParser.make(
                "update " + projectId+"_query set sort_column=? where sort_column=?");
            updateQueryProc.setString(1, "field_0");
            updateQueryProc.setString(2, "assignable");
            sql = updateQueryProc.getSqlString();
            stmt.executeUpdate(sql);
            // second sort should be done by field_0
            updateQueryProc = SQLStringParser.make(
                "update " + projectId+"_query set sort_column2=? where sort_column2=?");
            updateQueryProc.setString(1, "field_0");
            updateQueryProc.setString(2, "assignable");
            sql = updateQueryProc.getSqlString();
            stmt.executeUpdate(sql);
            System.out.println("Updated " + projectId+"_query by changing assignable to field_0 .....");

            // The map is keyed by query_id. If one query has several matching filter rows, only
            // the last name read is kept.
            HashMap map = new HashMap();
            SQLProc proc = SQLStringParser.make("select query_id, filter_name from " + projectId+"_filter where filter_name like ?");
            proc.setString(1, "%issue.assignable%");
            sql = proc.getSqlString();
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()){
                map.put(new Integer(rs.getInt(1)), rs.getString(2));
            }
            rs.close();

            Iterator queryIds = map.keySet().iterator();
            while (queryIds.hasNext()) {
                Integer queryId = (Integer) queryIds.next();
                String oldFilterName = (String) map.get(queryId);
                // A name containing issue.assignable gets that text replaced by issue.field_0; the
                // row is then found by query_id plus its old name.
                String newFilterName = StringUtil.replace(oldFilterName, "issue.assignable", "issue.field_0");
                sql = "update " + projectId+"_filter set filter_name=? where query_id=? and filter_name like ?";
                proc = SQLStringParser.make(sql);
                proc.setString(1, newFilterName);
                proc.setInt(2, queryId.intValue());
                proc.setString(3, oldFilterName);
                sql = proc.getSqlString();
                stmt.executeUpdate(sql);
                System.out.println("Updated " + projectId+"_filter: query_id=" + queryId);
            }

            connection.commit();
            System.out.println("Entry table upgrade completed: " + projectId+"_entry .....\n");
            return true;
        } catch (SQLException ex1) {
            cleanUp(ex1, connection);
            Log.error("Failed Patch61\n" + sql, ex1);
	        return false;
        } finally {
            close(stmt);
            checkin(connection);
        }
    }

    /**
     * For each entry_id in <projectId>_trail with no row in <projectId>_entry, inserts one stub
     * entry row with a fixed synopsis. Its author and ts come from the trail row with the lowest
     * trail_id for that entry. For example, trail rows 5 and 8 for a missing entry 42 yield one
     * entry row copied from trail row 5. It uses its own connection from checkout and commits it,
     * and an SQLException is only logged, so the caller's retry surfaces the failure.
     */
    private void addMissingEntryIds(String projectId) throws DBException
    {
        String sql = null;
        Connection con = null;
        Statement stmt = null;
        try  {
            con = checkout();
            stmt = con.createStatement();

            sql = new StringBuffer().append("insert into ").append(projectId).append("_entry (")
                .append("entry_id, author, ts, synopsis) ")
                .append("select entry_id, author, ts, 'Added missing one by (6.1.3)' from ").append(projectId)
                .append("_trail trail where trail.entry_id not in (select issue.entry_id from ").append(projectId)
                .append("_entry issue) ")
                .append("and trail.trail_id=(SELECT MIN(trail0.trail_id) FROM ").append(projectId)
                .append("_trail trail0 WHERE trail0.entry_id=trail.entry_id)").toString();
            stmt.executeUpdate(sql);
            commit(con);
        } catch (SQLException ex) {
            Log.error(sql, ex);
        } finally {
            close(stmt);
            checkin(con);
        }
    }

}
