/*
 * Adds a project_url column to the project table, and then adds sort_column2, sort_order2 and
 * query_type to every project's <project>_query table. doPatch runs the per-project step only when
 * project_url was added in this run, so once that column exists the query tables are left alone.
 * Each step uses its own pooled connection and commit. Failures are logged rather than thrown, and
 * the step then returns false.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLStringParser;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * 1. Add the project_url column into the project table.
 * 2. Add 3 columns to each project's _query table.
 */
public class Patch41 extends Patch
{
	public Patch41(Properties schema, Log log)
	{
		super(schema, log);
	}
	
	public boolean doPatch() throws DBException
	{
		boolean changed = alterTable();
		
		if (changed)
		{
			String[] projects = (String[])getProjectList().
										toArray(new String[0]);
			for( int i=0; i < projects.length; i++ )
				if (alterTable( projects[i] ))
					changed = true;			
		}
		
		return changed;
	}	
	
	private boolean alterTable() throws DBException
	{
		boolean changed = false;
		
		// Skipped when the schema already lists project_url. On a SQLException only the message is
		// logged as a warning, and the false result stops doPatch from touching the query tables.
		if (!schema.containsKey("column.project.project_url"))
		{
			ConnectionPool dbPool = ConnectionPool.getPool( 
									"bugzero" );
			Connection con = null;
			Statement stmt = null;
			String sqlString = null;
			
			try
			{
				con = dbPool.checkout();
				stmt = con.createStatement();
				
				sqlString = SQLStringParser.make("alter table project "
									+ "add project_url VARCHAR(255)").getRawString();							
				stmt.executeUpdate(sqlString);
				con.commit();	
				changed = true;
				System.out.println("\nAdded column project_url into "
									+ "the project table .....\n");
			}
			catch (SQLException e)
			{
				cleanUp( e, con );
				Log.warn( e.getMessage() );
			}
			finally
			{
				close(stmt);
				checkin(con);
			}
		}
		
		return changed;
	}	
	
	private boolean alterTable(String projectName) throws DBException
	{
		boolean changed = false;
		ConnectionPool dbPool = ConnectionPool.getPool( 
								"bugzero" );
		Connection con = null;
		Statement stmt = null;
		String sqlString = null;
		
		try
		{
			con = dbPool.checkout();
			stmt = con.createStatement();
			
			// projectName goes straight into the table name, so it has to match an existing
			// <project>_query table.
			sqlString = SQLStringParser.make("alter table "
								+ projectName + "_query "
								+ "add sort_column2 "
								+ "VARCHAR(50)").getRawString();
								
			// The three ALTERs share one commit. If one fails, the log carries the SQL that failed
			// and no further column is attempted for this project.
			stmt.executeUpdate(sqlString);
			
			sqlString = SQLStringParser.make("alter table "
							+ projectName + "_query "
							+ "add sort_order2 "
							+"CHAR(1)").getRawString();
			
			stmt.executeUpdate(sqlString);
			sqlString = SQLStringParser.make("alter table "
							+ projectName + "_query "
							+ "add query_type "
							+"CHAR(1)").getRawString();
			
			stmt.executeUpdate(sqlString);
			con.commit();	
			changed = true;
			System.out.println("\nAdded 3 new columns into "
								+ "the " + projectName
								+ "_query table .....\n");
		}
		catch (SQLException e)
		{
			cleanUp( e, con );
			Log.error("Failed Patch 41\n"+ sqlString, e);
		}
		finally
		{
			close(stmt);
			checkin(con);
		}
		
		return changed;
	}
}
