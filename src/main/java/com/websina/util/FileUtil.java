package com.websina.util;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

public class FileUtil
{
    /** the lines of a file; a null encoding is the platform's */
    public static String[] copyFileToTextArray(String file, String encoding) throws IOException
    {
        List lines = Files.readAllLines(Paths.get(file), charset(encoding));
        return (String[]) lines.toArray(new String[0]);
    }

    /** writes the lines to a file, a line separator after each */
    public static void copyTextArrayToFile(String[] lines, String file, String encoding) throws IOException
    {
        Files.write(Paths.get(file), Arrays.asList(lines), charset(encoding));
    }

    private static Charset charset(String encoding)
    {
        return (encoding == null) ? Charset.defaultCharset() : Charset.forName(encoding);
    }
}
