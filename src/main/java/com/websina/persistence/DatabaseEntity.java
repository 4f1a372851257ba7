/*
 * Gives subclasses shared steps for work on pool "bugzero": check a connection out and back in,
 * close statements, commit, and roll back on failure.
 */
package com.websina.persistence;

import com.websina.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Base of the classes that work on the BugZero database through the pool "bugzero".
 */
public class DatabaseEntity
{
    protected Connection checkout() throws SQLException
    {
        return ConnectionPool.getPool("bugzero").checkout();
    }

    protected void checkin(Connection con)
    {
        // The null check lets a finally block call this even when checkout threw before a
        // connection was assigned.
        if (con != null)
            ConnectionPool.getPool("bugzero").checkin(con);
    }

    protected void commit(Connection con) throws SQLException
    {
        con.commit();
    }

    protected void close(Statement stmt)
    {
        if (stmt != null)
        {
            try
            {
                stmt.close();
            }
            catch (SQLException ignore) {}
        }
    }

    protected void rollback(Exception e, Connection con, String msg) throws DBException
    {
        rollback(e, con, null, msg);
    }

    /** rolls the connection back, logs the message and the statement, and throws */
    protected void rollback(Exception e, Connection con, String sql, String msg) throws DBException
    {
        if (con != null)
        {
            try
            {
                con.rollback();
            }
            catch (SQLException ignore) {}
        }
        // With a null message nothing is logged; with a statement, the log text is the message, a
        // line break, then the statement.
        if (msg != null)
            Log.error(sql == null ? msg : msg + "\n" + sql, e);
        // Always throws, so code after a rollback call never runs.
        throw new DBException(e);
    }
}
