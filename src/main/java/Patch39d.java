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
		
		if (!schema.containsKey("new-table."+"reminder")&&
			 !schema.containsKey( new StringBuffer("column.")
				.append("reminder")
				.append(".remind_age").toString()))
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
				
				
				sql.append("CREATE TABLE ").append("reminder")
					.append("_temp (")
					.append("project_id VARCHAR(")
					.append(50).append(") NOT NULL,")
					.append("name VARCHAR(")
					.append(255).append(") NOT NULL,")
					.append("age_hr INT NOT NULL,")
					.append("remind_ts TIMESTAMP,")
					.append("email VARCHAR(")
					.append(255).append(") NOT NULL,")
					.append("email_subject VARCHAR(")
					.append(255).append("),")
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
				sql.append("INSERT INTO ").append("reminder").append("_temp ")
					.append("(project_id,name,age_hr,remind_ts,email,email_subject,")
					.append("email_body,author,responsible,assignable,state,category,")
					.append("severity,priority) ")
					.append("SELECT ")
					.append("project_id,name,age_hr,remind_ts,email,email_subject,")
					.append("email_body,author,responsible,assignable,state,category,")
					.append("severity,priority ")
					.append("FROM ").append("reminder");
				
				sqlString = sql.toString();
				stmt.executeUpdate(sqlString);
				
				sqlString = "Drop table " + "reminder";
				stmt.executeUpdate(sqlString);
				stmt.close();
				
				new TableManager().executeByQueryName( con, 
						"create_table_reminder" );
				
				stmt = con.createStatement();
				sql = new StringBuffer();
				sql.append("INSERT INTO ").append("reminder").append(" ")
					.append("(project_id,name,remind_age,remind_ts,email,email_subject,")
					.append("email_body,author,responsible,assignable,state,category,")
					.append("severity,priority) ")
					.append("SELECT ")
					.append("project_id,name,age_hr*60,remind_ts,email,email_subject,")
					.append("email_body,author,responsible,assignable,state,category,")
					.append("severity,priority ")
					.append("FROM ").append("reminder").append("_temp");
				
				sqlString = sql.toString();
				stmt.executeUpdate(sqlString);
				
				sqlString = "Drop table " + "reminder" + "_temp";
				stmt.executeUpdate(sqlString);
				con.commit();
				
				changed = true;
				schema.setProperty("new-table."+"reminder", "reminder");
				System.out.println("\nAlter reminder table succeeded .....\n");
			}
			catch (SQLException e)
			{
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
