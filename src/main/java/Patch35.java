/*
 * Adds a mandatory CHAR(1) column to the fieldname table and sets it to "Y" on the row whose
 * field_name is -9, unless "column.fieldname.mandatory" is already in the schema properties. Both
 * statements share one connection and one commit, so the result is true only when the ALTER, the
 * UPDATE and the commit all succeed. On failure, the warning log includes the SQL text that was
 * last assigned.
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

public class Patch35 extends Patch {

	public Patch35 (Properties schema, Log log) {
		super(schema, log);
	}

	public boolean doPatch() throws DBException {
        return this.alterTable();
    }

    /**
	 * Add column mandatory to fieldname table
	 */
	private boolean alterTable() throws DBException {
        boolean patched = false;
		if (schema.containsKey("column.fieldname.mandatory")) {
			return patched;
		}

        ConnectionPool connectionPool = ConnectionPool.getPool("bugzero");
        Connection con  = null;
        Statement stmt  = null;
		// Kept outside the try so the catch block can log whichever statement was prepared last.
		String sql = null;

        try {
            con  = connectionPool.checkout();
            stmt = con.createStatement();

			sql = SQLStringParser.make("alter table fieldname add mandatory CHAR(1)").getRawString();
			stmt.executeUpdate(sql);

			// Mark field -9 as mandatory
			SQLProc sql2 = SQLStringParser.make("update fieldname set mandatory=? where field_name=-9");
			// The value "Y" is bound through the SQLProc parameter, and getSqlString yields the
			// finished statement text.
			sql2.setString(1, "Y");
			sql = sql2.getSqlString();
			stmt.executeUpdate(sql);

            con.commit();
			patched = true;

			System.out.println("\nAdded column mandatory to the fieldname table .....\n");
		} catch(SQLException ex) {
			cleanUp(ex, con);
			Log.warn("Failed patch 35\n"+sql, ex);
		} finally {
			close(stmt);
			checkin(con);
		}
        return patched;
    }
}
