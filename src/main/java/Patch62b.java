/*
 * Adds the fdisabled and fmandatory columns to the fieldset table and the flag0 column to the
 * project table. It skips any column whose column.<table>.<name> key is already in the schema
 * properties. All needed ALTER statements run on one pooled connection and are committed together.
 * On an SQLException the statement that failed is logged and the patch reports false.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLStringParser;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class Patch62b extends Patch {
    public Patch62b(Properties schema, Log log) {
        super(schema, log);
    }

    public boolean doPatch() throws DBException {
        return alterTable();
    }

    private boolean alterTable() throws DBException {
        boolean ret = false;
        // When all three keys are present there is nothing to add, so it returns false without
        // taking a connection. A false result can therefore mean either nothing to do or a
        // failure.
        if (schema.containsKey("column.fieldset.fdisabled") &&
            schema.containsKey("column.fieldset.fmandatory") &&
            schema.containsKey("column.project.flag0"))
            return ret;

        ConnectionPool pool = ConnectionPool.getPool("bugzero");
        Connection conn = null;
        Statement stmt = null;
        String sql = null;
        try {
            conn = pool.checkout();
            stmt = conn.createStatement();

            if (!schema.containsKey("column.fieldset.fdisabled")) {
                sql = SQLStringParser.make("alter table fieldset add fdisabled VARCHAR(255)")
                    .getRawString();
                stmt.executeUpdate(sql);
            }
            if (!schema.containsKey("column.fieldset.fmandatory")) {
                sql = SQLStringParser.make("alter table fieldset add fmandatory VARCHAR(255)")
                    .getRawString();
                stmt.executeUpdate(sql);
            }

            if(!schema.containsKey("column.project.flag0")) {
                // Unlike the two fieldset statements, this one goes to the driver as written,
                // without passing through SQLStringParser.
                sql = "alter table project add flag0 INT";
                stmt.executeUpdate(sql);
            }

            conn.commit();
            ret = true;
            // Both messages are logged after the commit even when only some of the three columns
            // were actually added.
            log.info("\nFieldset table altered: added new columns fdisabled and fmandatory.....");
            log.info("Project table altered: added new column flag0.....");
        } catch (SQLException SQLe) {
            cleanUp(SQLe, conn);
            log.error("Failed Patch 62b, fieldset or project table, sql=\n" + sql, SQLe);
        } finally {
            close(stmt);
            checkin(conn);
        }
        return ret;
    }
}
