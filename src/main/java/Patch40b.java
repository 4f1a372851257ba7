/*
 * For every project, rewrites rows of its <project>_filter table whose filter_name begins with
 * "$DETAIL", swapping that marker for "AND " and dropping one trailing closing parenthesis.
 * doPatch visits each project from getProjectList in turn and reports true if any project changed.
 * Each project gets its own pooled connection and commit, so an exception in a later project
 * leaves earlier commits in place.
 */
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
import java.util.Map;
import java.util.Properties;

/**
 * Replace all occurrances of $DETAIL in all query filters with AND. 
 * This is done for all project queries.
 */
public class Patch40b extends Patch
{
	public Patch40b(Properties schema, Log log)
	{
		super(schema, log);
	}
	
	public boolean doPatch() throws DBException
	{
		boolean patched = false;
		String[] projects = (String[])getProjectList().
									toArray(new String[0]);
		
		// alterTable is called before patched is checked, so every project is processed even after
		// one has reported a change.
		for( int i=0; i < projects.length; i++ )
			if (alterTable(projects[i]))
				patched = true;
		
		return patched;
	}
	
	private boolean alterTable(String projectName) throws DBException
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
			
			Map query2filter = new HashMap();
			String filterName;
			int queryID;
			
			sqlString = "select query_id, filter_name from "+projectName
							+ "_filter";
			ResultSet rs = stmt.executeQuery(sqlString);
			
			while (rs.next())
			{
				// query_id, filter_name
				queryID = rs.getInt(1);
				filterName = rs.getString(2);
				
				// The map is keyed by query_id, so if one query has several matching filters, only
				// the last one read is kept.
				if (filterName != null && filterName.startsWith(
					"$DETAIL"))
						query2filter.put( new Integer(queryID), filterName );
			}
			
			Iterator iter = query2filter.keySet().iterator();
			
			while (iter.hasNext())
			{
				Integer qid = (Integer) iter.next();
				filterName = (String) query2filter.get(qid);
				
				String newFilter = StringUtil.replace(filterName, 
									"$DETAIL",
									"AND ");
				// Example: "$DETAILx=1)" becomes "AND x=1)" after the replace, and "AND x=1" after
				// this trim.
				if (newFilter.endsWith(")"))
					newFilter = newFilter.substring(0, newFilter.length()-1);
					
				// The LIKE test against the old text, bound as parameter 2, ties the update to the
				// filter text that was read rather than to every filter of that query.
				sqlString = new StringBuffer()
								.append("UPDATE ").append(projectName)
								.append("_filter set filter_name=? ")
								.append("where query_id=").append(qid)
								.append(" AND filter_name like ?")
								.toString();
				
				proc = SQLStringParser.make(sqlString);
				proc.setString(1, newFilter);
				proc.setString(2, filterName);
				
				sqlString = proc.getSqlString();
				stmt.executeUpdate(sqlString);			
				changed = true;
			}
			
			con.commit();	
			
			if (changed)
				System.out.println("\nThe subquery filter is changed for "
					+ projectName + "_filter .....\n");
		}
		catch (SQLException e)
		{
			cleanUp( e, con );
			System.out.println( "Failed Patch 40b:\n"+ sqlString );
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
}
