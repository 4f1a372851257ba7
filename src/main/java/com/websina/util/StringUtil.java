package com.websina.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class StringUtil
{
    /** the items of a comma list; none for null */
    public static List makeList(String list)
    {
        return makeList(list, ",");
    }

    /** the items of a list split at any of the delimiters, trimmed, empty ones left out */
    public static List makeList(String list, String delimiters)
    {
        List items = new ArrayList();
        if (list == null)
            return items;

        StringTokenizer st = new StringTokenizer(list, delimiters);
        while (st.hasMoreTokens())
        {
            String item = st.nextToken().trim();
            if (item.length() > 0)
                items.add(item);
        }
        return items;
    }

    public static String[] makeArray(String list)
    {
        return makeArray(list, ',');
    }

    public static String[] makeArray(String list, char delimiter)
    {
        return (String[]) makeList(list, String.valueOf(delimiter)).toArray(new String[0]);
    }

    /** the items joined with commas; null for no items */
    public static String makeString(String[] items)
    {
        if (items == null || items.length == 0)
            return null;

        StringBuffer buff = new StringBuffer(items[0]);
        for (int i = 1; i < items.length; i++)
            buff.append(',').append(items[i]);
        return buff.toString();
    }

    /** replaces every occurrence of find */
    public static String replace(String text, String find, String replacement)
    {
        return text.replace(find, replacement);
    }
}
