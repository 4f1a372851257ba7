/*
 * Replaces each project's issue table with a new entry table and moves dependent data and metadata
 * over to it. For every project, createEntryTable builds <project>_entry and copies rows from
 * <project>_issue. Only projects whose entry table was newly created then go through the
 * trail-table rebuild, the sequence rename and the issue-table drop, in that order. After that,
 * field metadata is renumbered once for all projects. Each step checks out its own connection from
 * the "bugzero" pool, commits its own work, and checks the connection back in inside a finally
 * block.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLProc;
import com.websina.persistence.SQLStringParser;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class Patch30 extends Patch {
    
    public Patch30(Properties props, Log log) {
        super(props, log);
    }
    
    public boolean doPatch() throws DBException {
        boolean patched = false;
        // The project list becomes an array so that the created flags below can share its indices.
        String[] projects = (String[])getProjectList().toArray(new String[0]);
        // created[i] records whether projects[i] got a new entry table in this run, and each later
        // step runs only for those projects.
        boolean[] created = new boolean[projects.length];
        for (int i=0; i<projects.length; i++) {
            created[i] = createEntryTable(projects[i]);
            if (created[i]) {
                patched = true;
            }
        }
        // When no entry table was created, nothing else runs, so running the patch again after it
        // has fully applied changes nothing and returns false.
        if (patched) {
            // Each step has its own loop, so all trail tables are rebuilt before any sequence is
            // renamed or issue table dropped. A DBException from alterTrailTable therefore stops
            // the patch before any issue table is removed.
            for (int i=0; i<projects.length; i++) {
                if (created[i]) alterTrailTable(projects[i]);
            }
            for (int i=0; i<projects.length; i++) {
                if (created[i]) resetSequence(projects[i]);
            }
            for (int i=0; i<projects.length; i++) {
                if (created[i]) removeIssueTable(projects[i]);
            }
            // Runs once rather than per project because fieldset and fieldname carry no project
            // prefix in these statements.
            resetField();
        }
        return patched;
    }
    
    
    /**
     * Returns true only when the table was created and filled. It returns false when the schema
     * already lists the table, or when any SQLException occurs; that failure is logged rather than
     * thrown, so doPatch simply skips the project.
     */
    private boolean createEntryTable(String project) throws DBException {
        boolean patched = false;
        String entryTable = project + "_entry";
        // The schema key is lowercased before lookup: project "Web" is checked as
        // "table.web_entry".
        if(schema.containsKey("table." + entryTable.toLowerCase())) {
            // this table already exists            
            return patched;
        }
        
        ConnectionPool db = ConnectionPool.getPool("bugzero");
        
        Connection conn = null;
        Statement stmt = null;
        String sql = null;
        try {
            conn = db.checkout();
            stmt = conn.createStatement();
                        
            // create the entry table
            StringBuffer buf = new StringBuffer("CREATE TABLE ")
                .append(project).append("_entry (")
                .append("entry_id INT NOT NULL,")
                .append("synopsis VARCHAR(255) NOT NULL,")
                .append("assignable VARCHAR(255) NOT NULL,")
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
                .append("PRIMARY KEY (entry_id)")
                .append(')');
            sql = buf.toString();
            // remove qualifier 
            sql = SQLStringParser.make(sql).getRawString();                                    
            // The entry table must exist before the INSERT below, which copies into it.
            stmt.executeUpdate(sql); 
            
            // copy data from issue table
            buf = new StringBuffer("INSERT INTO ").append(project).append("_entry ")
                .append("(entry_id, synopsis, assignable,")
                .append("field_1,field_2,field_3,field_4,field_5,field_6,field_7,field_8,")
                .append("field_9,field_10,field_19,field_20)")
                .append(" SELECT ")
                .append("issue_id, synopsis, project_area,")
                .append("field_1,field_2,field_3,field_4,field_5,field_6,field_7,field_8,")
                .append("field_9,field_10,field_11,field_12")
                .append(" FROM ").append(project).append("_issue");
            // Columns are mapped by position: issue_id to entry_id, project_area to assignable,
            // field_1..field_10 unchanged, and field_11 and field_12 into field_19 and field_20.
            // field_11..field_18 stay null. resetField later renumbers the metadata to match.
            sql = buf.toString();            
            stmt.executeUpdate(sql);            
            
            // One commit covers the create and the copy on this connection, before a later step
            // drops the issue table the rows came from.
            conn.commit();     
            System.out.println("\nCreated new table " + project + "_entry .....\n");
            
            patched = true;
        }
        catch (SQLException ex) {
            // cleanUp receives the exception and connection before finally hands the connection
            // back to the pool.
            cleanUp(ex, conn);
            System.out.println(sql);
            String msg = ex.getMessage();            
            // The failure goes to the log and the method returns false instead of throwing.
            Log.info("Failed Patch 30: " + msg);
        }
        finally {
            close(stmt);
            checkin(conn); 
        }
        
        return patched;
    }
    
    
    /**
     * Rebuilds <project>_trail with renamed columns: issue_id becomes entry_id, issue_type becomes
     * category, and issue_description becomes detail. The data goes through a _temp copy because
     * the original must be dropped and recreated. Returns true on success, and any SQLException is
     * rethrown as a DBException after cleanUp.
     */
    private boolean alterTrailTable(String project) throws DBException {
        ConnectionPool db = ConnectionPool.getPool("bugzero");
        
        Connection conn = null;
        Statement stmt = null;
        String sql = null;
        int version = 0;
        
        String trailTable = project + "_trail";
        try {
            conn = db.checkout();
            stmt = conn.createStatement();
                        
            // The database type is matched by substring below, so a value containing "oracle"
            // passes both the non-MySQL checks and the Oracle checks.
            String database = schema.getProperty("database");
            
            // The cascade clause is appended to the new foreign key from the trail table to the
            // entry table.
            String cascade = cascade();
            
            // create the tmp trail table
            StringBuffer buf = new StringBuffer("CREATE TABLE ")
                .append(trailTable).append("_temp (")
                .append("trail_id INT NOT NULL,")
                .append("issue_id INT NOT NULL,") 
                .append("issue_type VARCHAR(50),")
                .append("severity VARCHAR(50),")
                .append("priority VARCHAR(50),")
                .append("state VARCHAR(50) NOT NULL,")
                .append("author VARCHAR(50) NOT NULL,")
                .append("responsible VARCHAR(50),")            
                .append("issue_description LONGTEXT NOT NULL,")
                .append("ts TIMESTAMP NOT NULL,")
                .append("cc_mail VARCHAR(255)")
                .append(")");                
            sql = buf.toString();
            // remove qualifier 
            sql = SQLStringParser.make(sql).getRawString();                        
            // The temp table keeps the old column names, so the first copy is column for column.
            stmt.executeUpdate(sql); 
            
            // copy data from trail table
            buf = new StringBuffer("INSERT INTO ").append(trailTable).append("_temp (")
                .append("trail_id, issue_id, issue_type, severity, priority, state, author, responsible, ")
                .append("issue_description, ts, cc_mail)")
                .append(" SELECT ")
                .append("trail_id, issue_id, issue_type, severity, priority, state, author, responsible, ")
                .append("issue_description, ts, cc_mail")
                .append(" FROM ").append(trailTable);
            sql = buf.toString();            
            stmt.executeUpdate(sql);  
            
            
            // Constraint <project>3 on <project>_file is later re-added against
            // <project>_trail(trail_id). It is dropped here so the DROP TABLE below can succeed on
            // non-MySQL databases.
            if (database.indexOf("mysql") == -1) {
				// remove the foreign key to delete the table for all database except MySQL
                sql = removeFK(project + "3", project + "_file", database);
                stmt.executeUpdate(sql);  
            }
            
            // On Oracle, constraint <project>4 on <project>_detail also refers to the trail table,
            // so it is dropped as well.
            if (database.indexOf("oracle") != -1) {
				// remove the foreign key to delete the table for oracle
                sql = removeFK(project + "4", project + "_detail", database);
                stmt.executeUpdate(sql);  
            }
            
            // remove orginial trail table
            sql = "Drop table " + trailTable;
            // From here until the copy back, the trail rows exist only in the _temp table.
            stmt.executeUpdate(sql);  
            
            System.out.println("\nRemoved the trail table to be re-created.....\n");
            
            String constraint = "";
            // The constraint is skipped for MySQL. It starts with a comma so that it follows the
            // PRIMARY KEY clause; for project "web" it reads ",CONSTRAINT web9 FOREIGN KEY
            // (entry_id) REFERENCES web_entry " followed by the cascade text.
            if (database.indexOf("mysql") == -1) {
                constraint = new StringBuffer(",CONSTRAINT ").append(project).append("9 FOREIGN KEY (entry_id) ")
                    .append("REFERENCES ").append(project).append("_entry ").append(cascade).toString();
            }
            // create the new trail table
            buf = new StringBuffer("CREATE TABLE ")
                .append(trailTable).append('(')
                .append("trail_id INT NOT NULL,")
                .append("entry_id INT NOT NULL,") 
                .append("category VARCHAR(50),")
                .append("severity VARCHAR(50),")
                .append("priority VARCHAR(50),")
                .append("state VARCHAR(50) NOT NULL,")
                .append("author VARCHAR(50) NOT NULL,")
                .append("responsible VARCHAR(50),")            
                .append("detail LONGTEXT NOT NULL,")
                .append("ts TIMESTAMP NOT NULL,")
                .append("cc_mail VARCHAR(255),")
                .append("PRIMARY KEY (trail_id) ")
                .append(constraint)
                .append(')');                
            sql = buf.toString();
            // remove qualifier 
            sql = SQLStringParser.make(sql).getRawString();                        
            stmt.executeUpdate(sql); 
            
            // copy data into new trail table
            buf = new StringBuffer("INSERT INTO ").append(trailTable).append("(")
                .append("trail_id, entry_id, category, severity, priority, state, author, responsible, ")
                .append("detail, ts, cc_mail)")
                .append(" SELECT ")
                .append("trail_id, issue_id, issue_type, severity, priority, state, author, responsible, ")
                .append("issue_description, ts, cc_mail")
                .append(" FROM ").append(trailTable).append("_temp");
            // The copy back applies the column renames and keeps trail_id values unchanged, so
            // rows in the file and detail tables still match when their keys are re-added.
            sql = buf.toString();            
            stmt.executeUpdate(sql);    
            
            // remove the temp trail table
            sql = "Drop table " + trailTable + "_temp";
            // The temp table is dropped only after its rows are back in the rebuilt trail table.
            stmt.executeUpdate(sql);            
            
            // create indexes for the trail table
            sql = "CREATE INDEX " + project + "1 ON " + trailTable +" (entry_id)";
            stmt.executeUpdate(sql);             
            
            sql = "CREATE INDEX " + project + "7 ON " + trailTable +" (ts DESC)";
            stmt.executeUpdate(sql);  
            
            
            // The foreign keys are re-added under the same database conditions under which they
            // were removed.
            if (database.indexOf("mysql") == -1) {
                // re-add the foreign key of the file table
                sql = addFK(project + "3", project + "_file", "trail_id", 
                    project + "_trail", database);
                stmt.executeUpdate(sql);  
            }
            
            if (database.indexOf("oracle") != -1) {
                // re-add the foreign key of the detail table
                sql = addFK(project + "4", project + "_detail", "trail_id", 
                    project + "_trail", database);
                stmt.executeUpdate(sql);  
            }
            
            // Commits every step above on this single connection.
            conn.commit();
            System.out.println("\nRe-created trail tables succeeded .....\n");
            version = 1;
        } 
        catch (SQLException ex) {
            cleanUp(ex, conn);
            System.out.println("Error SQL=" + sql + "\n");
            throw new DBException(ex);          
        }   
        finally {            
            close(stmt);
            checkin(conn);        
        }
        
        return (version == 1);
    }
    
    
    
    
    
    /**
     * Renames the SEQUENCE row <project>_issue_seq to <project>_entry_seq. Only SEQ_NAME changes,
     * so whatever else the row holds stays under the new name.
     */
    private void resetSequence(String project) throws DBException {        
        ConnectionPool db = ConnectionPool.getPool("bugzero");
        Connection conn = null;        
        Statement stmt = null;
        
        SQLProc p = null;
        String sql = null;
        try {
            conn = db.checkout();
            stmt = conn.createStatement();
            
            // SQLProc binds the values into a literal SQL string with getSqlString, which then
            // runs on a plain Statement.
            p = SQLStringParser.make("UPDATE SEQUENCE SET SEQ_NAME=? WHERE SEQ_NAME=?");
            p.setString(1, project + "_entry_seq");
            p.setString(2, project + "_issue_seq");
            
            sql = p.getSqlString();
            stmt.executeUpdate(sql);            
            conn.commit();             
            System.out.println("\nReset sequence for " + project + "_issue .....\n");
        } 
        catch(SQLException ex) {
            cleanUp(ex, conn);
            System.out.println(sql);
            throw new DBException(ex);
        }
        finally {
            close(stmt);
            checkin(conn);
        }
    } 
    
    /**
     * Moves field numbers 11 and 12 to 19 and 20 in fieldset and fieldname, including the field_N
     * labels. This matches where createEntryTable copied field_11 and field_12.
     */
    private void resetField() throws DBException {
        ConnectionPool db = ConnectionPool.getPool("bugzero");
        Connection conn = null;        
        Statement stmt = null;
        
        try {
            conn = db.checkout();
            stmt = conn.createStatement();  
            
            // Each target number differs from every source number, so the order of these updates
            // cannot move a row twice.
            stmt.executeUpdate("UPDATE fieldset SET field_name=19 WHERE field_name=11");
            stmt.executeUpdate("UPDATE fieldset SET field_name=20 WHERE field_name=12");
            
            stmt.executeUpdate("UPDATE fieldname SET field_name=19 WHERE field_name=11");
            stmt.executeUpdate("UPDATE fieldname SET field_name=20 WHERE field_name=12");
            
            stmt.executeUpdate("UPDATE fieldname SET field_label='field_19' WHERE field_label='field_11'");
            stmt.executeUpdate("UPDATE fieldname SET field_label='field_20' WHERE field_label='field_12'");
            
            conn.commit();
            System.out.println("\nReset 11 and 12 in fieldset and field name ...\n"); 
        } 
        catch (SQLException ex) {
            cleanUp(ex, conn);
            throw new DBException(ex);
        } 
        finally {
            close(stmt);
            checkin(conn);
        }
    }   
    
    
    /**
     * Drops <project>_issue once its rows are in the entry table. An SQLException is logged and
     * swallowed, so the remaining projects and resetField still run.
     */
    private void removeIssueTable(String project) throws DBException {
        
        ConnectionPool db = ConnectionPool.getPool("bugzero");
        Connection conn = null;        
        Statement stmt = null;
        
        try {
            conn = db.checkout();
            stmt = conn.createStatement();  
            
            stmt.executeUpdate("drop table " + project + "_issue"); 
            
            conn.commit();
            stmt.close();
            
            System.out.println("\nDropped table " + project + "_issue .....\n");
        } 
        catch (SQLException ex) {
            cleanUp(ex, conn);
            Log.info(ex.getMessage());
            return;
        } 
        finally {
            close(stmt);
            checkin(conn);
        }
    }
}
