package com.websina.bean;

/**
 * The ids of the fields of an entry: field_N is N, the fixed fields are negative.
 */
public class FieldID
{
    /** the id of a field name; a RuntimeException for a name that is not known */
    public static int getId(String name)
    {
        if (name.startsWith("field_"))
            return Integer.parseInt(name.substring("field_".length()));
        if (name.equals("state"))
            return -3;
        if (name.equals("category"))
            return -4;
        if (name.equals("severity"))
            return -5;
        if (name.equals("priority"))
            return -6;
        throw new IllegalArgumentException("Unknown field name: " + name);
    }
}
