package org.daltenia.client.util.subdevice;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.daltenia.fxclient.elements.PageTestSupport;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A sub-device loaded by class name through SubDeviceUtil, as the element clientsubdevice does.
 */
public class SubDeviceUtilTest
{
    @TempDir
    Path m_root;

    @Test
    void testSubDeviceOfThePageReportsToTheServer() throws Exception
    {
        PageTestSupport support = new PageTestSupport(m_root);
        try
        {
            // initvalue is handed to the device when it is initialized.
            support.writePage("sub", "<page id='page'><clientsubdevice id='sd' subdeviceclassname='"
                    + TestSubDevice.class.getName() + "' initvalue='port=1'/></page>");
            support.open("sub");
            // Waits for the device's message as it is posted to the server.
            String pair = support.waitForPosted("sd.action=clientsubdevice(");
            // the comma inside the parameter travels as \x2C
            assertTrue(pair.startsWith("sd.action=clientsubdevice(## Message from subdevice\\x2C timestamp "), pair);
        }
        finally
        {
            support.close();
        }
    }

    @Test
    void failingDevicesAndReinitialization() throws Exception
    {
        // An unknown class name throws here, whereas initSubdevice returns null for it.
        assertThrows(Exception.class, () -> SubDeviceUtil.createInstance("org.daltenia.NoSuchDevice"));
        // a class that is no sub-device, or none at all, gives no device
        assertNull(SubDeviceUtil.initSubdevice(Object.class.getName(), null, "x", data -> {}));
        assertNull(SubDeviceUtil.initSubdevice(null, null, "x", data -> {}));

        TestSubDevice first = (TestSubDevice) SubDeviceUtil.initSubdevice(TestSubDevice.class.getName(), null, "x", data -> {});
        // Read before the device is replaced, because closing sets m_thread to null.
        Thread firstThread = first.m_thread;
        // a new init closes the device that was there
        TestSubDevice second = (TestSubDevice) SubDeviceUtil.initSubdevice(TestSubDevice.class.getName(), first, "y", data -> {});
        assertTrue(first != second && first.m_thread == null && second.m_thread.isAlive());
        SubDeviceUtil.closeSubdevice(second);
        // The closed device's thread ends some time after close, hence the join with a time limit.
        firstThread.join(7000);
        assertFalse(firstThread.isAlive());

        // data for a missing device and closing twice are only logged
        SubDeviceUtil.sendData(null, "data");
        SubDeviceUtil.closeSubdevice(second);
        SubDeviceUtil.closeSubdevice(null);
    }
}
