package org.daltenia.client.util.subdevice;

/**
 * A device attached to the client (attribute subdeviceclassname of clientsubdevice). The server
 * sends it data, and it reports data back through its callback.
 */
public interface ISubDevice
{
    /**
     * Opens the device with the init data of the server; data for the server goes to callBack.
     */
    public void init(String initData, ISubDeviceCallback callBack);

    /**
     * Passes data from the server to the device that init opened.
     */
    public void sendData(String sendData);

    public void close();
}
