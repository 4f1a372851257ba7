/*
 * Upgrades a database schema by reading JDBC metadata into a Properties map and then running the
 * patch classes whose key checks show they are still needed. getSchema checks out a pooled
 * connection, records a "database" description plus "table.<name>" and "column.<table>.<column>"
 * keys for every match, then returns the connection and clears the pool. main either runs one
 * patch named on the command line through patchOne's reflective lookup, or walks a fixed, ordered
 * chain of guarded patches. The same Properties instance goes to every patch constructor, and the
 * boolean results that main ORs into run choose the closing message.
 */
import com.websina.VersionUID;
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.DatabaseEntity;
import com.websina.util.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Properties;

public class Upgrade extends DatabaseEntity
{
    /**
     * Shared by main and every patch it builds; main redirects its output to System.out before any
     * patch runs.
     */
    private static final Log log = Log.getLog();

    /**
    Returns a Properties containing all the tables/columns info used by patches
    */
    public Properties getSchema() throws DBException, SQLException
    {
        // All metadata reads in this method go through the one connection checked out from the
        // pool named "bugzero".
        ConnectionPool pool = ConnectionPool.getPool("bugzero");
        Connection cn = null;
        System.out.println("Testing database connection ......... ");
        cn = pool.checkout();
        // Autocommit is on only while metadata is read; the block before checkin turns it off
        // again.
        cn.setAutoCommit(true);
    
        DatabaseMetaData dbmd = cn.getMetaData();
        String dbm = dbmd.getDatabaseProductName();
        String dbv = dbmd.getDatabaseProductVersion();
        String url = dbmd.getURL();
        String user = dbmd.getUserName();
        System.out.println("Succeeded connecting to: ");
        System.out.println("///////////////////////////////////////////////////////");
        System.out.println("Database System: " + dbm);
        System.out.println(dbv);
        System.out.println("URL:             " + url);
        System.out.println("Username:        " + user);
        System.out.println("///////////////////////////////////////////////////////");

        Properties properties = new Properties();

        // Combines the pool's database name with the lowercased product name, e.g. "oracle" and
        // "Oracle" give "oracle: oracle"; main later searches this text for "mssql" and "oracle",
        // so either half can match.
        String s = pool.getDatabaseName() + ": " + dbm.toLowerCase();
        properties.setProperty("database", s);

        // Oracle uses the user name as the schema; other databases use no schema filter
        String schema = null;
        if(pool.getDatabaseName().equals("oracle"))
            schema = user;
    
        // The person table is probed first; without it the method returns at once, and main then
        // reports that there is nothing to upgrade.
        checkTable(dbmd, schema, properties, "person");
        if(!properties.containsKey("table.person"))
            return properties;

        // Table names are JDBC patterns, so "field%" stores every table starting with "field"
        // (fieldname, fieldset and so on) under its own key.
        checkTable(dbmd, schema, properties, "field%");
        checkTable(dbmd, schema, properties, "groupcode");
        // In JDBC patterns "_" also matches any one character, so "%_entry" matches any table name
        // ending in "entry" with at least one character before it.
        checkTable(dbmd, schema, properties, "%_entry");
        checkTable(dbmd, schema, properties, "fieldorder");
        checkTable(dbmd, schema, properties, "reminder");
        checkTable(dbmd, schema, properties, "assignment");
        
        // Columns are probed by table name; the groupcode and assignment probes run only when
        // those tables were found above, so their column keys are absent otherwise.
        checkColumn(dbmd, schema, properties, "project");
        checkColumn(dbmd, schema, properties, "accesscode");
        checkColumn(dbmd, schema, properties, "person");
        if(properties.containsKey("table.groupcode"))
            checkColumn(dbmd, schema, properties, "groupcode");
        checkColumn(dbmd, schema, properties, "fieldname");
        if(properties.containsKey("table.assignment"))
            checkColumn(dbmd, schema, properties, "assignment");
        checkColumn(dbmd, schema, properties, "reminder");
        checkColumn(dbmd, schema, properties, "fieldset");
        checkTable(dbmd, schema, properties, "fieldorder");
        checkTable(dbmd, schema, properties, "mailbox");
        checkTable(dbmd, schema, properties, "holiday");
        checkTable(dbmd, schema, properties, "crosslink");
        checkTable(dbmd, schema, properties, "emailtemplate");
        
        if(cn != null)
        {
            try
            {
                // Restores autocommit before checkin; a failure here is ignored so the connection
                // still goes back to the pool.
                cn.setAutoCommit(false);
            }
            catch(SQLException ignore) {}
            pool.checkin(cn);
        }

        // The pool is cleared once the metadata pass is complete, before any patch runs.
        pool.clearPool();

        System.out.println("Current database schema checking completed.");
        return properties;
    }

    /** check all existing tables and store name in properties */
    private void checkTable(DatabaseMetaData dbmd,
                            String schema,
                            Properties properties,
                            String tablename)
    throws SQLException
    {
        // Each match is stored as "table.<lowercased name>" with the lowercased name as value, so
        // keys are the same whatever case the database reports.
        String key = "table.";
        boolean nothingFound = true;
        // DatabaseMetaData.getTables allows a "tableNamePattern", so several tables may match
        ResultSet rs = dbmd.getTables(null, schema, tablename, null);
        // nothingFound stays true only when the first query returns no rows, which triggers the
        // upper-case retry below.
        while(rs.next())
        {
            String name = rs.getString("TABLE_NAME").toLowerCase();
            properties.setProperty(key + name, name);
            nothingFound = false;
        }
        // nothing found: retry with the upper case name
        if(nothingFound)
        {
            rs.close();
            // For example, a database that stores unquoted names in upper case returns nothing for
            // "person" but finds "PERSON", which is still stored as "table.person".
            rs = dbmd.getTables(null, schema, tablename.toUpperCase(), null);
            while(rs.next())
            {
                String name = rs.getString("TABLE_NAME").toLowerCase();
                properties.setProperty(key + name, name);
            }
        }
        rs.close();
    }

    /** check all existing columns and store name in properties */
    private void checkColumn(DatabaseMetaData dbmd,
                             String schema,
                             Properties properties,
                             String tablename)
    throws SQLException
    {
        // The key prefix uses the table name as passed (lower case), not the name from the
        // metadata; an "EMAIL" column of project becomes "column.project.email".
        String key = "column." + tablename + ".";
        boolean nothingFound = true;
        // a column "project.others" is stored under the key "column.project.project_area2"
        ResultSet rs = dbmd.getColumns(null, schema, tablename, null);
        while (rs.next())
        {
            String name = rs.getString("COLUMN_NAME").toLowerCase();
            if(tablename.equals("project") && name.equals("others"))
                properties.setProperty(key + "project_area2", name);
            else
                properties.setProperty(key + name, name);
            nothingFound = false;
        }
        if(nothingFound)
        {
            rs.close();
            // The retry applies the same "others" renaming rule as the first pass, so the stored
            // keys do not depend on which query matched.
            rs = dbmd.getColumns(null, schema, tablename.toUpperCase(), null);
            while (rs.next())
            {
                String name = rs.getString("COLUMN_NAME").toLowerCase();
                if(tablename.equals("project") && name.equals("others"))
                    properties.setProperty(key + "project_area2", name);
                else
                    properties.setProperty(key + name, name);
            }
        }
        rs.close();
    }

    /**
        Instantiate and run the given patch class.  The constructor is
        assumed to take two arguments, a {@link Properties} describing 
        the current database schema setup and a {@link com.websina.util.log.Log}
        to log output.
    */
    public void patchOne(Properties properties, Log log, String patchClass)
    throws DBException, SQLException
    {
        // Any Throwable from the class lookup, constructor search or instantiation is caught and
        // only printed, leaving patch null so nothing runs and no exception escapes; exceptions
        // from doPatch itself still propagate.
        Patch patch = null;
        try
        {
            // The name must resolve through Class.forName and the class must have a public
            // (Properties, Log) constructor and be a Patch, or the lookup fails into the catch
            // below.
            Class clz = Class.forName(patchClass);
            Constructor ctor = clz.getConstructor(new Class[]{
                Properties.class,
                Log.class
            });
            patch = (Patch) ctor.newInstance(new Object[] {
                properties,
                log
            });
        }
        catch(Throwable e)
        {
            System.out.println("");
            System.out.println("No such a patch is available: " + patchClass);
            System.out.println("");
        }
        if(patch != null)
            patch.doPatch();
    }

    public static void main(String[] args)
    throws DBException, SQLException
    {
        // The start time is taken after getSchema's output begins, so the elapsed time below
        // includes the metadata pass.
        System.out.println(new Date());
        long start = System.currentTimeMillis();
        
        log.setOut(System.out, "Log is now switched to System.out"
                               + " in Upgrade.main");

        Upgrade upgrade = new Upgrade();
        Properties properties = upgrade.getSchema();
        
        // With exactly one argument only that patch runs, skipping every guard and the
        // table.person check; getSchema still runs first to supply the properties.
        if(args != null && args.length == 1)
        {
            upgrade.patchOne(properties, log, args[0]);
            // Integer division truncates to whole seconds, e.g. 2999 ms prints 0 and 3500 ms
            // prints 3.
            System.out.println("Total time elapsed (s): " +
                               (System.currentTimeMillis() - start)/1000);
            return;
        }

        // Set when any patch reports work; it only chooses which closing message is printed.
        boolean run = false;
        
        if(!properties.containsKey("table.person"))
        {
            System.out.println("\n\nIt seems there is nothing to upgrade, no tables exist");
            return;
        }

        String version = VersionUID.version;
        System.out.println("Start patching database schema to " + version);

        // Patch20's and Patch22's results are not ORed in; run is set to true whenever they are
        // invoked.
        if(!properties.containsKey("table.fieldset"))
        {
            (new Patch20(properties, log)).doPatch();
            run = true;
        }

        // Patch22 runs when any one of the three keys is missing.
        if(!(properties.containsKey("table.fieldname")
             && properties.containsKey("column.project.project_name")
             && properties.containsKey("column.project.project_status")))
        {
            (new Patch22(properties, log)).doPatch();
            run = true;
        }

        String database = properties.getProperty("database");
        // MS SQL Server needs the charset configured before the remaining patches run
        if(database != null && database.indexOf("mssql") != -1)
        {
            // The question is asked only after Patch20 and Patch22 may already have run, so a "no"
            // answer leaves those changes in place.
            System.out.println("\nHave you set the system.charset in system.properties properly (y/n)?");
            String answer = null;
            try
            {
                // readLine returns null at end of input, which the check below treats like any
                // answer other than "y".
                answer = new BufferedReader(new InputStreamReader(System.in)).readLine();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            // Case is ignored, so "Y" is also accepted; anything else stops before the remaining
            // patches.
            if(answer == null || !answer.equalsIgnoreCase("y"))
            {
                System.out.println("OK, please fix your system.properties and re-run this program.\n");
                return;
            }
        }

        // Inside a grouped block only the last patch's result reaches run; earlier patches in the
        // same block run for their effect only.
        if(!properties.containsKey("column.project.email"))
        {
            (new Patch22b(properties, log)).doPatch();
            (new Patch23(properties, log)).doPatch();
            run |= (new Patch24(properties, log)).doPatch();
        }

        if(!properties.containsKey("column.person.signature"))
            run |= (new Patch25(properties, log)).doPatch();

        // Unlike most guards, Patch26 runs only when all four project columns are present.
        if(properties.containsKey("column.project.issue_type")
           && properties.containsKey("column.project.severity")
           && properties.containsKey("column.project.priority")
           && properties.containsKey("column.project.state"))
            run |= (new Patch26(properties, log)).doPatch();

        if(!properties.containsKey("table.groupcode"))
        {
            (new Patch26b(properties, log)).doPatch();
            run |= (new Patch27(properties, log)).doPatch();
        }

        if(!properties.containsKey("column.project.email_subject")
           && !properties.containsKey("column.project.email_body"))
            run |= (new Patch27b(properties, log)).doPatch();

        if(!properties.containsKey("column.groupcode.group_type"))
            run |= (new Patch28(properties, log)).doPatch();

        if(!properties.containsKey("column.fieldname.denied_groups"))
            run |= (new Patch28b(properties, log)).doPatch();

        // The trio runs only when the assignment table exists and neither of the two columns does.
        if(properties.containsKey("table.assignment")
           && !properties.containsKey("column.assignment.assignable")
           && !properties.containsKey("column.assignment.field"))
        {
            (new Patch30(properties, log)).doPatch();
            (new Patch30b(properties, log)).doPatch();
            run |= (new Patch30c(properties, log)).doPatch();
        }

        if(!properties.containsKey("column.person.browse_mode"))
        {
            (new Patch32(properties, log)).doPatch();
            run |= (new Patch33b(properties, log)).doPatch();
        }

        if(!properties.containsKey("column.project.project_desc"))
        {
            (new Patch33(properties, log)).doPatch();
            run |= (new Patch34(properties, log)).doPatch();
        }

        if(!properties.containsKey("column.fieldname.mandatory"))
            run |= (new Patch35(properties, log)).doPatch();

        if(!properties.containsKey("table.fieldorder")
           && !properties.containsKey("column.project.field_order"))
            run |= (new Patch35b(properties, log)).doPatch();

        if(!properties.containsKey("table.reminder"))
            run |= (new Patch36(properties, log)).doPatch();

        if(!properties.containsKey("column.fieldname.ro_groups"))
            run |= (new Patch38(properties, log)).doPatch();

        if(!properties.containsKey("column.project.project_ssn"))
            run |= (new Patch38b(properties, log)).doPatch();

        if(!properties.containsKey("column.fieldname.max_length"))
        {
            (new Patch39b(properties, log)).doPatch();
            run |= (new Patch39(properties, log)).doPatch();
        }

        // Runs when neither reminder column is present, including when the reminder table itself
        // was not found.
        if(!properties.containsKey("column.reminder.remind_age")
           && !properties.containsKey("column.reminder.sdt"))
        {
            (new Patch39c(properties, log)).doPatch();
            run |= (new Patch40(properties, log)).doPatch();
        }

        // Same column test as above, but also requires the reminder table to exist.
        if(properties.containsKey("table.reminder")
           && !properties.containsKey("column.reminder.remind_age")
           && !properties.containsKey("column.reminder.sdt"))
            run |= (new Patch39d(properties, log)).doPatch();

        if(!properties.containsKey("column.project.field_order"))
        {
            (new Patch40c(properties, log)).doPatch();
            run |= (new Patch40b(properties, log)).doPatch();
        }

        if(!properties.containsKey("column.fieldname.field_type"))
            run |= (new Patch40d(properties, log)).doPatch();

        if(!properties.containsKey("column.project.project_url"))
            run |= (new Patch41(properties, log)).doPatch();

        if(!properties.containsKey("table.mailbox"))
        {
            (new Patch41b(properties, log)).doPatch();
            run |= (new Patch42(properties, log)).doPatch();
        }

        if(!properties.containsKey("column.project.theme_logo"))
            run |= (new Patch43(properties, log)).doPatch();

        if(!properties.containsKey("column.project.closed_state"))
            run |= (new Patch43b(properties, log)).doPatch();

        if(!properties.containsKey("column.project.project_type"))
            run |= (new Patch45(properties, log)).doPatch();

        if(!properties.containsKey("column.fieldset.parent_field")
           && !properties.containsKey("column.fieldset.parent_item"))
            run |= (new Patch50(properties, log)).doPatch();

        if(!properties.containsKey("column.project.project_group")
           && !properties.containsKey("column.accesscode.access_role"))
        {
            (new Patch51(properties, log)).doPatch();
            run |= (new Patch51b(properties, log)).doPatch();
        }

        if(!properties.containsKey("table.holiday"))
        {
            (new Patch55(properties, log)).doPatch();
            run |= (new Patch55b(properties, log)).doPatch();
        }

        if(!properties.containsKey("column.project.report_fields"))
        {
            (new Patch55c(properties, log)).doPatch();
            (new Patch55d(properties, log)).doPatch();
            (new Patch55e(properties, log)).doPatch();
            run |= (new Patch56(properties, log)).doPatch();
        }

        // Runs when the "new-table.accesscode" key is present or when accesscode has no role_type
        // column; getSchema itself writes only "database", "table." and "column." keys.
        if(properties.containsKey("new-table.accesscode")
           || !properties.containsKey("column.accesscode.role_type"))
            run |= (new Patch56b(properties, log)).doPatch();

        if(!properties.containsKey("column.person.ts"))
            run |= (new Patch57(properties, log)).doPatch();

        if(!properties.containsKey("table.crosslink"))
            run |= (new Patch58(properties, log)).doPatch();

        if(!properties.containsKey("column.person.failed_logins"))
            run |= (new Patch60(properties, log)).doPatch();

        // && binds tighter than ||, so Patch61 runs when params is missing, or when the assignment
        // table and its assignable column both exist.
        if(!properties.containsKey("column.fieldname.params")
           || properties.containsKey("table.assignment")
              && properties.containsKey("column.assignment.assignable"))
            run |= (new Patch61(properties, log)).doPatch();

        if(!properties.containsKey("column.fieldset.p2_field")
           && !properties.containsKey("column.fieldset.p2_item"))
            run |= (new Patch62(properties, log)).doPatch();

        // Runs when any one of the three columns is missing.
        if(!properties.containsKey("column.fieldset.fdisabled")
           || !properties.containsKey("column.fieldset.fmandatory")
           || !properties.containsKey("column.project.flag0"))
        {
            run |= (new Patch62b(properties, log)).doPatch();
            // Patch62c additionally needs "oracle" somewhere in the "database" value built by
            // getSchema.
            if(database.indexOf("oracle") != -1)
                run |= (new Patch62c(properties, log)).doPatch();
        }

        if(!properties.containsKey("table.emailtemplate"))
            run |= (new Patch65(properties, log)).doPatch();

        if(!properties.containsKey("column.person.salt"))
        {
            (new Patch65b(properties, log)).doPatch();
            run |= (new Patch66(properties, log)).doPatch();
        }

        if(!properties.containsKey("column.person.euid"))
            run |= (new Patch66b(properties, log)).doPatch();

        if(!properties.containsKey("column.fieldset.fhidden")
           || !properties.containsKey("column.project.default_show_columns"))
            run |= (new Patch66c(properties, log)).doPatch();
        
        // run only reflects patch results that were ORed in or set directly, so the message tells
        // the user whether any patch reported work.
        if (run)
            System.out.println("\n\nYour database schema is patched to " + version
                               + ". Any errors occurred above must be resolved.\n");
        else
            System.out.println("\nYour database schema seems up to date for " + version
                               + ", but make sure no error has occurred above.\n");
        
        // Same whole-second truncation as the single-patch path.
        System.out.println("Total time elapsed (s): " +
                           (System.currentTimeMillis() - start)/1000);
    }
}
