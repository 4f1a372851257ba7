/*
 * Creates the groupcode table and fills it with one row per group name read from the conf/group
 * properties. doPatch loads the names first, then creates the table, and inserts only when
 * creation succeeded, so an already existing table gets no new rows. A RuntimeException in these
 * steps is caught and a message printed, and the result reached so far is returned.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLProc;
import com.websina.persistence.SQLStringParser;
import com.websina.util.PropertyLoader;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public class Patch27 extends Patch {

  public Patch27(Properties pr, Log log) {
    super(pr,log);
  }

  public boolean doPatch() throws DBException {

    boolean result = false;

      Set groupNames = null;
    try {
      // Loading comes first so that a failure to read the file stops the patch before any table is
      // created.
      groupNames = loadFromFile();
      result = createGroupTable();
      if (result == true) {
        result = addGroup(groupNames);
      }

    } catch (RuntimeException re) {
      // No group.properties file exist
      System.out.println("\n\n         ERROR!!!!!!!!!!!!!!!!");
      System.out.println("Please copy the existing group.properties file over to complete the upgrade!\n");
    }

    return result;

  }

  private boolean createGroupTable() throws DBException {
    // Create Table
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection con = null;
    Statement stmt = null;
    boolean result = false;
		String createSql = "CREATE TABLE groupcode (name VARCHAR(50) NOT NULL)";
    String sql = createSql;

    try {

      // Connect to the database
      con = pool.checkout();
      stmt = con.createStatement();

      // Create groupcode table
      SQLStringParser nsql = SQLStringParser.make(createSql);
      sql = nsql.getRawString();
      stmt.executeUpdate(sql);

      con.commit();

      // Print message
      System.out.println("\nTable groupcode created .....\n");
      return true;

    } catch (SQLException sqle) {
      cleanUp(sqle, con);
      Log.error("Failed Patch 27\n" + sql, sqle);

    } finally {
      close(stmt);
      checkin(con);
    }

    return result;

  }

  private boolean addGroup(Set groupNames) throws DBException {
    // Fill Table
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection con = null;
    Statement stmt = null;
    boolean result = false;

    try {

      // Connect to the database
      con = pool.checkout();
      stmt = con.createStatement();

      // Insert each group
      Iterator iter = groupNames.iterator();
      while (iter.hasNext()) {
        String groupName = (String)iter.next();
        // The name is placed into the statement by setString on the template rather than by string
        // concatenation. An empty set inserts nothing and still returns true after the commit.
        SQLProc nsql = SQLStringParser.make("insert into groupcode (name) VALUES (?)");
        nsql.setString(1,groupName);
        stmt.executeUpdate(nsql.getSqlString());
      }

      con.commit();
			stmt.close();

      // Print message
      System.out.println("Added groups from the file to the groupcode table .....\n");
      return true;

    } catch (SQLException sqle) {
      cleanUp(sqle, con);
      Log.warn("Failed to add groups to the groupcode table, make sure they already exist .....");

    } finally {
      close(stmt);
      checkin(con);
    }

    return result;

  }

  private Set loadFromFile() {
		Properties props = PropertyLoader.getProperties("conf/group");
		Iterator allKeys = props.keySet().iterator();
		Set groupNames = new HashSet();

		while (allKeys.hasNext()) {
			String key = (String)(allKeys.next());
			// Only keys are used and values are ignored; a key such as group.admin becomes admin.
			// The set drops duplicate names, and because it is a HashSet the insert order is not
			// defined.
			if (key.indexOf("group.") != -1) {
				groupNames.add(key.substring("group.".length()));
			}
		}

		return groupNames;

	}


}
