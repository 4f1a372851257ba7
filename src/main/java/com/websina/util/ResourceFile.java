package com.websina.util;

import java.io.File;
import java.net.URI;

public class ResourceFile
{
    /** the file path of a classpath resource */
    public static String getPath(String name)
    {
        // Going through URI decodes %-escapes but keeps a '+' sign.
        URI file = URI.create(ClassLoader.getSystemResource(name).toString());
        return new File(file).getPath();
    }
}
