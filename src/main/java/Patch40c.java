/*
 * Moves per-project field ordering from the separate fieldorder table into a new field_order
 * column of the project table. Existing orders are read into a map first. Then the column is
 * added, each project row is updated from the map, and fieldorder is dropped, with everything
 * committed together. Both the column check and the table check come from the schema properties.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Add the field_order column into the project table, populate the 
 * data with the existing fieldorder table, then remove that table.
 */
public class Patch40c extends Patch
{
	public Patch40c(Properties schema, Log log)
	{
		super(schema, log);
	}
	
	public boolean doPatch() throws DBException
	{
		return alterTable();
	}
	
	private boolean alterTable() throws DBException
	{
		boolean changed = false;
		
		// Skipped, returning false, once the schema already lists the field_order column.
		if (!schema.containsKey("column.project.field_order"))
		{
			ConnectionPool dbPool = ConnectionPool.getPool( 
								"bugzero" );
			Connection con = null;
			Statement stmt = null;
			String sqlString = null;
			SQLProc proc;
			
			try
			{
				con = dbPool.checkout();
				stmt = con.createStatement();
				
				Map projectid2order = new HashMap();
				
				// With no fieldorder table the map stays empty, so only the column is added. A
				// repeated project_id keeps the last order read.
				if (schema.containsKey("table.fieldorder"))
				{
					sqlString = "select project_id, field_order from fieldorder";
					ResultSet rs = stmt.executeQuery(sqlString);
					
					while (rs.next())
						projectid2order.put( rs.getString(1), rs.getString(2) );
				}
				
				sqlString = SQLStringParser.make("alter table project "
								+ "add field_order VARCHAR(255)").getRawString();
				stmt.executeUpdate(sqlString);
				
				Iterator projectIter = projectid2order.keySet().iterator();
				
				while (projectIter.hasNext())
				{
					String id = (String) projectIter.next();
					String order = (String) projectid2order.get(id);
					
					proc = SQLStringParser.make("UPDATE "
							+ "project SET "
							+ "field_order=? "
							+ "where project_id=?");
					proc.setString(1, order);
					proc.setString(2, id);
					
					sqlString = proc.getSqlString();
					stmt.executeUpdate(sqlString);				
				}
				
				if (schema.containsKey("table.fieldorder"))
					stmt.executeUpdate("drop table fieldorder");
				
				con.commit();	
				changed = true;
				System.out.println("\nAdded column field_order into the "
						+ "project table, dropped fieldorder table .....\n");
			}
			catch (SQLException e)
			{
				// The error is logged rather than rethrown, so a failure makes this patch report
				// false instead of stopping the caller.
				cleanUp( e, con );
				Log.error("Failed Patch 40c\n"+ sqlString, e);
			}
			finally
			{
				close(stmt);
				checkin(con);
			}			
		}
		
		return changed;
	}
}
