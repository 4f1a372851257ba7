/*
 * Reads a properties file from the classpath through the system class loader and loads a new
 * Properties object on every call.
 */
package com.websina.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertyLoader
{
    /** loads <name>.properties from the classpath; a RuntimeException when it is missing */
    public static Properties getProperties(String name)
    {
        String file = name + ".properties";
        InputStream in = ClassLoader.getSystemResourceAsStream(file);
        // A missing file fails at once with a RuntimeException instead of returning empty
        // properties.
        if (in == null)
            throw new RuntimeException(file + " is not found on the classpath");

        Properties props = new Properties();
        try
        {
            props.load(in);
            in.close();
        }
        catch (IOException e)
        {
            throw new RuntimeException("Cannot read " + file, e);
        }
        return props;
    }
}
