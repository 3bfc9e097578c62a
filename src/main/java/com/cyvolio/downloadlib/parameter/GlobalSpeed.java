/*
 * Mutable holder of one long value, mGlobalSpeed, which starts at zero.
 */
package com.cyvolio.downloadlib.parameter;

public class GlobalSpeed
{
    public long mGlobalSpeed = 0;
}
