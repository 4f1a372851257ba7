/*
 * Adds a salt column to person and changes project.field_order to TEXT, committing both together.
 * Only when that commit happens in the same run does it widen every project's tables: field_37
 * through field_60 on <project>_entry and audit_13 through audit_60 on <project>_trail. Each
 * project uses its own pooled connection and commits only after all its columns are added.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLStringParser;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class Patch66 extends Patch {
    public Patch66(Properties schema, Log log) {
        super(schema, log);
    }

    public boolean doPatch() throws DBException {
        // alterTable returns false both when salt is already recorded in the schema and when its
        // ALTER fails. In either case the per-project columns are not attempted.
        boolean ret = alterTable();

        // alter entry and trail tables only when the person/project changes were applied
        if (ret) {
            String[] projectList = (String[]) getProjectList().toArray(new String[0]);
            for (int i=0; i<projectList.length; i++) {
                String projectName = projectList[i];
                boolean changed = alterTable(projectName);
                // ret is already true inside this branch, so per-project results cannot change
                // what doPatch returns.
                if (changed) ret = true;
            }
        }

        return ret;
    }

    private boolean alterTable() throws DBException {
        boolean ret = false;
        // A column.person.salt key in the schema means the column exists, and the method returns
        // without taking a connection.
        if (schema.containsKey("column.person.salt"))
            return ret;

        ConnectionPool pool = ConnectionPool.getPool("bugzero");
        Connection conn = null;
        Statement stmt = null;
        String sql = null;
        try {
            conn = pool.checkout();
            stmt = conn.createStatement();

            // add new column
            sql = SQLStringParser.make("alter table person add salt VARCHAR(50)")
                .getRawString();
            stmt.executeUpdate(sql);
            System.out.println(sql);

            // change a column type
            sql = getChangeColumnSyntax(schema.getProperty("database"), "project", "field_order", "TEXT", false);
            sql = SQLStringParser.make(sql).getRawString();
            // The field_order change runs on the same statement after the salt column is added,
            // and the commit below covers both.
            stmt.executeUpdate(sql);

            conn.commit();
            ret = true;
            // sql now holds the field_order statement, so only that statement is printed here. The
            // salt statement was printed above.
            System.out.println(sql);
        } catch (SQLException SQLe) {
            cleanUp(SQLe, conn);
            log.error("Failed Patch 66\n" + sql, SQLe);
        } finally {
            close(stmt);
            checkin(conn);
        }
        return ret;
    }

    private boolean alterTable(String projectName) throws DBException {
        boolean ret = false;
        // A new-table.<project>_entry key in the schema marks the entry table as new, and then its
        // field columns are skipped. The trail columns are added either way.
        boolean doAlterEntry = ! schema.containsKey("new-table."+projectName+"_entry");

        ConnectionPool pool = ConnectionPool.getPool("bugzero");
        Connection conn = null;
        Statement stmt = null;
        String sql = null;

        try {
            conn = pool.checkout();
            stmt = conn.createStatement();

            if (doAlterEntry) {
                // The upper bound is exclusive. 37 to 60 gives 24 entry columns, and the trail
                // loop below, 13 to 60, gives 48.
                for (int i=37; i<61; i++) {
                    sql = SQLStringParser.make("alter table "+projectName+"_entry add field_"+i+" VARCHAR(255)")
                        .getRawString();
                    stmt.executeUpdate(sql);
                }
            }
            for (int i=13; i<61; i++) {
                sql = SQLStringParser.make("alter table "+projectName+"_trail add audit_"+i+" VARCHAR(255)")
                    .getRawString();
                stmt.executeUpdate(sql);
            }

            conn.commit();
            ret = true;
            if (doAlterEntry) System.out.println("Added column field_37 to _60 into "+projectName+"_entry table .....");
            System.out.println("Added column audit_13 to _60 into "+projectName+"_trail table .....");
        } catch (SQLException SQLe) {
            cleanUp(SQLe, conn);
            // When containsColumn matches the error against field_37 or audit_13, the first column
            // of each loop, the failure is logged at info level as a column that may already
            // exist. Any other error is logged with the failing SQL, and the method returns false
            // in every case.
            if (containsColumn(SQLe, "field_37"))
                log.info("Column \"field_37\" may already exist in " + projectName + "_entry table");
            else if (containsColumn(SQLe, "audit_13"))
                log.info("Column \"audit_13\" may already exist in " + projectName + "_trail table");
            else
                log.error("Failed Patch66\n" + sql, SQLe);
        } finally {
            close(stmt);
            checkin(conn);
        }
        return ret;
    }
}
