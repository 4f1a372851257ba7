/*
 * Creates the mailbox table by running TableManager's create_table_mailbox query on a pooled
 * connection and committing. No schema check guards it, so it runs on every call; a SQLException
 * is logged and the method returns false.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.TableManager;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Add the mailbox table to the DB.
 */
public class Patch42 extends Patch
{
	public Patch42(Properties schema, Log log)
	{
		super(schema, log);
	}
	
	public boolean doPatch() throws DBException
	{
		return createTable();
	}
	
	private boolean createTable() throws DBException
	{
		boolean changed = false;
		
		ConnectionPool dbPool = ConnectionPool.getPool( 
				"bugzero" );
		Connection con = null;
		
		try
		{
			con = dbPool.checkout();
			
			new TableManager().executeByQueryName( con, 
					"create_table_mailbox" );
			
			con.commit();
			changed = true;
		}
		catch (SQLException e)
		{
			cleanUp( e, con );
			Log.error("Failed Patch 42", e);
		}
		finally
		{
			checkin(con);
		}
		
		// new-table.mailbox is recorded in the schema only after a successful commit.
		if (changed)
			schema.setProperty("new-table.mailbox", "mailbox");
		
		return changed;
	}
}
