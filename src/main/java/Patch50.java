/*
 * Makes trail timestamps unique within each entry for every project, then rebuilds the fieldset
 * primary key setup and adds parent_field and parent_item columns. fixTimestamp runs for every
 * project on each call, with no schema check. The value doPatch returns comes only from
 * alterTable. fixTimestamp reads all trail rows into per-entry maps, uses getAddSeconds to push
 * colliding timestamps forward by whole seconds, and writes back only the shifted rows.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLProc;
import com.websina.persistence.SQLStringParser;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class Patch50 extends Patch {

  public Patch50(Properties schema, Log log) {
    super(schema, log);
  }

  public boolean doPatch() throws DBException {
    String[] ids = (String[])getProjectList().toArray(new String[0]);
    for (int i = 0; i < ids.length; i++) {
      fixTimestamp(ids[i]);
    }
    return alterTable();
  }

  private boolean alterTable() throws DBException {
    boolean patched = false;
    // Either column being listed in schema skips the step, including the primary key drop.
    if(schema.containsKey("column.fieldset.parent_field") ||
       schema.containsKey("column.fieldset.parent_item"))
      return patched; // no patching required
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection con = null;
    Statement st = null;
    String sql = null;
    try {
      con = pool.checkout();
      st = con.createStatement();
      // alter table
      StringBuffer sb = new StringBuffer("alter table fieldset ");
      String dbtype = schema.getProperty("database");
      // The dialect is chosen by substring of the database property, and the microsoft test comes
      // first. For example, a value containing oracle yields "alter table fieldset DROP PRIMARY
      // KEY DROP INDEX", while one containing sybase yields "alter table fieldset DROP CONSTRAINT
      // fieldset_pk".
      if (dbtype.indexOf("microsoft") != -1)
        sb.append("DROP fieldset_pk");
      else if (dbtype.indexOf("access") != -1 ||
               dbtype.indexOf("sybase") != -1)
        sb.append("DROP CONSTRAINT fieldset_pk");
      else {
        sb.append("DROP PRIMARY KEY");
        if (dbtype.indexOf("oracle") != -1) sb.append(" DROP INDEX");
      }
      sql = sb.toString();
      st.executeUpdate(sql);
      // This line is printed before the column additions and the commit, so it can appear even
      // when a later statement fails.
      System.out.println("\n"+sb+" ..... DONE!\n");
      sql = "alter table fieldset add parent_field INT";
      st.executeUpdate(sql);
      sql = SQLStringParser.make("alter table fieldset add parent_item VARCHAR(200)").getRawString();
      st.executeUpdate(sql);
      con.commit();
      patched = true;
      System.out.println("\nAdded columns parent_field, parent_item into fieldset table .....\n");
    } catch (SQLException sqle) {
      cleanUp(sqle, con);
      log.error("Failed Patch 50\n"+sql, sqle);
    } finally {
      close(st);
      checkin(con);
    }
    return patched;
  }

  private void fixTimestamp(String id) throws DBException {
    ConnectionPool pool = ConnectionPool.getPool("bugzero");
    Connection con = null;
    Statement st = null;
    ResultSet rs = null;
    String sql = null;
    try {
      con = pool.checkout();
      Map rawData = new HashMap();
      Map fixData = new HashMap();
      Integer trailId, entryId;
      Long ts;
      // Ordering by entry_id, then trail_id, means that within an entry the earliest trail row
      // keeps its time and later rows are the ones shifted.
      sql = "select trail_id, entry_id, ts from "+id+"_trail order by entry_id, trail_id";
      st = con.createStatement();
      rs = st.executeQuery(sql);
      while (rs.next()) {
        trailId = new Integer(rs.getInt(1));
        entryId = new Integer(rs.getInt(2));
        ts = new Long(rs.getTimestamp(3).getTime());
        Map entryData = (Map)rawData.get(entryId);
        // The first row of each entry is stored without any check. Only later rows of the same
        // entry are compared against the times already stored.
        if (entryData == null) {
          entryData = new HashMap();
          rawData.put(entryId, entryData);
        } else { // entryData is not null
          int add2sec = getAddSeconds(entryData, ts);
          if (add2sec != 0) {
            // Example: three rows of one entry all stamped T. Row 1 keeps T. Row 2 finds T taken,
            // so add2sec is 1 and it becomes T+1000 ms. Row 3 finds T and T+1000 taken, so add2sec
            // is 2 and it becomes T+2000.
            ts = new Long(ts.longValue() + (add2sec * 1000L));
            fixData.put(trailId, new Timestamp(ts.longValue()));
          }
        }
        // The shifted value, not the original, is stored, so later rows in the entry collide
        // against the corrected times.
        entryData.put(trailId, ts);
      }
      rs.close();
      SQLProc proc = SQLStringParser.make("UPDATE "+id+"_trail SET ts=SET_DATE? WHERE trail_id=?");
      // fixData is a HashMap, so the updates run in no particular order. Each one is rendered to
      // text by SQLProc and executed on the same Statement, with one commit at the end.
      for (Iterator iter = fixData.keySet().iterator(); iter.hasNext(); ) {
        trailId = (Integer)iter.next();
        proc.setTimestamp(1, (Timestamp)fixData.get(trailId));
        proc.setInt(2, trailId);
        sql = proc.getSqlString();
        st.executeUpdate(sql);
      }
      con.commit();
      if (!fixData.isEmpty()) {
        System.out.println("Trail ts has been patched for "+id
                           +", and number of records are: "+fixData.size());
      }
    } catch (SQLException sqle) {
      cleanUp(sqle, con);
      log.error("Failed Patch 50 for trail timestamp+\n"+sql, sqle);
    } finally {
      close(st);
      checkin(con);
    }
  }

  // number of seconds to add to ts so that it no longer collides with a stored timestamp
  private int getAddSeconds(Map timestamps, Long ts) {
    // base stays the original millisecond value, and each pass tests base plus add2sec whole
    // seconds, compared by Long equality, against the stored values. The result is 0 when ts is
    // free at the start.
    int add2sec = 0;
    long base = ts.longValue();
    for (; timestamps.containsValue(ts); ts = new Long(base + (add2sec * 1000L)))
      add2sec++;
    return add2sec;
  }
}
