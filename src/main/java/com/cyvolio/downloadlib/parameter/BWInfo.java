/*
 * Mutable holder of one string field, mBWInfo, which starts as null.
 */
package com.cyvolio.downloadlib.parameter;

public class BWInfo
{
    public String mBWInfo = null;
}
