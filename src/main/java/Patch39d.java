/*
 * Migrates the reminder table so the reminder age is kept in minutes under remind_age instead of
 * in hours under age_hr, without losing rows. The rows are copied into a scratch table
 * reminder_temp, the old table is dropped, TableManager recreates reminder from its
 * create_table_reminder query, and the rows are copied back with the hours multiplied by 60. All
 * steps run on one pooled connection with a single commit at the end. Success records
 * new-table.reminder in the shared schema properties, so the guard below skips this work on a
 * later run.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLStringParser;
import com.websina.persistence.TableManager;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Rebuild the reminder table, converting the age_hr hours into
 * remind_age minutes and keeping the existing data.
 */
public class Patch39d extends Patch
{
	public Patch39d(Properties schema, Log log)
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
		
		// Runs only when the schema shows neither a newly created reminder table nor a remind_age
		// column; otherwise it returns false without touching the database.
		if (!schema.containsKey("new-table.reminder")&&
			 !schema.containsKey("column.reminder.remind_age"))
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
				StringBuffer sql = new StringBuffer();
				
				
				// The scratch table repeats the old column layout, still with age_hr, so the plain
				// column-for-column copy below lines up.
				sql.append("CREATE TABLE reminder_temp (")
					.append("project_id VARCHAR(50) NOT NULL,")
					.append("name VARCHAR(255) NOT NULL,")
					.append("age_hr INT NOT NULL,")
					.append("remind_ts TIMESTAMP,")
					.append("email VARCHAR(255) NOT NULL,")
					.append("email_subject VARCHAR(255),")
					.append("email_body TEXT,")
					.append("author VARCHAR(255),")
					.append("responsible VARCHAR(255),")
					.append("assignable VARCHAR(255),")
					.append("state VARCHAR(255),")
					.append("category VARCHAR(255),")
					.append("severity VARCHAR(255),")
					.append("priority VARCHAR(255)")
					.append(")");
				
				sqlString = sql.toString();
				sqlString = SQLStringParser.make(sqlString).getRawString();
				stmt.executeUpdate(sqlString);
				
				sql = new StringBuffer();
				sql.append("INSERT INTO reminder_temp ")
					.append("(project_id,name,age_hr,remind_ts,email,email_subject,")
					.append("email_body,author,responsible,assignable,state,category,")
					.append("severity,priority) ")
					.append("SELECT ")
					.append("project_id,name,age_hr,remind_ts,email,email_subject,")
					.append("email_body,author,responsible,assignable,state,category,")
					.append("severity,priority ")
					.append("FROM reminder");
				
				sqlString = sql.toString();
				stmt.executeUpdate(sqlString);
				
				sqlString = "Drop table reminder";
				stmt.executeUpdate(sqlString);
				// This statement is closed before TableManager works on the connection, and a new
				// one is created afterwards for the copy back.
				stmt.close();
				
				new TableManager().executeByQueryName( con, 
						"create_table_reminder" );
				
				stmt = con.createStatement();
				sql = new StringBuffer();
				// The hours become minutes inside the SELECT, e.g. an age_hr of 24 is written as a
				// remind_age of 1440.
				sql.append("INSERT INTO reminder ")
					.append("(project_id,name,remind_age,remind_ts,email,email_subject,")
					.append("email_body,author,responsible,assignable,state,category,")
					.append("severity,priority) ")
					.append("SELECT ")
					.append("project_id,name,age_hr*60,remind_ts,email,email_subject,")
					.append("email_body,author,responsible,assignable,state,category,")
					.append("severity,priority ")
					.append("FROM reminder_temp");
				
				sqlString = sql.toString();
				stmt.executeUpdate(sqlString);
				
				sqlString = "Drop table reminder_temp";
				stmt.executeUpdate(sqlString);
				con.commit();
				
				changed = true;
				schema.setProperty("new-table.reminder", "reminder");
				System.out.println("\nAlter reminder table succeeded .....\n");
			}
			catch (SQLException e)
			{
				// sqlString still holds the last statement attempted, so the printed text names
				// the step that failed before the error is rethrown as a DBException.
				cleanUp(e, con);
				System.out.println("Failed Patch 39d:\n"+ sqlString);
				e.printStackTrace();
				throw new DBException(e);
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
