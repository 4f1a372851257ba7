package com.websina.util;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class ResourceFile
{
    /** the file path of a classpath resource */
    public static String getPath(String name)
    {
        String file = ClassLoader.getSystemResource(name).getFile();
        return new File(URLDecoder.decode(file, StandardCharsets.UTF_8)).getPath();
    }
}
