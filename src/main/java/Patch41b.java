/*
 * Adds a notes column to each project's <project>_trail table and, in the same run, appends
 * SUBSTRING and COALESCE mappings to conf/db.properties. The first project acts as a probe: only
 * if its ALTER succeeds are the other projects altered and the file edited. A rerun where that
 * column already exists therefore does nothing further. With no projects the patch returns false.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.DBException;
import com.websina.persistence.SQLStringParser;
import com.websina.util.FileUtil;
import com.websina.util.ResourceFile;
import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * 1. Add notes column to the _trail table for each project.
 * 2. Append the SUBSTRING and COALESCE mappings to conf/db.properties
 *    if they are not there yet.
 */
public class Patch41b extends Patch
{
	public Patch41b(Properties schema, Log log)
	{
		super(schema, log);
	}
	
	public boolean doPatch() throws DBException
	{
		boolean changed = false;
		String[] projects = (String[])getProjectList().
									toArray(new String[0]);
			
		if (projects.length > 0)
		{
			changed = alterTable( projects[0] );
			if (changed)
			{
				// Later projects are attempted even if one of them fails, and the result of
				// alterFile does not affect the return value.
				for( int i=1; i < projects.length; i++ )
					if (alterTable( projects[i] ))
						changed = true;
				
				alterFile();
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
			sqlString = SQLStringParser.make("alter table "
								+ projectName + "_trail "
								+ "add notes "
								+ "VARCHAR(255)").getRawString();
								
			stmt.executeUpdate(sqlString);			
			con.commit();	
			changed = true;
			System.out.println("\nAdded notes column into "
								+ "the " + projectName
								+ "_trail table .....\n");
		}
		catch (SQLException e)
		{
			cleanUp( e, con );
			// A failure, such as the column already being present, is logged at info level and
			// reported as false.
			Log.info("Failed Patch 41b: " + e.getMessage());
		}
		finally
		{
			close(stmt);
			checkin(con);
		}
		
		return changed;
	}
	
	private boolean alterFile()
	{
		boolean changed = false;
		final String DB_PROPERTIES = ResourceFile.getPath("conf/db.properties");
		
		try
		{
			String[] lines = FileUtil.copyFileToTextArray(DB_PROPERTIES, null);
			int i=0;
			boolean doIt = true;
			
			// Any line containing "oracle.SUBSTRING" counts as already patched, so the mappings
			// are not appended a second time.
			for (; i < lines.length; i++)
				if (lines[i].indexOf("oracle.SUBSTRING")!=-1)
				{
					doIt = false;
					break;
				}
			
			if (doIt)
			{
				// Five slots are appended: a header whose element carries a line separator on each
				// side, then four dialect mappings. Any exception while reading or writing is
				// logged and gives false.
				String[] newLines = new String[lines.length+5];
				System.arraycopy( lines, 0, newLines, 0, lines.length);
				
				newLines[lines.length] = System.getProperty("line.separator")
								+ "# Patched for version 4.1.2 and later"
								+ System.getProperty("line.separator");
				newLines[lines.length+1]="oracle.SUBSTRING=SUBSTRB";
				newLines[lines.length+2]="oracle.COALESCE=NVL";
				newLines[lines.length+3]="db2.SUBSTRING=SUBSTR";
				newLines[lines.length+4]="as400.SUBSTRING=SUBSTR";
				FileUtil.copyTextArrayToFile(newLines, DB_PROPERTIES, null);
				changed = true;
			}
			
		}
		catch (Exception e)
		{
			changed = false;
			Log.error( "Failed Patch 41b", e );
		}
		return changed;
	}
	
}
