/*
 * Splits the type and the default value of custom fields out of the fieldset table into new
 * field_type and field_default columns of fieldname. The item_order 0 item of each field is parsed
 * into a type code and an optional default. Then the two columns are added, the fieldname rows are
 * updated, and the parsed fieldset rows are removed. Per project, fieldname rows without a
 * positive type are then deleted unless they are listed as fixed or still defined in fieldset, and
 * a set of fixed fields is marked type -1. One connection and one commit cover every step.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Update fieldname table to split out the field info into separate 
 *   columns.
 */
public class Patch40d extends Patch
{
	public Patch40d(Properties schema, Log log)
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
		
		// Runs only when the schema has neither of the new columns.
		if (!schema.containsKey("column.fieldname.field_type") &&
			!schema.containsKey("column.fieldname.field_default"))
		{
			ConnectionPool dbPool = ConnectionPool.getPool( 
								"bugzero" );
			Connection con = null;
			Statement stmt = null;
			ResultSet rs = null;
			SQLProc proc;
			String sqlString = null;
			String pid;
			int fid;
			
			try
			{
				con = dbPool.checkout();
				
				Set params = new HashSet();
				String item;
				String value;
				int type;
				
				sqlString = "select project_id, field_name, item from "
								+ "fieldset where item_order=0";
				stmt = con.createStatement();
				
				rs = stmt.executeQuery(sqlString);
				
				while (rs.next())
				{
					// project_id, field_name, item
					pid = rs.getString(1);
					fid = rs.getInt(2);	
					item = rs.getString(3);
					// Each row starts with no default and type 0. The prefixes map to type codes 1
					// to 6, and items with any other prefix are skipped. Example: "NUMBER5" gives
					// type 4 with default "5", while "NUMBER" alone gives type 4 with no default.
					value = null;
					type = 0;
					
					// the text after the type prefix is the default value
					if (item.startsWith("TEXT_INPUT"))
					{
						type = 1;
						value = getDefault( 10, item );
					}
					else if (item.startsWith("TEXT_AREA"))
					{
						type = 2;
						value = getDefault( 9, item );
					}
					else if (item.startsWith("DATE_TIME"))
					{
						type = 3;
						value = getDefault( 9, item );
					}
					else if (item.startsWith("NUMBER"))
					{
						type = 4;
						value = getDefault( 6, item );
					}
					else if (item.startsWith("URL_LINK"))
					{
						type = 5;
						value = getDefault( 8, item );
					}
					else if (item.startsWith("USER"))
						type = 6;
					else
						continue;
					
					// field_name is read from an int column and kept as text, so it is later
					// placed unquoted into the SQL, while project_id and the default are bound as
					// parameters.
					params.add( new String[]{pid, ""+fid, ""+type, value} );
				}
				
				sqlString = "alter table fieldname add field_type INT";
				stmt.executeUpdate(sqlString);
				sqlString = SQLStringParser.make(
							"alter table fieldname add field_default "
											+ "VARCHAR(255)").getRawString();
				stmt.executeUpdate(sqlString);
				
				Iterator iter = params.iterator();				
				StringBuffer sb;
				String[] array = null;
				
				while (iter.hasNext())
				{
					array = (String[]) iter.next();
					sb = new StringBuffer();
					
					// The default placeholder is added only when a default exists, which moves
					// project_id from parameter 1 to parameter 2; idx below follows the same
					// order.
					sb.append("UPDATE fieldname ")
						.append("SET field_type=").append(array[2]);
					
					if (array[3] != null)
						sb.append(", field_default=?");
					
					sb.append(" where project_id=? AND field_name=")
						.append(array[1]);
					
					proc = SQLStringParser.make(sb.toString());
					int idx = 1;
					
					if (array[3] != null)
						proc.setString(idx++, array[3]);
					
					proc.setString(idx++, array[0]);
					
					sqlString = proc.getSqlString();
					stmt.executeUpdate(sqlString);				
				}
				
				iter = params.iterator();
				
				while (iter.hasNext())
				{
					array = (String[]) iter.next();
					
					// Deletes every fieldset row of the parsed field, not only the item_order 0
					// row that was read.
					proc = SQLStringParser.make(
							"DELETE FROM fieldset WHERE "
							+ "project_id=? AND field_name=" + array[1]);					
					proc.setString(1, array[0]);
					
					sqlString = proc.getSqlString();
					stmt.executeUpdate(sqlString);
				}
				
				// Delete items with no field definition
				String exclude = "-2,0,-7,-8,-10,-16,-11,-3,-1,-9,-17,-18";
				
				// Project ids are trimmed. Each project's remaining fieldset field names are
				// collected before any delete runs, because every query reuses the one Statement.
				sqlString = "select project_id from project";
				List projects = new ArrayList();
				rs = stmt.executeQuery(sqlString);
				
				while (rs.next())
					projects.add( rs.getString(1).trim() );
				
				iter = projects.iterator();
				Map pid2fields = new HashMap();
				Iterator fiter;
				
				while (iter.hasNext())
				{
					pid = (String) iter.next();
					sqlString = "select field_name from fieldset where project_id=?";
					proc = SQLStringParser.make(sqlString);
					proc.setString(1, pid);
					sqlString = proc.getSqlString();
					rs = stmt.executeQuery(sqlString);
					Set fids = new HashSet();
					
					while (rs.next())
						fids.add( Integer.toString(rs.getInt(1)) );
					
					pid2fields.put(pid, fids);
				}
				
				iter = projects.iterator();
								
				while (iter.hasNext())
				{
					pid = (String) iter.next();
					fiter = ( (Set)pid2fields.get(pid) ).iterator();
					
					// Example: if a project still has fieldset entries for fields 5 and 7, its
					// rows with a type of 0, a negative type or NULL are deleted unless the field
					// is in the first list or is 5 or 7.
					sb = new StringBuffer()
									.append("DELETE FROM fieldname where ")
									.append("project_id=?")
									.append(" AND (field_type <= 0 ")
									.append("OR field_type IS NULL) ")
									.append("AND field_name NOT IN (")
									.append(exclude);
					
					while (fiter.hasNext())
						sb.append(',').append( fiter.next() );
					
					sb.append(')');
					sqlString = sb.toString();
					
					proc = SQLStringParser.make(sqlString);
					proc.setString(1, pid);
					sqlString = proc.getSqlString();
					stmt.executeUpdate(sqlString);
				}
				
				// The second list is a subset of the first, so every field marked -1 here survived
				// the delete above.
				exclude = "-2,-16,-11,-1,-9,-17,-18";
				
				// Set these fixed fields to type -1
				sqlString = new StringBuffer("UPDATE fieldname SET ")
						.append("field_type=-1 WHERE ")
						.append("field_name IN (").append(exclude).append(')')
						.toString();
				
				stmt.executeUpdate(sqlString);
				con.commit();	
				changed = true;
				System.out.println("\nAdded columns field_type and "
						+ "field_default into the fieldname table .....\n");
			}
			catch (SQLException e)
			{
				cleanUp( e, con );
				// The SQL that failed is logged and not rethrown, so doPatch returns false.
				Log.error("Failed Patch 40d\n"+ sqlString, e);
			}
			finally
			{
				close(stmt);
				checkin(con);
			}			
		}
		
		return changed;
	}
	
	/**
	 * Returns the text after the first idx characters of item, or null when nothing follows the
	 * prefix; e.g. idx 8 with "URL_LINK" yields null.
	 */
	private String getDefault(int idx, String item)
	{
		if (item.length() > idx)
			return item.substring( idx );
		else
			return null;
	}
}
