package org.daltenia.client.comm.http;

/**
 * Handed to MiniServer.getInstance(Object) by DataTransfer when the in-process mini server
 * (mini://) is used. It identifies the client to the server; the client code calls nothing
 * on it.
 */
public class MiniServerCallBack
{
}
