/*
 * Rebuilds the shared assignment table: project_area is renamed to assignable and area_order to
 * sort_order, with a primary key on (project_id, assignable) and, except on MySQL, foreign keys to
 * project and person. Rows go to assignment_temp, the original is dropped and recreated, and the
 * rows are copied back, all on one connection with a single commit. After the commit, the schema
 * properties record the new column name. An SQLException is rethrown as a DBException after
 * cleanUp.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLStringParser;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class Patch30b extends Patch {
    
    public Patch30b(Properties props, Log log) {
        super(props, log);
    }
    
    public boolean doPatch() throws DBException {
        // Returns true when alterTable completes; otherwise alterTable throws.
        return alterTable();        
    }
    
    
    private boolean alterTable() throws DBException {
        ConnectionPool db = ConnectionPool.getPool("bugzero");
        
        Connection conn = null;
        Statement stmt = null;
        String sql = null;
        int version = 0;
        
        try {
            conn = db.checkout();
            stmt = conn.createStatement();
            
            // create the tmp assignment table            
            StringBuffer buf = new StringBuffer("CREATE TABLE assignment_temp (")
                .append("project_id VARCHAR(50) NOT NULL,")
                .append("project_area VARCHAR(200) NOT NULL,")
                .append("person_id INT NOT NULL,")
                .append("area_order INT NOT NULL)");
            sql = buf.toString();
            // remove qualifier
            sql = SQLStringParser.make(sql).getRawString();
            // The temp table keeps the old column names, so the first copy is column for column.
            stmt.executeUpdate(sql);
            
            // copy data from assignment table
            buf = new StringBuffer("INSERT INTO ").append("assignment_temp (")
                .append("project_id, project_area, person_id, area_order) ")
                .append("SELECT ")
                .append("project_id, project_area, person_id, area_order ")
                .append("FROM ").append("assignment");
            sql = buf.toString();
            stmt.executeUpdate(sql);
            
            // remove the orignial assignment table
            sql = "Drop table assignment";
            // From here until the copy back, the assignment rows exist only in assignment_temp.
            stmt.executeUpdate(sql);
            
			// get the database name from schema
            String database = schema.getProperty("database");
            
			// the default, for all database
            String cascadeClause = "ON DELETE CASCADE";
			
            // For a database value containing "access" or "sybase", the foreign keys are written
            // with no ON DELETE clause.
            if (database.indexOf("access") != -1 || 
                    database.indexOf("sybase") != -1 ) {
				// Access and sybase
                cascadeClause = "";
            }
            
			// decide whether a table has a foreign key reference
            String foreignKeys = "";
            // The cascade text is appended after the person constraint only, so it applies to that
            // key and not to the project key.
            if (database.indexOf("mysql") == -1) {
				foreignKeys = new StringBuffer(",CONSTRAINT assignment_project ")
					.append("FOREIGN KEY (project_id) REFERENCES project,")
					.append("CONSTRAINT assignment_person ")
					.append("FOREIGN KEY (person_id) REFERENCES person ")
					.append(cascadeClause).toString();
            }
            
            // create the assignment table
            buf = new StringBuffer("CREATE TABLE assignment (")
                .append("project_id VARCHAR(50) NOT NULL,")
                .append("assignable VARCHAR(200) NOT NULL,")
                .append("person_id INT NOT NULL,")
                .append("sort_order INT NOT NULL,")
                .append("CONSTRAINT assignment_pk PRIMARY KEY (project_id, assignable) ")
                .append(foreignKeys)
                .append(")");
            sql = buf.toString();
            // remove qualifier
            sql = SQLStringParser.make(sql).getRawString();
            stmt.executeUpdate(sql);
            
            
            // copy data from temp table
            buf = new StringBuffer("INSERT INTO ").append("assignment (")
                .append("project_id, assignable, person_id, sort_order) ")
                .append("SELECT ")
                .append("project_id, project_area, person_id, area_order ")
                .append("FROM ").append("assignment_temp");
            // Columns are mapped by position: project_area to assignable and area_order to
            // sort_order.
            sql = buf.toString();
            stmt.executeUpdate(sql);
            
            // remove the temp assignment table
            sql = "Drop table assignment_temp";
            stmt.executeUpdate(sql);
            
            conn.commit();
            // The schema property is set only after the commit succeeds, so a failed run leaves it
            // unchanged.
            schema.setProperty("column.assignment.assignable", "assignable");
            System.out.println("\nAlter assignment table succeeded .....\n");
            version = 1;
        }
        catch (SQLException ex) {
            cleanUp(ex, conn);
            System.out.println("Error:\n" + sql);
            ex.printStackTrace();
            throw new DBException(ex);
        }
        finally {
            close(stmt);
            checkin(conn);
        }
        
        return (version == 1);
    }
}
