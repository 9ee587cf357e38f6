package org.daltenia.client.asynch;

/**
 * Bridge between the user input events of the UI and the generator's last activity. In the FX
 * client every control reports user input itself (CC_Control.updateLastUserActivity calls
 * ClientMessageGenerator.updateLastActivity), so the bridge only holds the generator until it is
 * destroyed.
 */
public class ClientMessageGeneratorEventBridge
{
    /**
     * Kept only to hold the generator; nothing in this class calls it.
     */
    ClientMessageGenerator m_generator;

    public ClientMessageGeneratorEventBridge(ClientMessageGenerator generator)
    {
        m_generator = generator;
    }

    public void destroy()
    {
        // Drops the reference so the bridge no longer keeps the generator reachable.
        m_generator = null;
    }
}
