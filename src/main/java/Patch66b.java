/*
 * Adds an euid VARCHAR(50) column to the person table unless the schema already has a
 * column.person.euid key. In that case it returns false without taking a connection. The ALTER
 * runs on a pooled connection, is committed, and its SQL is printed. An SQLException is logged
 * with that SQL and the patch reports false.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLStringParser;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class Patch66b extends Patch {
    public Patch66b(Properties schema, Log log) {
        super(schema, log);
    }

    public boolean doPatch() throws DBException {
        return alterTable();
    }

    private boolean alterTable() throws DBException {
        boolean ret = false;
        if (schema.containsKey("column.person.euid"))
            return ret;

        ConnectionPool pool = ConnectionPool.getPool("bugzero");
        Connection conn = null;
        Statement stmt = null;
        String sql = null;
        try {
            conn = pool.checkout();
            stmt = conn.createStatement();

            // add new column
            sql = SQLStringParser.make("alter table person add euid VARCHAR(50)")
                .getRawString();
            stmt.executeUpdate(sql);

            conn.commit();
            ret = true;
            System.out.println(sql);
        } catch (SQLException SQLe) {
            cleanUp(SQLe, conn);
            log.error("Failed Patch 66b\n" + sql, SQLe);
        } finally {
            close(stmt);
            checkin(conn);
        }
        return ret;
    }
}
