package org.daltenia.client.util.subdevice;

/**
 * Receives the data a sub-device sends to the server.
 */
public interface ISubDeviceCallback
{
    public void reactOnSendDataToServer(String data);
}
