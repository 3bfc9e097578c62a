/*
 * Wraps a private string mValue that is null when built and can only be read, through getValue.
 */
package com.cyvolio.downloadlib.parameter;

public class GetStringParam
{
    private String mValue = null;

    public GetStringParam()
    {
    }

    public String getValue()
    {
        return mValue;
    }
}
