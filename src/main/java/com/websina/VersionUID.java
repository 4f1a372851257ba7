package com.websina;

/**
 * The version of the BugZero database layout this upgrade leads to.
 */
public class VersionUID
{
    public static final String version = "6.6";
}
