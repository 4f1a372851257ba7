/*
 * On MySQL, changes project.project_desc and then every project's _trail.detail column to
 * MEDIUMTEXT. Each statement is built by getChangeColumnSyntax and passed through SQLStringParser.
 * Each table is altered on its own pooled connection with its own commit, so a failure on one
 * table is logged and the rest still run. The result is true when at least one ALTER committed.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLStringParser;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Change project.project_desc and xxx_trail.detail columns in MySQL to MEDIUMTEXT
 */
public class Patch65b extends Patch {
    public Patch65b(Properties schema, Log log) {
        super(schema, log);
    }

    public boolean doPatch() throws DBException {
        boolean ret = false;

        // Only adjust MySQL for now.
        if (schema.getProperty("database").indexOf("mysql") != -1) {
            ret = alterTable();

            // alter table detail
            String[] projectList = (String[]) getProjectList().toArray(new String[0]);
            for (int i=0; i<projectList.length; i++) {
                String projectName = projectList[i];
                // ret starts from the project-table result and can only turn true, so one
                // project's failure does not hide another table's success.
                boolean retProject = alterTable(projectName);
                if (retProject) ret = true;
            }
        }

        return ret;
    }

    private boolean alterTable() throws DBException {
        boolean ret = false;
        ConnectionPool pool = ConnectionPool.getPool("bugzero");
        Connection conn = null;
        Statement stmt = null;
        // The statement is built before the try so that the catch block can include it in the
        // error log.
        String sql = getChangeColumnSyntax(schema.getProperty("database"), "project", "project_desc", "MEDIUMTEXT", false);

        try {
            conn = pool.checkout();
            stmt = conn.createStatement();
            sql = SQLStringParser.make(sql).getRawString();
            stmt.executeUpdate(sql);
            conn.commit();
            ret = true;
            System.out.println(sql);
        } catch (SQLException SQLe) {
            cleanUp(SQLe, conn);
            log.error("Failed Patch 65b\n" + sql, SQLe);
        } finally {
            close(stmt);
            checkin(conn);
        }
        return ret;
    }

    private boolean alterTable(String projectName) throws DBException {
        boolean ret = false;
        ConnectionPool pool = ConnectionPool.getPool("bugzero");
        Connection conn = null;
        Statement stmt = null;
        // Takes the same steps as the no-argument alterTable, applied to <project>_trail.detail.
        String sql = getChangeColumnSyntax(schema.getProperty("database"), projectName+"_trail", "detail", "MEDIUMTEXT", false);

        try {
            conn = pool.checkout();
            stmt = conn.createStatement();
            sql = SQLStringParser.make(sql).getRawString();
            stmt.executeUpdate(sql);
            conn.commit();
            ret = true;
            System.out.println(sql);
        } catch (SQLException SQLe) {
            cleanUp(SQLe, conn);
            log.error("Failed Patch 65b\n" + sql, SQLe);
        } finally {
            close(stmt);
            checkin(conn);
        }
        return ret;
    }
}
