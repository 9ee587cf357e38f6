/*
 * Checks delivery on the shared message bus and then the timer of the ClientMessageGenerator
 * singleton. The first test registers Recorder listeners and a failing one, sends both text and
 * Message objects, and asserts what each Recorder saw. The second test drives the heartbeat
 * listeners, the no-activity messages, a runnable scheduled for a set time and a simulated clock
 * jump. Both work on process-wide singletons, so they remove every listener they added before
 * returning.
 */
package org.daltenia.client.asynch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;

import org.daltenia.fxclient.elements.PageTestSupport;
import org.junit.jupiter.api.Test;

/**
 * The client message bus and the central timer of ClientMessageGenerator behind it.
 */
public class MessageBusTest
{
    /**
     * Stores each message as its command followed by the parameter array in List.toString form, so
     * command "select" with no parameters becomes "select[]" and parameters a and "b,c" become
     * "[a, b,c]".
     */
    static class Recorder implements IMessageBusListener
    {
        /**
         * Synchronized because the bus and the timer add messages on their own threads while the
         * test thread reads them.
         */
        List<String> m_messages = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void reactOnMessage(Message message)
        {
            m_messages.add(message.getCommand() + Arrays.asList(message.getParameters()));
        }

        /**
         * Holds the list's lock during the search, so an add from the timer thread cannot run in
         * the middle of it.
         */
        boolean got(String text)
        {
            synchronized (m_messages)
            {
                return m_messages.contains(text);
            }
        }
    }

    @Test
    void messagesReachEveryListener()
    {
        IMessageBus bus = MessageBusFactory.getInstance();
        Recorder a = new Recorder();
        Recorder b = new Recorder();
        // Registered before a and b, so the asserts below show that its exception does not stop
        // delivery to the listeners after it.
        IMessageBusListener failing = m -> {
            throw new RuntimeException("listener fails");
        };
        bus.addMessageBusListener(failing);
        bus.addMessageBusListener(a);
        bus.addMessageBusListener(b);
        // The Java literal holds the text \x2C, which the bus turns into a comma inside the second
        // parameter; "b,c" therefore arrives as a single parameter.
        bus.sendMessage("message(a,b\\x2Cc)");
        bus.sendMessage(new Message("select()"));
        // The recorded messages are the failure text, so a failing run shows what did arrive.
        assertTrue(a.got("message[a, b,c]") && a.got("select[]"), a.m_messages.toString());
        assertTrue(b.got("message[a, b,c]"), b.m_messages.toString());

        bus.removeMessageBusListener(b);
        bus.sendMessage("second()");
        assertTrue(a.got("second[]") && !b.got("second[]"));

        // text that is no method call reaches nobody
        assertThrows(Error.class, () -> bus.sendMessage("nomethod"));
        assertTrue(a.m_messages.stream().noneMatch(m -> m.startsWith("nomethod")));
        // The bus is a singleton, so a listener left on it would keep recording messages from
        // later tests.
        bus.removeMessageBusListener(a);
        bus.removeMessageBusListener(failing);
    }

    @Test
    void centralTimerSendsHeartbeatNoActivityAndScheduledRunnables()
    {
        // The FX toolkit must run before scheduling, because the runnable is expected on the FX
        // application thread.
        PageTestSupport.startFx();
        ClientMessageGenerator generator = ClientMessageGenerator.getInstance();
        Recorder recorder = new Recorder();
        MessageBusFactory.getInstance().addMessageBusListener(recorder);
        AtomicInteger heartbeats = new AtomicInteger();
        AtomicLong reset = new AtomicLong();
        IHeartbeatListener listener = new IHeartbeatListener()
        {
            @Override
            public void reactOnHeartbeat()
            {
                heartbeats.incrementAndGet();
            }

            @Override
            public void reactOnReset(long delta)
            {
                reset.set(delta);
            }
        };
        generator.addHeartbeatListener(listener);
        List<String> ran = Collections.synchronizedList(new ArrayList<String>());
        // The runnable records "fx " only on the FX thread, plus whether the clock had reached its
        // time; "fx true" means it ran on that thread and not early.
        long at = System.currentTimeMillis() + 300;
        generator.invokeRunnableAt(() -> ran.add((Platform.isFxApplicationThread() ? "fx " : "") + (System.currentTimeMillis() >= at)),
                new Date(at));
        // Starts the inactivity count now, so the two no-activity messages come one and two
        // seconds after this call.
        generator.updateLastActivity();

        PageTestSupport.waitUntil("heartbeat second", () -> recorder.got("dalteniaHeartbeatSeccond[]"));
        PageTestSupport.waitUntil("two seconds without activity",
                () -> recorder.got("dalteniaNoActivity1[]") && recorder.got("dalteniaNoActivity2[]"));
        // By now at least two seconds have passed, and more than 10 heartbeat callbacks must have
        // come in that time.
        assertTrue(heartbeats.get() > 10, "heartbeats: " + heartbeats.get());
        assertEquals(Arrays.asList("fx true"), ran);

        // a standby of a minute after a pass (its time and the last activity lie a minute back at
        // the next pass) is a clock jump: the listeners are reset and no count is sent again
        AtomicBoolean standby = new AtomicBoolean();
        // compareAndSet lets only the first heartbeat-second message shift the clocks, so the jump
        // is simulated once.
        IMessageBusListener sleeper = m -> {
            if (m.getCommand().equals("dalteniaHeartbeatSeccond") && standby.compareAndSet(false, true))
            {
                // Moves the timer's last pass and the last activity a minute back, as a standby
                // would, so the next pass sees a gap of about 60000 ms.
                generator.m_timer.i_lastProcessing -= 60000;
                generator.m_lastActivity = new Date(generator.m_lastActivity.getTime() - 60000);
            }
        };
        MessageBusFactory.getInstance().addMessageBusListener(sleeper);
        PageTestSupport.waitUntil("reset", () -> reset.get() != 0);
        MessageBusFactory.getInstance().removeMessageBusListener(sleeper);
        // The reported delta must lie within a second of 60000.
        assertTrue(Math.abs(reset.get() - 60000) < 1000, "delta " + reset.get());
        PageTestSupport.sleep(100);
        // The copy avoids iterating while the timer adds messages; NoActivity1 must still occur
        // once, so the reset did not send the count again.
        assertEquals(1, new ArrayList<String>(recorder.m_messages).stream().filter(m -> m.equals("dalteniaNoActivity1[]")).count(), recorder.m_messages.toString());

        // Once the listener is removed its counter must stay unchanged over 200 ms of running
        // timer.
        generator.removeHeartbeatListener(listener);
        int count = heartbeats.get();
        PageTestSupport.sleep(200);
        assertEquals(count, heartbeats.get());
    }
}
