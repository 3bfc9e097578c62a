/*
 * Single-method callback that takes a byte-array chain, an auth-type string and a host, and
 * returns a boolean verdict.
 */
package com.cyvolio.downloadlib.parameter;

public interface XLVerifyPeerInterface
{
    boolean checkServerTrusted(byte [][] pbyChain, String szAuthType, String szHost);
};
