package com.websina.persistence;

import com.websina.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs a named statement (sql/<name>.sql) on a connection, with the table prefix
 * of a project in place of ${prefix}. The caller commits.
 */
public class TableManager
{
    public void executeByQueryName(Connection con, String name) throws SQLException
    {
        executeByQueryName(con, name, null);
    }

    public void executeByQueryName(Connection con, String name, String prefix) throws SQLException
    {
        String sql = SQLFileParser.make(name).getRawString();
        if (prefix != null)
            sql = StringUtil.replace(sql, "${prefix}", prefix);

        Statement stmt = con.createStatement();
        try
        {
            stmt.executeUpdate(sql);
        }
        finally
        {
            stmt.close();
        }
    }
}
