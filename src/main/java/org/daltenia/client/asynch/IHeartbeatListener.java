package org.daltenia.client.asynch;

/**
 * Listener of the central timer of ClientMessageGenerator.
 */
public interface IHeartbeatListener
{
    /**
     * Called on every pass of the timer (about every 20 ms), on the timer thread.
     */
    public void reactOnHeartbeat();

    /**
     * Called when the system time jumped (clock set back by more than 10 s, or a gap of more than
     * 30 s, e.g. after standby); delta is the jump in milliseconds, negative when set back.
     */
    public void reactOnReset(long delta);
}
