/*
 * Creates the emailtemplate table through the TableManager query named create_table_emailtemplate.
 * It then fills the table with one row per project that has both an email subject and an email
 * body, setting attachmentflag and usagetype to 0. Table creation, the insert and the commit all
 * share one pooled connection.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.TableManager;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class Patch65 extends Patch {
    public Patch65(Properties schema, Log log) {
        super(schema, log);
    }

    public boolean doPatch() throws DBException {
        return createTable();
    }

    private boolean createTable() throws DBException {
        boolean ret = false;
        ConnectionPool pool = ConnectionPool.getPool("bugzero");
        Connection conn = null;
        Statement stmt = null;
        String sql = null;
        try {
            conn = pool.checkout();
            new TableManager().executeByQueryName(conn, "create_table_emailtemplate");

            // then populate emailtemplate from the email fields in the project table
            stmt = conn.createStatement();
            // Projects where either email_subject or email_body is null get no row, since the
            // WHERE clause requires both.
            sql = new StringBuffer("INSERT INTO ")
                .append("emailtemplate (project_id, subject, body, attachmentflag, usagetype) ")
                .append("SELECT ")
                .append("project_id, email_subject, email_body, 0, 0 ")
                .append("FROM ")
                .append("project where email_subject is not null and email_body is not null")
                .toString();
            stmt.executeUpdate(sql);
            log.debug(sql);

            conn.commit();
            ret = true;
            // The new table is recorded in the shared schema properties only after the commit
            // succeeds, so later code reading those properties sees it only when it was populated.
            schema.setProperty("new-table.emailtemplate", "emailtemplate");
            log.info("New emailtemplate table is populated.\n");
        } catch (SQLException SQLe) {
            cleanUp(SQLe, conn);
            log.error("Failed Patch 65", SQLe);
        } finally {
            close(stmt);
            checkin(conn);
        }
        return ret;
    }
}
