package com.websina.persistence;

import com.websina.util.FileUtil;
import com.websina.util.ResourceFile;

import java.io.IOException;

/**
 * The named SQL statements, each kept in the file sql/<name>.sql on the classpath.
 */
public class SQLFileParser
{
    public static SQLStringParser make(String name)
    {
        try
        {
            String[] lines = FileUtil.copyFileToTextArray(ResourceFile.getPath("sql/" + name + ".sql"), null);
            return SQLStringParser.make(String.join("\n", lines).trim());
        }
        catch (IOException e)
        {
            throw new RuntimeException("Cannot read the statement " + name, e);
        }
    }
}
