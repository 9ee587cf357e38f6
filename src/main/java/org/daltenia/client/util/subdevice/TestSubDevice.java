/*
 * Test sub-device that prints its init, send and close calls to standard output. After init, a
 * background thread calls the callback every five seconds with a timestamped message until close
 * clears its loop flag; close needs init to have run first.
 */
package org.daltenia.client.util.subdevice;

public class TestSubDevice implements ISubDevice
{

    MyThread              m_thread;

    ISubDeviceCallback    m_callBack;

    class MyThread extends Thread
    {

        /**
         * Loop flag cleared by close; the thread is not interrupted, so it stops only after its
         * current five-second sleep ends.
         */
        boolean i_continue = true;

        public void run()
        {
            while (i_continue)
            {
                try
                {
                    sleep(5000);
                }
                catch (Throwable t)
                {
                }
                // Rechecked after the sleep so that no message is sent once close has cleared the
                // flag during the wait.
                if (i_continue)
                {
                    m_callBack.reactOnSendDataToServer("## Message from subdevice, timestamp " + System.currentTimeMillis());
                }
            }
        }

    }

    @Override
    public void init(String initData, ISubDeviceCallback callBack)
    {
        System.out.println("###################################################");
        System.out.println("## TestSubDevice - INIT");
        System.out.println("## initData      - " + initData);
        System.out.println("###################################################");
        // The callback is stored before start, so the thread is guaranteed to see it.
        m_callBack = callBack;
        m_thread = new MyThread();
        m_thread.start();
    }

    @Override
    public void sendData(String sendData)
    {
        System.out.println("###################################################");
        System.out.println("## TestSubDevice - SEND");
        System.out.println("## sendData      - " + sendData);
        System.out.println("###################################################");
    }

    @Override
    public void close()
    {
        System.out.println("###################################################");
        System.out.println("## TestSubDevice - CLOSE");
        System.out.println("###################################################");
        m_thread.i_continue = false;
        // Dropping the reference does not stop the thread; only the flag set on the line above
        // does.
        m_thread = null;
    }

};
