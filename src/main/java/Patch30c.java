/*
 * Rewrites stored text that still uses old column and field names, both in database rows and in
 * two template files. Per-project _query.show_columns and _filter.filter_name, and
 * project.email_subject and email_body, get project_area, issue_type, issue_description and
 * issueId replaced with their new names. The email_subject and email_body templates get issueId
 * replaced with entryId. Each table step uses its own connection and logs its own failure, so
 * doPatch returns true if any step returned true.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLProc;
import com.websina.persistence.SQLStringParser;
import com.websina.util.FileUtil;
import com.websina.util.ResourceFile;
import com.websina.util.StringUtil;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public class Patch30c extends Patch {
    
    
    public Patch30c(Properties props, Log log) {
        super(props, log);
    }
    
    
    public boolean doPatch() throws DBException {
        boolean patched = false;
        // alter tables project_query and project_filter        
        String[] projects = (String[])getProjectList().toArray(new String[0]);
        for (int i=0; i<projects.length; i++) {        
            // alterTable returns true whenever its work commits, even if no row needed changing.
            if (this.alterTable(projects[i]+"_query", "show_columns")) {
                patched = true;
            }
        }
        for (int i=0; i<projects.length; i++) {        
            if (this.alterTable(projects[i]+"_filter", "filter_name")) {
                patched = true;
            }
        }
        
        // alter table project for email related items
        if(this.alterTable("project", "email_subject")) {
            patched = true;
        }
        if (this.alterTable("project", "email_body")) {
            patched = true;
        }
        
        // modify template files
        String templateDir = getTemplateDir();        
        
        if (this.alterFile(templateDir, "email_subject")) {
            patched = true;
        }        
        if (this.alterFile(templateDir, "email_body")) {
            patched = true;
        }       
        
        return patched;
    }
    
    
    
    
    /**
     * Replaces every "issueId" with "entryId" line by line, so "see issueId" becomes "see
     * entryId". The file is rewritten only if some line changed. Any exception is logged along
     * with an instruction to edit the file by hand, and the method returns false.
     */
    private boolean alterFile(String templateDir, String fileName) {
        boolean patched = false;
        
        final String FIND = "issueId";
        final String REPLACE = "entryId";
        
        String file = templateDir + fileName;
        try {
            String[] lines = FileUtil.copyFileToTextArray(file, null);
            for (int i=0; i<lines.length; i++) {
                String line = lines[i];
                if (line.indexOf(FIND) != -1) {
                    patched = true;
                    lines[i] = StringUtil.replace(line, FIND, REPLACE);
                }
            }
            if (patched) {
                FileUtil.copyTextArrayToFile(lines, file, null);
            }
        }
        catch (Exception ex) {
            patched = false;
            Log.error(ex);
            Log.error("\n\nYou need manually modify the file '" + fileName 
				+ "' by changing all " + FIND + " to " + REPLACE);
        }
        
        return patched;
    }
    
    
    
    private String getTemplateDir() {
        // The platform separator is added so a bare file name can be appended directly.
        return ResourceFile.getPath("template") + System.getProperty("file.separator");
    }
    
    
    /**
     * For "project", rows are keyed by project_id. For the other tables there is no key column, so
     * the column's own value serves as the map key and as the value matched with LIKE in the WHERE
     * clause.
     */
    private boolean alterTable(String table, String sortOrderColumn) throws DBException {
        
        ConnectionPool db = ConnectionPool.getPool("bugzero");
        
        Connection conn = null;
        Statement stmt = null;
        boolean patched = false;
        String sql = null;
        String whereColumn = null;
        if (table.equals("project")) {
            whereColumn = "project_id";
        }
		
        try {
            conn = db.checkout();
            stmt = conn.createStatement();
            
            StringBuffer buf = new StringBuffer("SELECT ");
            if (whereColumn != null) {
                buf.append(whereColumn).append(',');
            }
            buf.append(sortOrderColumn).append(" FROM ").append(table);
            sql = buf.toString();
            
            // All rows are read into the map and the result set is closed before any UPDATE runs,
            // because executing another statement on the same Statement closes its open ResultSet.
            ResultSet rs = stmt.executeQuery(sql);
            
            HashMap values = new HashMap();
            while (rs.next()) {
                String id = null;
                String sortOrder = null;
                try {
                    if (whereColumn == null) {
                        sortOrder = rs.getString(1);
                        id = sortOrder;
                    }
                    else {
                        id = rs.getString(1);
                        sortOrder = rs.getString(2);
                    }
                }
                catch (SQLException ex) {}
                if (sortOrder != null) {
                    // In unkeyed tables, equal values collapse into one map entry, and the single
                    // UPDATE for that entry matches every row holding that value.
                    values.put(id, sortOrder);
                }
            }
            rs.close();
            
            for (Iterator it=values.keySet().iterator(); (it!=null && it.hasNext());) {
                String id = (String)it.next();
                String sortOrder = (String)values.get(id);
                
                // The replacements run in sequence, so "project_area,issue_type" becomes
                // "assignable,category".
                String newOrder = StringUtil.replace(sortOrder, "project_area", "assignable");
                newOrder = StringUtil.replace(newOrder, "issue_type", "category");
                newOrder = StringUtil.replace(newOrder, "issue_description", "detail");
                newOrder = StringUtil.replace(newOrder, "issueId", "entryId");
                
                // Only values that actually changed are written back.
                if (!newOrder.equals(sortOrder)) {
                    buf = new StringBuffer("UPDATE ").append(table)
                        .append(" SET ")
                        .append(sortOrderColumn).append("=?")
                        .append(" WHERE ");
                    if (whereColumn == null) {
                        buf.append(sortOrderColumn).append(" like ?");
                    }
                    else {
                        buf.append(whereColumn).append("=?");
                    }
                    
                    SQLProc p = SQLStringParser.make(buf.toString());
                    
                    p.setString(1, newOrder);
                    // The second parameter is the old text for unkeyed tables, or the project_id
                    // for the project table.
                    p.setString(2, (whereColumn == null ? sortOrder : id));
                    
                    sql = p.getSqlString();
                    stmt.executeUpdate(sql);
                }
            }
            
            // Query tables also store the sort column name in sort_order, so "issue_id" there
            // becomes "entry_id".
            if (table.indexOf("query") != -1) {
				// need to change issue_id to entry_id                
                sql = new StringBuffer("UPDATE ").append(table)
                    .append(" SET sort_order=?")
                    .append(" WHERE sort_order=?").toString();
                
                SQLProc p = SQLStringParser.make(sql);
                
                p.setString(1, "entry_id");
                p.setString(2, "issue_id");
                
                sql = p.getSqlString();
                stmt.executeUpdate(sql);                
            }
            
            
            conn.commit();
            System.out.println("\nAlter table: " + table + " succeeded .....\n");
            patched = true;
        }
        catch (SQLException ex) {
            // The failure is logged and false is returned, so doPatch still goes on to the
            // remaining tables and files.
            cleanUp(ex, conn);
            System.out.println("\nFailed patch 30c, alter table: " + table);
            System.out.println(sql);
            Log.error(ex);            
        }
        finally {
            close(stmt);
            checkin(conn);
        }
        
        return patched;
    }
    
    
}
