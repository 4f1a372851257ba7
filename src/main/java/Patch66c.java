/*
 * Makes two independent column additions: fhidden on fieldset and default_show_columns on project.
 * Each one is skipped when its column.<table>.<column> key is already in the schema. Each runs on
 * its own pooled connection with its own commit, so one can succeed while the other fails or is
 * skipped.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLStringParser;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class Patch66c extends Patch {
    public Patch66c(Properties schema, Log log) {
        super(schema, log);
    }

    public boolean doPatch() throws DBException {
        boolean ret = alterTable();
        // alterTable2 sits on the left of the OR, so it always runs, even when alterTable already
        // returned true. The result is true if either column was added in this run.
        return alterTable2() || ret;
    }

    private boolean alterTable() throws DBException {
        boolean ret = false;
        // Returning false here means the column is already recorded in the schema. doPatch cannot
        // tell that apart from a failed ALTER.
        if (schema.containsKey("column.fieldset.fhidden"))
            return ret;

        ConnectionPool pool = ConnectionPool.getPool("bugzero");
        Connection conn = null;
        Statement stmt = null;
        String sql = null;
        try {
            conn = pool.checkout();
            stmt = conn.createStatement();

            // add new column
            sql = SQLStringParser.make("alter table fieldset add fhidden VARCHAR(255)")
                .getRawString();
            stmt.executeUpdate(sql);

            conn.commit();
            ret = true;
            System.out.println(sql);
        } catch (SQLException SQLe) {
            cleanUp(SQLe, conn);
            log.error("Failed Patch 66c\n" + sql, SQLe);
        } finally {
            close(stmt);
            checkin(conn);
        }
        return ret;
    }

    private boolean alterTable2() throws DBException {
        boolean ret = false;
        // Guards the project column in the same way, so each of the two additions is skipped on
        // its own key.
        if (schema.containsKey("column.project.default_show_columns"))
            return ret;

        ConnectionPool pool = ConnectionPool.getPool("bugzero");
        Connection conn = null;
        Statement stmt = null;
        String sql = null;
        try {
            conn = pool.checkout();
            stmt = conn.createStatement();

            // add new column
            sql = SQLStringParser.make("alter table project add default_show_columns VARCHAR(255)")
                .getRawString();
            stmt.executeUpdate(sql);

            conn.commit();
            ret = true;
            System.out.println(sql);
        } catch (SQLException SQLe) {
            cleanUp(SQLe, conn);
            log.error("Failed Patch 66c\n" + sql, SQLe);
        } finally {
            close(stmt);
            checkin(conn);
        }
        return ret;
    }
}
