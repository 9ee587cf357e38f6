package org.daltenia.client.asynch;

/**
 * Constants of the message bus. The generated messages are "dalteniaNoActivity<seconds>()" and
 * "dalteniaHeartbeatSeccond()", see ClientMessageGenerator.
 */
public interface IMessageBusConstants
{
}
