/*
 * Replaces plain-text passwords in the person table with their MD5 hashes. All rows are read
 * first, and the ones judged unhashed are kept in a map keyed by person_id. Each is then updated
 * through the same Statement, and the whole batch is committed once. Returns true when at least
 * one row was updated.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLProc;
import com.websina.persistence.SQLStringParser;
import com.websina.security.MD5;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Hash every person password that is not yet stored as an MD5 hash.
 */
public class Patch40 extends Patch
{
	public Patch40(Properties schema, Log log)
	{
		super(schema, log);
	}
	
	public boolean doPatch() throws DBException
	{
		return hashPassword();
	}
	
	private boolean hashPassword() throws DBException
	{
		ConnectionPool dbPool = ConnectionPool.getPool( 
				"bugzero" );
		Connection con = null;
		Statement stmt = null;
		SQLProc proc = null;
		boolean changed = false;
		String sqlString = null;
		
		try
		{
			con = dbPool.checkout();
			stmt = con.createStatement();
			String password;
			int person_id;
			
			Map map = new HashMap();
			
			sqlString = "select person_id, password from person";
			ResultSet rs = stmt.executeQuery(sqlString);
			
			// The read loop finishes before any UPDATE runs, because executing another statement
			// on this Statement would close the open ResultSet.
			while (rs.next())
			{
				person_id = rs.getInt(1);
				password = rs.getString(2);
				
				// 32 upper-case characters means the password is already hashed
				if (password.length() != 32 ||
					!password.equals(password.toUpperCase()))
						map.put( new Integer(person_id), password );
			}
			
			Iterator iter = map.keySet().iterator();
			
			while (iter.hasNext())
			{
				Integer id = (Integer) iter.next();
				password = (String) map.get(id);
				
				// The id goes into the SQL as an integer, while the hash is bound as a parameter.
				// Example: a stored "secret" has length 6, so it is hashed; a 32-character
				// all-upper-case value is left alone.
				proc = SQLStringParser.make(
						"UPDATE person set password=? where person_id="+id);
				proc.setString(1, MD5.hash(password) );
				
				sqlString = proc.getSqlString();
				stmt.executeUpdate(sqlString);				
				changed = true;
			}
			
			con.commit();
			
			if (changed)
				System.out.println("\nThe password is now hashed .....\n");
		}
		catch (SQLException e)
		{
			cleanUp( e, con );
			System.out.println( "Failed Patch 40:\n"+ sqlString );
			e.printStackTrace();
			throw new DBException(e);
		}
		finally
		{
			close(stmt);
			checkin(con);
		}		
		
		return changed;
	}
	
	/**
	 * Runs the password hashing on its own, without schema properties 
	 *   or a log.
	 * @param args No arguments
	 */
	public static void main(String[] args) throws Exception
	{
		// hashPassword never reads the schema or the log, so nulls are passed for both; a false
		// result means no row qualified.
		Patch40 patch = new Patch40(null, null);
		
		if (!patch.hashPassword())
			System.out.println("Password has already been hashed .....");
	}
}
