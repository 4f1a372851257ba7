/*
 * Abstract base for schema upgrade steps: each subclass implements doPatch and is built with the
 * schema properties and a log, which the helpers here read. Helpers that run queries check out a
 * connection from the pool named "bugzero" and give it back in a finally block, so a failed query
 * does not hold a pooled connection. The string builders return dialect-specific DDL, picking
 * syntax by substring matches on a database name. The static metadata lookups return index or
 * foreign key names for a table, retrying with the table name upper-cased, and return null when
 * nothing is found.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.DatabaseEntity;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public abstract class Patch extends DatabaseEntity {
  /**
   * Used by getProjectList and getColumnType to report failed SQL; subclasses log through it too.
   */
  protected Log log = null;
  /**
   * Schema description; cascade() reads its "database" entry, and subclasses use its table and
   * column keys to tell whether a patch has already been applied.
   */
  protected Properties schema = null;

  /**
   * Constructor
   */
  protected Patch(Properties schema, Log log) {
    this.schema = schema;
    this.log = log;
  }

  /**
   * Do Patch
   */
  public abstract boolean doPatch() throws DBException;

  /**
   * Returns every project_id, trimmed, so a padded CHAR value such as "p1   " comes back as "p1".
   * If the query fails, the error is logged and the ids collected so far are returned, possibly an
   * empty list, rather than an exception.
   */
  protected List getProjectList() throws DBException {
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    String sql = "select project_id from project";
    Connection con = null;
    Statement stmt = null;
    List list = new ArrayList();

    try {
      con = pool.checkout();
      stmt = con.createStatement();
      ResultSet rset = stmt.executeQuery(sql);

      while (rset.next()) {
        list.add(rset.getString(1).trim());
      }

      rset.close();
    } catch (SQLException e) {
      log.error(sql, e);
    } finally {
      close(stmt);
      checkin(con);
    }

    return list;
  }

  /**
   * The "database" schema property must be set. A name containing "sybase", "access" or "mysql"
   * (for example "mysql5") yields "", and any other name yields "ON DELETE CASCADE".
   */
  protected String cascade() {
    String database = schema.getProperty("database");
    String cascade = (database.indexOf("sybase") != -1
           || database.indexOf("access") != -1 || database.indexOf("mysql") != -1)
           ? null : "ON DELETE CASCADE";

    // Turning null into "" lets callers append the result to DDL without a check.
    return (cascade == null) ? "" : cascade;
  }

  /**
   * Returns true when the lower-cased message contains errMsgFrag, so the fragment must be given
   * in lower case, or when the message carries the code ORA-01430. A null message gives false.
   */
  protected boolean containsColumn(Exception e, String errMsgFrag) {
    String msg = e.getMessage();

    if (msg != null) {
      if ((msg.toLowerCase().indexOf(errMsgFrag) != -1)
              || (msg.indexOf("ORA-01430") != -1)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Rolls back with no SQL text and swallows any DBException, so the caller can log its own
   * message and later steps can still run.
   */
  protected void cleanUp(Exception e, Connection conn) {
    try {
      rollback(e, conn, null);  // clean up for later processing
    } catch (DBException e2) {
    }
  }

  /**
   * Example: removeFK("fk1", "issue", "microsoft") gives "alter table issue DROP fk1"; for any
   * other database name it gives "alter table issue DROP CONSTRAINT fk1".
   */
  protected String removeFK(String keyName, String tableName, String databaseName) {
    String str = "alter table " + tableName;

    if (databaseName.indexOf("microsoft") != -1) {
      str += (" DROP " + keyName);
    } else {
      str += (" DROP CONSTRAINT " + keyName);
    }

    return str;
  }

  /**
   * The cascade clause is left out only for names containing "access" or "sybase", and the test
   * uses the databaseName argument rather than the schema. For example,
   * ("fk1","issue","pid","project","oracle") gives "alter table issue ADD CONSTRAINT fk1 FOREIGN
   * KEY(pid) REFERENCES project ON DELETE CASCADE".
   */
  protected String addFK(String keyName, String tableName, String colName,
                       String refTableName, String databaseName) {
    String cascade = (databaseName.indexOf("access")
           == -1 && databaseName.indexOf("sybase") == -1) ? "ON DELETE CASCADE" : "";
    StringBuffer sqlBuff = new StringBuffer("alter table ");
    sqlBuff.append(tableName);
    sqlBuff.append(" ADD CONSTRAINT ");
    sqlBuff.append(keyName);
    sqlBuff.append(" FOREIGN KEY(");
    sqlBuff.append(colName);
    sqlBuff.append(") ");
    sqlBuff.append("REFERENCES ");
    sqlBuff.append(refTableName);
    sqlBuff.append(' ');
    sqlBuff.append(cascade);

    return sqlBuff.toString();
  }

  /**
   * Builds the statement in two parts: the verb (modify or alter COLUMN), then the type clause.
   * For table t, column c and type VARCHAR(9) with notNull, Oracle gets "alter table t modify c
   * VARCHAR(9) NOT NULL", PostgreSQL gets "alter table t alter COLUMN c TYPE VARCHAR(9), alter
   * COLUMN c SET NOT NULL", and DB2 gets "... alter COLUMN c SET DATA TYPE VARCHAR(9) SET NOT
   * NULL". When notNull is false, no nullability clause is added at all.
   */
  protected String getChangeColumnSyntax(String database, String tableName, String columnName,
                                   String type, boolean notNull) {
    StringBuffer sqlBuff = new StringBuffer("alter table ");
    sqlBuff.append(tableName);

    // MODIFY for Oracle, MySQL and Sybase; ALTER COLUMN for the others
    if ((database.indexOf("oracle") != -1) || (database.indexOf("mysql") != -1)
           || (database.indexOf("sybase") != -1)) {
      sqlBuff.append(" modify ");
    } else {
      sqlBuff.append(" alter COLUMN ");
    }

    sqlBuff.append(columnName).append(' ');

    if (database.indexOf("postgresql") != -1) {
      sqlBuff.append("TYPE ").append(type);

      if (notNull) {
        sqlBuff.append(", alter COLUMN ").append(columnName).append(" SET NOT NULL");
      }
    } else if ((database.indexOf("db2") != -1) ||
           (database.indexOf("as400") != -1)) { // DB2
      sqlBuff.append("SET DATA TYPE ").append(type);

      if (notNull) {
        sqlBuff.append(" SET NOT NULL");
      }
    } else {
      sqlBuff.append(type);

      if (notNull) {
        sqlBuff.append(" NOT NULL");
      }
    }

    return sqlBuff.toString();
  }

  /**
   * Collects INDEX_NAME from every index row whose COLUMN_NAME matches columnName, ignoring case.
   * If the exact table name finds nothing, the lookup is repeated with the table name upper-cased,
   * to cover catalogs that store unquoted names in upper case. The result is null rather than an
   * empty array when nothing matches or any exception occurs.
   */
  protected static String[] getIndex(String tableName, String columnName) {
    String[] list = null;
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection connection = null;

    try {
      connection = pool.checkout();
      connection.setAutoCommit(true);

      DatabaseMetaData meta = connection.getMetaData();
      String username = null;

      // Only a pool whose database name is exactly "oracle" limits the search to the login user's
      // schema; otherwise the schema pattern is null and all schemas are searched.
      if (pool.getDatabaseName().equals("oracle")) {
        username = meta.getUserName();
      }

      ArrayList arrList = null;
      ResultSet rset = meta.getIndexInfo(null, username, tableName, false, false);

      while (rset.next()) {
        String name = rset.getString("COLUMN_NAME");
        String indexName = rset.getString("INDEX_NAME");

        if ((name != null) && name.equalsIgnoreCase(columnName)) {
          if (arrList == null) {
            arrList = new ArrayList();
          }

          arrList.add(indexName);
        }
      }

      if (arrList == null) {
        rset = meta.getIndexInfo(null, username, tableName.toUpperCase(), false, false);

        while (rset.next()) {
          String name = rset.getString("COLUMN_NAME");
          String indexName = rset.getString("INDEX_NAME");

          if ((name != null) && name.equalsIgnoreCase(columnName)) {
            if (arrList == null) {
              arrList = new ArrayList();
            }

            arrList.add(indexName);
          }
        }
      }

      if ((arrList != null) && !arrList.isEmpty()) {
        list = (String[]) arrList.toArray(new String[0]);
      }

      rset.close();
    } catch (Exception e) {
    } finally {
      checkin(pool, connection);
    }

    return list;
  }

  /**
   * Returns the names of foreign keys from foreignTable to primaryTable, retrying with both names
   * upper-cased when the first lookup finds none. On any exception it returns the index names of
   * col on foreignTable instead. That fallback checks out a second connection while this one is
   * still held, because the checkin happens in the finally block.
   */
  protected static String[] getCrossReference(String primaryTable, String foreignTable, String col) {
    String[] list = null;
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection connection = null;

    try {
      connection = pool.checkout();
      connection.setAutoCommit(true);

      DatabaseMetaData meta = connection.getMetaData();
      String username = null;

      if (pool.getDatabaseName().equals("oracle")) {
        username = meta.getUserName();
      }

      ArrayList arrList = null;
      ResultSet rset = meta.getCrossReference(null, username, primaryTable, null, username, foreignTable);

      while (rset.next()) {
        String name = rset.getString("FK_NAME");

        if (name != null) {
          if (arrList == null) {
            arrList = new ArrayList();
          }

          arrList.add(name);
        }
      }

      if (arrList == null) {
        rset = meta.getCrossReference(null, username, primaryTable.toUpperCase(), null,
                 username, foreignTable.toUpperCase());

        while (rset.next()) {
          String name = rset.getString("FK_NAME");

          if (name != null) {
            if (arrList == null) {
              arrList = new ArrayList();
            }

            arrList.add(name);
          }
        }
      }

      if ((arrList != null) && !arrList.isEmpty()) {
        list = (String[]) arrList.toArray(new String[0]);
      }

      rset.close();
    } catch (Exception e) {
      list = getIndex(foreignTable, col);  // fall back to the index names of the column
    } finally {
      checkin(pool, connection);
    }

    return list;
  }

  /** gives a metadata connection back to the pool with auto-commit off again */
  private static void checkin(ConnectionPool pool, Connection connection) {
    if (connection != null) {
      try {
        connection.setAutoCommit(false);
      } catch (SQLException ignore) {
      }
      pool.checkin(connection);
    }
  }

  /**
   * The query only needs result-set metadata, so the table may be empty. The value returned is a
   * java.sql.Types code (for example 12 for VARCHAR), or -100000 if the query fails and the error
   * is logged.
   */
  protected int getColumnType(String tablename, String column) throws DBException {
    ConnectionPool wPool = ConnectionPool.getPool("bugzero");
    String sql = new StringBuffer("select ").append(column).append(" from ").append(tablename).toString();
    Connection wCon = null;
    Statement wStmt = null;
    int type = -100000;

    try {
      wCon = wPool.checkout();
      wStmt = wCon.createStatement();

      ResultSet rset = wStmt.executeQuery(sql);
      type = rset.getMetaData().getColumnType(1);
      rset.close();
    } catch (SQLException e) {
      log.error(sql, e);
    } finally {
      close(wStmt);
      checkin(wCon);
    }

    return type;
  }

  /**
   * Runs on the caller's connection and leaves it open and checked out; only the statement is
   * closed. SQLException reaches the caller, and 0 is returned if no row comes back.
   */
  protected int getCount(Connection wCon, String table) throws SQLException, DBException {
    String sql = "select count(*) from " + table;
    Statement wStmt = null;
    int n = 0;

    try {
      wStmt = wCon.createStatement();

      ResultSet rset = wStmt.executeQuery(sql);

      while (rset.next()) {
        n = rset.getInt(1);
      }

      rset.close();
    } finally {
      close(wStmt);
    }

    return n;
  }
}
