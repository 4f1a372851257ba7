package com.websina.persistence;

import com.websina.util.PropertyLoader;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Connections of one database, set up from conf/db.properties by the pool name:
 * <name>.url, <name>.user, <name>.password and <name>.database, the short name
 * of the database (mysql, postgresql, oracle, mssql, db2, as400, sybase, access).
 */
public class ConnectionPool
{
    private static final Map pools = new HashMap();

    private final String url;
    private final String user;
    private final String password;
    private final String databaseName;
    private final List free = new ArrayList();

    private ConnectionPool(String name)
    {
        Properties props = PropertyLoader.getProperties("conf/db");
        url = props.getProperty(name + ".url");
        user = props.getProperty(name + ".user");
        password = props.getProperty(name + ".password");
        databaseName = props.getProperty(name + ".database");
    }

    public static synchronized ConnectionPool getPool(String name)
    {
        ConnectionPool pool = (ConnectionPool) pools.get(name);
        if (pool == null)
        {
            pool = new ConnectionPool(name);
            pools.put(name, pool);
        }
        return pool;
    }

    /** a free connection or a new one, with auto-commit off */
    public synchronized Connection checkout() throws SQLException
    {
        if (!free.isEmpty())
            return (Connection) free.remove(free.size() - 1);

        Connection con = DriverManager.getConnection(url, user, password);
        con.setAutoCommit(false);
        return con;
    }

    public synchronized void checkin(Connection con)
    {
        free.add(con);
    }

    /** closes the free connections */
    public synchronized void clearPool()
    {
        for (int i = 0; i < free.size(); i++)
        {
            try
            {
                ((Connection) free.get(i)).close();
            }
            catch (SQLException ignore) {}
        }
        free.clear();
    }

    public String getDatabaseName()
    {
        return databaseName;
    }
}
