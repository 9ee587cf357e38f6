package org.daltenia.client.asynch;

import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Message of the message bus, parsed from a method call string: "message(a,b)" has the command
 * "message" and the parameters "a" and "b" (commas inside a parameter written as \x2C).
 */
public class Message
{
    String m_command;

    String[] m_parameters;

    /**
     * Throws IllegalArgumentException if the text is no method call, i.e. has no '('.
     */
    public Message(String methodCall)
    {
        // A null result means the text has no '(' and is rejected below.
        m_command = ValueManager.decodeMethodName(methodCall);
        if (m_command == null)
            throw new IllegalArgumentException("Message is no method call: " + methodCall);
        // Parsed only after the command was accepted, so a text that is no call never reaches
        // parameter decoding.
        m_parameters = ValueManager.decodeMethodParams(methodCall);
    }

    public String getCommand()
    {
        return m_command;
    }

    /**
     * Never null; empty for "command()".
     */
    public String[] getParameters()
    {
        // The array itself is returned, not a copy; changing it changes this message.
        return m_parameters;
    }
}
