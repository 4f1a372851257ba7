/*
 * Rewrites each project's saved query column lists so that the show_columns values hold field ids
 * instead of field names. doPatch visits every project from getProjectList and returns true if any
 * project had a row changed. updateQueryTable reads all query_id and show_columns pairs into a map
 * before updating anything. It converts each list with convertName2Id and issues an UPDATE only
 * for rows whose text actually changes, followed by one commit per project.
 */
import com.websina.bean.FieldID;
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLProc;
import com.websina.persistence.SQLStringParser;
import com.websina.util.StringUtil;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public class Patch51b extends Patch {

  public Patch51b(Properties schema, Log log) {
    super(schema, log);
  }

  public boolean doPatch() throws DBException {
    boolean patched = false;
    String[] ids = (String[])getProjectList().toArray(new String[0]);
    for (int i = 0; i < ids.length; i++) {
      if (updateQueryTable(ids[i])) patched = true;
    }
    return patched;
  }

  private boolean updateQueryTable(String id) throws DBException {
    boolean patched = false;
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection con = null;
    Statement st = null;
    ResultSet rs = null;
    String sql = null;
    try {
      con = pool.checkout();
      st = con.createStatement();
      HashMap shcolsMap = new HashMap();
      sql = SQLStringParser.make("select query_id, show_columns from "+id+"_query").getSqlString();
      rs = st.executeQuery(sql);
      while (rs.next()) {
        shcolsMap.put(new Integer(rs.getInt(1)), rs.getString(2));
      }
      rs.close();
      Integer qid;
      String names, ids;
      for (Iterator it = shcolsMap.keySet().iterator(); it.hasNext(); ) {
        qid = (Integer)it.next();
        names = (String)shcolsMap.get(qid);
        ids = StringUtil.makeString(convertName2Id(StringUtil.makeArray(names)));
        // Rows whose converted list matches the stored text are left alone. For example, a list
        // already made of ids, or of names FieldID rejects, causes no UPDATE, so rerunning the
        // patch changes nothing.
        if (ids != null && !ids.equals(names)) {
          sql = "update "+id+"_query set show_columns=? where query_id=?";
          SQLProc proc = SQLStringParser.make(sql);
          proc.setString(1, ids);
          proc.setInt(2, qid);
          sql = proc.getSqlString();
          st.executeUpdate(sql);
          patched = true;
        }
      }
      con.commit();
      if (patched)
        System.out.println("Query table upgraded "+id+"_query .....\n");
    } catch (SQLException sqle) {
      cleanUp(sqle, con);
      log.error("Failed Patch51b\n"+sql, sqle);
    } finally {
      close(st);
      checkin(con);
    }
    return patched;
  }

  /**
   * The output array has the same length and order as the input. assignable maps to 0, other names
   * map to FieldID.getId as a decimal string, and a name that makes getId throw a RuntimeException
   * is kept as it is.
   */
  private static String[] convertName2Id(String[] names) {
    String[] ids = new String[names.length];
    for (int i = 0; i < names.length; i++) {
      if (names[i] != null && names[i].equals("assignable")) {
        ids[i] = "0";
      } else {
        try {
          ids[i] = Integer.toString(FieldID.getId(names[i]));
        } catch (RuntimeException e) {
          ids[i] = names[i];
        }
      }
    }
    return ids;
  }
}
