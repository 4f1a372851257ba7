package com.websina.persistence;

/**
 * A database operation failed and was rolled back.
 */
public class DBException extends Exception
{
    public DBException(Exception e)
    {
        super(e.getMessage(), e);
    }
}
