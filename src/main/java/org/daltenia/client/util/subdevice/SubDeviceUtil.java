/*
 * Builds sub-device objects by reflection from a class name and wraps their init, close and send
 * calls so that failures are logged through CLog instead of reaching the caller; only
 * createInstance throws. initSubdevice closes any previous instance before creating and
 * initializing a new one, so callers must replace their reference with its return value.
 */
package org.daltenia.client.util.subdevice;

import org.daltenia.client.util.log.CLog;

public class SubDeviceUtil
{
    /**
     * Loads the class and calls its no-argument constructor; any Throwable (missing class, no
     * public constructor, a class that is not an ISubDevice) is rethrown as a plain Exception
     * whose message is the cause's toString.
     */
    public static ISubDevice createInstance(String className) throws Exception
    {
        try
        {
            Class clazz = Class.forName(className);
            ISubDevice result = (ISubDevice) clazz.newInstance();

            return result;
        }
        catch (Throwable t)
        {
            throw new Exception(t.toString(), t);
        }
    }

    public static ISubDevice initSubdevice(String className, ISubDevice subDevice, String initData, ISubDeviceCallback callBack)
    {
        try
        {
            CLog.L.log(CLog.LL_INF, "Initializing subdevice");

            // The old instance is closed before the new one exists, so if creation or init then
            // fails the caller is left with a closed device and a null return.
            if (subDevice != null)
            {
                CLog.L.log(CLog.LL_INF, "Subdevice is already created - first closing the subdevice, then re-opening it");
                closeSubdevice(subDevice);
            }

            CLog.L.log(CLog.LL_INF, "initdata: " + initData);

            subDevice = createInstance(className);

            subDevice.init(initData, callBack);

            return subDevice;
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_ERR, "Problems when initializing subdevice", t);
            // Null signals failure; the failure has already been logged here.
            return null;
        }
    }

    public static void closeSubdevice(ISubDevice subDevice)
    {
        if (subDevice == null)
        {
            return;
        }

        try
        {
            CLog.L.log(CLog.LL_INF, "Closing subdevice");
            subDevice.close();
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_ERR, "Problems when closing subdevice", t);
        }

    }

    public static void sendData(ISubDevice subDevice, String sendData)
    {
        try
        {
            // The data is logged even when no device is present and the send is then skipped.
            CLog.L.log(CLog.LL_INF, "Sending data: " + sendData);

            if (subDevice == null)
            {
                CLog.L.log(CLog.LL_WAR, "SubDevice is not available, sending data was aborted");
                return;
            }

            subDevice.sendData(sendData);
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_ERR, "Problems when sending data", t);
        }
    }

}
