/*
 * Pairs a long id with an int subIndex, both public and set by the constructor.
 */
package com.cyvolio.downloadlib.parameter;

public class XLTaskIndex
{
    public XLTaskIndex(long id, int subIndex)
    {
        this.id = id;
        this.subIndex = subIndex;
    }

    public long id = 0;

    public int subIndex = 0;
}
