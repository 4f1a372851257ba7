/*
 * Moves the issue_type, severity, priority and state lists of each project row into the fieldset
 * table, then drops those four columns from the project table. getProjectMap reads every row into
 * a map of project id to per-column arrays. doPatch passes each project's map to
 * alterFieldSetTable, and dropProjectTableColumns runs only when every project was written. Each
 * step checks out and returns its own connection.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLFileParser;
import com.websina.persistence.SQLProc;
import com.websina.util.StringUtil;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class Patch26 extends Patch {

	public Patch26(Properties pr, Log log) {
		super(pr,log);
	}

  public boolean doPatch() throws DBException {

    Map projects = getProjectMap();
    // An empty map starts result at false, so no columns are dropped when no rows were read.
    boolean result = !projects.isEmpty();
		Iterator keys = projects.keySet().iterator();
		while (keys.hasNext()) {
			String projectName = (String)(keys.next());
			Map fields = (Map)(projects.get(projectName));
			if (fields != null) {
				// The call comes before && result so it still runs for every project after an
				// earlier one fails; with projects a and b where a fails, b is still written but
				// result ends false.
				result = alterFieldSetTable(projectName, fields) && result;
			}
		}

		// Dropping only after every project succeeded keeps the source lists in place if any
		// insert failed.
		if (result == true) {
			dropProjectTableColumns();
		}

		return result;

	}

	private Map getProjectMap() throws DBException {

    ConnectionPool pool = ConnectionPool.getPool("bugzero");
		Connection con = null;
		Statement stmt = null;

		// Load the field lists from the project table
		String sql = "select project_id,issue_type,severity,priority,state from project";

		Map projects = new HashMap();

    try {

      // Connect to the database
      con = pool.checkout();
      stmt = con.createStatement();

			// Get all the issue types from the table
      ResultSet rs = stmt.executeQuery(sql);
			// A column that is null in a row gets no entry, so alterFieldSetTable skips that
			// category for the project; the id is trimmed before use as the key.
			while (rs.next()) {
				Map fields = new HashMap();
				String projectId = rs.getString(1).trim();
				String list = rs.getString(2);

				if (list != null) {
					fields.put("issue_type",StringUtil.makeArray(list));
				}

				list = rs.getString(3);
				if (list != null) {
					fields.put("severity",StringUtil.makeArray(list));
				}

				list = rs.getString(4);
				if (list != null) {
					fields.put("priority",StringUtil.makeArray(list));
				}

				list = rs.getString(5);
				if (list != null) {
					fields.put("state",StringUtil.makeArray(list));
				}

				projects.put(projectId,fields);

			}

	    rs.close();

    } catch (SQLException sqle) {
      cleanUp(sqle, con);
			Log.error("Failed Patch 26\n" + sql, sqle);
    } finally {
      close(stmt);
      checkin(con);
    }

		return projects;

	}

  private boolean alterFieldSetTable(String projectId, Map fields) throws DBException {
    // Fill the fieldset table
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection con = null;
    Statement stmt = null;
    boolean result = false;

    try {

      // Connect to the database
      con = pool.checkout();
      stmt = con.createStatement();

      // One SQL template is reused for every insert; each pass sets all four parameters again
      // before getSqlString, so no value carries over from the previous row.
      SQLProc nsql = SQLFileParser.make("new_field");
      String[] items = (String[])(fields.get("issue_type"));
			if (items != null) {
				for (int i=0; i<items.length;i++) {
					// Parameter 1 is the item's position in its list, 2 its text, 3 a fixed code
					// per category, and 4 the project id; a list of Bug and Feature yields two
					// inserts with positions 0 and 1.
					nsql.setInt(1,i);
					nsql.setString(2,items[i]);
					nsql.setInt(3,-4);
					nsql.setString(4,projectId);
					stmt.executeUpdate(nsql.getSqlString());
				}
			}

			items = (String[])(fields.get("severity"));
			if (items != null) {
				for (int i=0; i<items.length;i++) {
					nsql.setInt(1,i);
					nsql.setString(2,items[i]);
					nsql.setInt(3,-5);
					nsql.setString(4,projectId);
					stmt.executeUpdate(nsql.getSqlString());
				}
			}

			items = (String[])(fields.get("priority"));
			if (items != null) {
				for (int i=0; i<items.length;i++) {
					nsql.setInt(1,i);
					nsql.setString(2,items[i]);
					nsql.setInt(3,-6);
					nsql.setString(4,projectId);
					stmt.executeUpdate(nsql.getSqlString());
				}
			}

			items = (String[])(fields.get("state"));
			if (items != null) {
				for (int i=0; i<items.length;i++) {
					nsql.setInt(1,i);
					nsql.setString(2,items[i]);
					nsql.setInt(3,-3);
					nsql.setString(4,projectId);
					stmt.executeUpdate(nsql.getSqlString());
				}
			}

			// A single commit covers every category; a failure part way passes to cleanUp and the
			// method returns false.
			con.commit();

      // Print message
      System.out.println("\nAdded issue_type, severity, etc to the fieldset table for project:" + projectId + " .....");
      return true;

    } catch (SQLException sqle) {
      cleanUp(sqle, con);
			Log.warn("Add issue_type, severity, etc to fieldset table for project:" + projectId + " failed .... might already exist");

    } finally {
      close(stmt);
      checkin(con);
    }

    return result;

  }

  private void dropProjectTableColumns()  throws DBException{

    // Alter project table
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection con = null;
    Statement stmt = null;

    try {

      // Connect to the database
      con = pool.checkout();
      stmt = con.createStatement();

			// Each drop runs in turn, so a failure stops at that column and leaves the later ones
			// in place.
			stmt.executeUpdate("ALTER TABLE project DROP COLUMN issue_type");
			stmt.executeUpdate("ALTER TABLE project DROP COLUMN severity");
			stmt.executeUpdate("ALTER TABLE project DROP COLUMN priority");
			stmt.executeUpdate("ALTER TABLE project DROP COLUMN state");

			con.commit();

      // Print message
      System.out.println("Dropped issue_type, severity, etc columns from the project table.....\n");

    } catch (SQLException sqle) {
      cleanUp(sqle, con);
			Log.warn("Drop columns from the project table failed ...... If you are using DB2 or PostgreSql,\nno need to worry, you cannot drop columns.");

    } finally {
      close(stmt);
      checkin(con);
    }

  }

}
