package com.websina.persistence;

import java.sql.Timestamp;

/**
 * An SQL statement whose ? placeholders are filled by index, from 1.
 */
public interface SQLProc
{
    void setString(int index, String value);

    void setInt(int index, int value);

    void setTimestamp(int index, Timestamp value);

    /** the statement with its placeholders filled */
    String getSqlString();
}
