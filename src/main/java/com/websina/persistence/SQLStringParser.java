/*
 * Builds a database-specific SQL statement, then lets callers fill its ? placeholders by index and
 * read the finished text. make swaps each word for its per-database mapping and turns SET_DATE?
 * into a plain ?. The constructor cuts the result at each ? into parts, with one value slot
 * between each pair.
 */
package com.websina.persistence;

import com.websina.util.PropertyLoader;
import com.websina.util.StringUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An SQL statement written for every database: the words that conf/db.properties
 * maps for the database of the pool "bugzero" (<short name>.<WORD>=<replacement>)
 * are replaced, and the placeholder SET_DATE? takes a timestamp.
 */
public class SQLStringParser implements SQLProc
{
    private static final Pattern WORD = Pattern.compile("\\w+");

    private final String raw;
    private final String[] parts;
    private final String[] values;

    private SQLStringParser(String raw)
    {
        this.raw = raw;
        // The limit -1 keeps a trailing empty part: "a=? and b=?" gives three parts and two slots,
        // where the default split would drop the last part and leave one slot.
        parts = raw.split("\\?", -1);
        values = new String[parts.length - 1];
    }

    public static SQLStringParser make(String sql)
    {
        Properties words = PropertyLoader.getProperties("conf/db");
        String database = ConnectionPool.getPool("bugzero").getDatabaseName() + ".";
        StringBuffer buff = new StringBuffer();
        Matcher m = WORD.matcher(sql);
        while (m.find())
        {
            String word = words.getProperty(database + m.group(), m.group());
            // quoteReplacement keeps a $ or backslash in the mapped word literal instead of
            // letting it be read as a group reference.
            m.appendReplacement(buff, Matcher.quoteReplacement(word));
        }
        m.appendTail(buff);
        return new SQLStringParser(StringUtil.replace(buff.toString(), "SET_DATE?", "?"));
    }

    /** the statement with its words mapped, placeholders left as they are */
    public String getRawString()
    {
        return raw;
    }

    public void setString(int index, String value)
    {
        // Single quotes are doubled, so it's becomes 'it''s'; a null value becomes the bare word
        // NULL.
        values[index - 1] = (value == null) ? "NULL" : "'" + StringUtil.replace(value, "'", "''") + "'";
    }

    public void setInt(int index, int value)
    {
        values[index - 1] = Integer.toString(value);
    }

    public void setTimestamp(int index, Timestamp value)
    {
        values[index - 1] = (value == null) ? "NULL"
            : "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value) + "'";
    }

    public String getSqlString()
    {
        StringBuffer buff = new StringBuffer(parts[0]);
        for (int i = 1; i < parts.length; i++)
            buff.append(values[i - 1]).append(parts[i]);
        return buff.toString();
    }
}
