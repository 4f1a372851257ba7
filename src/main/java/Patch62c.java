/*
 * Converts per-project Oracle columns to LOB types. For every project it checks the current type
 * of <project>_file.file_content and <project>_detail.detail and runs only the conversion each one
 * needs. Each conversion takes its own pooled connection, drops the table's primary key and named
 * foreign key, changes the column type, recreates both keys and commits, so a failure on one table
 * is logged and the loop moves on. doPatch returns true when at least one conversion committed. It
 * returns false when nothing needed changing, every conversion failed, or the database is not
 * Oracle.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;

/**
 * On Oracle, changes the file_content column in all _file tables to BLOB
 * and the detail column in all _detail tables to CLOB.
 */
public class Patch62c extends Patch {
    public Patch62c(Properties schema, Log log) {
        super(schema, log);
    }

    public boolean doPatch() throws DBException {
        boolean ret = false;

        // Oracle only
        if (schema.getProperty("database").indexOf("oracle") != -1) {
            boolean retProject;
            String[] projectList = (String[]) getProjectList().toArray(new String[0]);
            for (int i=0; i<projectList.length; i++) {
                String projectName = projectList[i];

                // alter table file
                if (getColumnType(projectName+"_file", "file_content") == Types.BLOB) {
                    log.info("\nColumn " + projectName + "_file.file_content is already in BLOB.");
                }
                else {
                    retProject = alterTableFile(projectName);
                    // ret can only turn true, so a later project that fails does not cancel an
                    // earlier project's success.
                    if (retProject) ret = true;
                }

                // alter table detail
                int columnType = getColumnType(projectName+"_detail", "detail");
                if (columnType == Types.CLOB) {
                    log.info("\nColumn " + projectName + "_detail.detail is already of CLOB type.");
                }
                else if (columnType == Types.VARCHAR){
                    retProject = alterTableDetail2(projectName);
                    if (retProject) ret = true;
                }
                else {
                    retProject = alterTableDetail(projectName);
                    if (retProject) ret = true;
                }
            }
        }

        return ret;
    }

    private boolean alterTableFile(String projectName) throws DBException {
        boolean ret = false;
        ConnectionPool pool = ConnectionPool.getPool("bugzero");
        Connection conn = null;
        Statement stmt = null;
        String sql = null;

        int count = 0;
        try {
            long start = System.currentTimeMillis();
            conn = pool.checkout();
            // The row count is read before any ALTER. It decides both whether the slow-progress
            // message is printed and which conversion path runs below.
            count = getCount(conn, projectName + "_file");
            stmt = conn.createStatement();

            // constraints and indexes
            try {
                sql = "alter table " + projectName + "_file " +
                      "DROP PRIMARY KEY DROP INDEX";
                stmt.executeUpdate(sql);
            } catch (SQLException e1) {
                if (isMissingIndexException(e1))
                    log.info(sql + System.getProperty("line.separator") + e1.getMessage());
                else
                    log.error(sql, e1);
            }
            try {
                sql = "alter table " + projectName + "_file " +
                      "DROP CONSTRAINT " + projectName + "3";
                // This drops the foreign key named <project>3, the same name that is recreated at
                // the end of the method.
                stmt.executeUpdate(sql);
            } catch (SQLException e1) {
                if (isMissingIndexException(e1))
                    log.info(sql + System.getProperty("line.separator") + e1.getMessage());
                else
                    log.error(sql, e1);
            }

            // warning message if number of rows is > 1000
            if (count > 1000)
                System.out.println("Changing LONG RAW to BLOB for " + projectName + "_file, rows = " + count + ", this may take a while ...");

            // modify data types to blob
            if (count > 1000) {
                // Above 1000 rows the table is switched to NOLOGGING, converted into an uncached
                // nologging LOB segment, then set back to CACHE and LOGGING. For example, 1500
                // rows runs these four statements, while exactly 1000 rows takes the single MODIFY
                // below.
                sql = "alter table " + projectName + "_file " +
                      "NOLOGGING";
                stmt.executeUpdate(sql);
                sql = "alter table " + projectName + "_file " +
                      "modify (file_content BLOB) LOB (file_content) STORE AS (NOCACHE NOLOGGING)";
                stmt.executeUpdate(sql);
                sql = "alter table " + projectName + "_file " +
                      "modify LOB (file_content) (CACHE)";
                stmt.executeUpdate(sql);
                sql = "alter table " + projectName + "_file " +
                      "LOGGING";
                stmt.executeUpdate(sql);
            }
            else {
                sql = "alter table "+projectName+"_file " +
                      "modify (file_content BLOB)";
                stmt.executeUpdate(sql);
            }

            // constraints and indexes
            sql = "alter table " + projectName + "_file " +
                  "ADD CONSTRAINT " + projectName + "2 PRIMARY KEY(trail_id, filename)";
            // The primary key is recreated as constraint <project>2 over (trail_id, filename). The
            // foreign key <project>3 then points at <project>_trail with cascading delete.
            stmt.executeUpdate(sql);
            sql = "alter table " + projectName + "_file " +
                  "ADD CONSTRAINT " + projectName + "3 FOREIGN KEY(trail_id) " +
                  "REFERENCES " + projectName + "_trail ON DELETE CASCADE";
            stmt.executeUpdate(sql);

            conn.commit();
            ret = true;
            long ts = System.currentTimeMillis();
            // Elapsed time is whole seconds by integer division, so 2500 ms prints as 2.
            System.out.println("\nChanged LONG RAW to BLOB for " + projectName + "_file, rows = " + count + ", ts (s) = " + ((ts - start)/1000));
        } catch (SQLException SQLe) {
            // Any SQLException outside the two drop blocks skips the remaining statements, hands
            // the connection to cleanUp and leaves ret false. The finally block closes the
            // statement and checks the connection back in on every path.
            cleanUp(SQLe, conn);
            log.warn("Failed Patch 62c: " + sql, SQLe);
        } finally {
            close(stmt);
            checkin(conn);
        }
        return ret;
    }

    /**
     * Picks out the drop failures that are tolerated by looking for a fixed Oracle error code in
     * the message text. A null message counts as no match.
     */
    private boolean isMissingIndexException(SQLException e) {
        String s = e.getMessage();
        return (s != null && s.indexOf("ORA-02443") != -1);
    }

    /**
     * Follows the same sequence as alterTableFile, applied to <project>_detail.detail and
     * converting to CLOB. Here the foreign key that is dropped and recreated is named <project>4.
     */
    private boolean alterTableDetail(String projectName) throws DBException {
        boolean ret = false;
        ConnectionPool pool = ConnectionPool.getPool("bugzero");
        Connection conn = null;
        Statement stmt = null;
        String sql = null;

        int count = 0;
        try {
            long start = System.currentTimeMillis();
            conn = pool.checkout();
            count = getCount(conn, projectName + "_detail");
            stmt = conn.createStatement();

            // constraints and indexes
            try{
                sql = "alter table " + projectName + "_detail " +
                      "DROP PRIMARY KEY DROP INDEX";
                stmt.executeUpdate(sql);
            }catch(SQLException E){
                if (isMissingIndexException(E))
                    log.info(sql + System.getProperty("line.separator") + E.getMessage());
                else
                    log.error(sql, E);
            }
            try {
                sql = "alter table " + projectName + "_detail " +
                      "DROP CONSTRAINT " + projectName + "4";
                stmt.executeUpdate(sql);
            } catch (SQLException E) {
                if (isMissingIndexException(E))
                    log.info(sql + System.getProperty("line.separator") + E.getMessage());
                else
                    log.error(sql, E);
            }

            // warning message if number of rows is > 1000
            if (count > 1000)
                System.out.println("Changing LONG to CLOB for " + projectName + "_detail, rows = " + count + ", this may take a while ...");

            // modify data types to clob
            if (count > 1000) {
                sql = "alter table " + projectName + "_detail " +
                      "NOLOGGING";
                stmt.executeUpdate(sql);
                sql = "alter table " + projectName + "_detail " +
                      "modify (detail CLOB) LOB (detail) STORE AS (NOCACHE NOLOGGING)";
                stmt.executeUpdate(sql);
                sql = "alter table " + projectName + "_detail " +
                      "modify LOB (detail) (CACHE)";
                stmt.executeUpdate(sql);
                sql = "alter table " + projectName + "_detail " +
                      "LOGGING";
                stmt.executeUpdate(sql);
            }
            else {
                sql = "alter table "+projectName+"_detail " +
                      "modify (detail CLOB)";
                stmt.executeUpdate(sql);
            }

            // constraints and indexes
            sql = "alter table "+projectName+"_detail " +
                  "ADD PRIMARY KEY(trail_id)";
            // Unlike the _file table, the primary key on trail_id is added here without a
            // constraint name.
            stmt.executeUpdate(sql);
            sql = "alter table "+projectName+"_detail " +
                  "ADD CONSTRAINT " + projectName + "4 FOREIGN KEY(trail_id) " +
                  "REFERENCES " + projectName + "_trail ON DELETE CASCADE";
            stmt.executeUpdate(sql);

            conn.commit();
            ret = true;
            long ts = System.currentTimeMillis();
            System.out.println("\nChanged LONG to CLOB for " + projectName + "_detail, rows = " + count + ", ts (s) = " + ((ts - start)/1000));
        }catch(SQLException SQLe){
            cleanUp(SQLe, conn);
            log.warn("Failed Patch 62c: " + sql, SQLe);
        }finally{
            close(stmt);
            checkin(conn);
        }
        return ret;
    }

    /**
     * Used when detail is VARCHAR. Instead of modifying the column, it adds a CLOB column
     * detailclob, copies every row's detail into it, drops detail and renames detailclob to
     * detail, then restores the keys. It reads no row count, so there is no NOLOGGING path and no
     * progress warning.
     */
    private boolean alterTableDetail2(String projectName) throws DBException {
        boolean ret = false;
        ConnectionPool pool = ConnectionPool.getPool("bugzero");
        Connection conn = null;
        Statement stmt = null;
        String sql = null;

        try {
            long start = System.currentTimeMillis();
            conn = pool.checkout();
            stmt = conn.createStatement();

            // constraints and indexes
            try{
                sql = "alter table " + projectName + "_detail " +
                      "DROP PRIMARY KEY DROP INDEX";
                stmt.executeUpdate(sql);
            }catch(SQLException E){
                // Here every drop failure is logged at error level with no missing-key check, but
                // the conversion still goes on to the next step.
                log.error(sql, E);
            }
            try{
                sql = "alter table " + projectName + "_detail " +
                      "DROP CONSTRAINT " + projectName + "4";
                stmt.executeUpdate(sql);
            }catch(SQLException E){
                log.error(sql, E);
            }

            // add new column, populate it, drop old column, and rename new column
            sql = "alter table " + projectName + "_detail add detailclob CLOB";
            // These four steps must run in this order. The copy needs both columns present, and
            // the rename can only take the name detail once the old column is gone.
            stmt.executeUpdate(sql);
            sql = "update " + projectName + "_detail set detailclob=detail";
            stmt.executeUpdate(sql);
            sql = "alter table " + projectName + "_detail drop column detail";
            stmt.executeUpdate(sql);
            sql = "alter table " + projectName + "_detail rename column detailclob to detail";
            stmt.executeUpdate(sql);

            // constraints and indexes
            sql = "alter table "+projectName+"_detail " +
                  "ADD PRIMARY KEY(trail_id)";
            stmt.executeUpdate(sql);
            sql = "alter table "+projectName+"_detail " +
                  "ADD CONSTRAINT " + projectName + "4 FOREIGN KEY(trail_id) " +
                  "REFERENCES " + projectName + "_trail ON DELETE CASCADE";
            stmt.executeUpdate(sql);

            conn.commit();
            ret = true;
            long ts = System.currentTimeMillis();
            // As in the other conversions, the duration is printed in whole seconds by integer
            // division.
            System.out.println("\nChanged VARCHAR2 to CLOB for " + projectName + "_detail, " + ((ts - start)/1000) + " s");
        }catch(SQLException SQLe){
            cleanUp(SQLe, conn);
            log.warn("Failed Patch 62c: " + sql, SQLe);
        }finally{
            close(stmt);
            checkin(conn);
        }
        return ret;
    }
}
