/*
 * Listens on the client message bus and reports messages whose command equals the configured
 * filter to the server, optionally after a delay. processMessage, called by the bus listener,
 * bumps a shared counter and schedules a MyWorker through ClientMessageGenerator. When it runs,
 * the worker sends an encoded "message" call on the element's .action property only if no newer
 * matching message arrived in the meantime, and passes along SetAutoTriggerRunnable, which marks
 * the .autotriggered property dirty. The listener is added in createComponent and removed in
 * destroyElement.
 */
package org.daltenia.fxclient.elements.impl;

import java.util.Date;

import org.daltenia.client.asynch.ClientMessageGenerator;
import org.daltenia.client.asynch.IMessageBusListener;
import org.daltenia.client.asynch.Message;
import org.daltenia.client.asynch.MessageBusFactory;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.elements.PageElement;

/**
 * Component for notifying application in back end on incoming messages.
 * 
 */
public class MESSAGELISTENERElement extends PageElement {

	public class SetAutoTriggerRunnable implements Runnable {

		@Override
		public void run() {
			CLog.L.log(CLog.LL_INF, "Setting autotriggered to true");
			try {
				// Returns quietly if the element no longer belongs to a page by the time this
				// runs.
				if (getPage() == null)
					return;
				getPage().registerDirtyInformation(getId() + ".autotriggered", "true", true, null);
			} catch (Throwable t) {
				CLog.L.log(CLog.LL_WAR,
						"Message listener failed when sending a message. This message may appear from time to time, but should not appear always.",
						t);
			}

		}

	}

	public class MyWorker implements Runnable {

		int i_index;
		Message i_message;

		private MyWorker(int index, Message message) {
			i_index = index;
			i_message = message;
		}

		@Override
		public void run() {
			try {
				// Only the worker for the latest matching message sends: with a 500 ms delay,
				// messages arriving 100 ms apart get indexes 1 and 2, and worker 1 returns because
				// m_index is already 2, so a burst collapses into one server call.
				if (i_index != m_index)
					return;
				CLog.L.log(CLog.LL_INF, "Invoking action Listener after message receipt");
				// The command comes first, followed by the message parameters, e.g. command C with
				// parameters a and b gives the array [C, a, b].
				String[] params = new String[i_message.getParameters().length + 1];
				params[0] = i_message.getCommand();
				for (int i = 0; i < i_message.getParameters().length; i++)
					params[i + 1] = i_message.getParameters()[i];
				String event = ValueManager.encodeMethod("message", params);
				getPage().callServerWhenPossible(m_this, getId() + ".action", event, new SetAutoTriggerRunnable());
			} catch (Throwable t) {
			}

		}

	}

	public class MyMessageBusListener implements IMessageBusListener {

		@Override
		public void reactOnMessage(Message message) {
			processMessage(message);
		}

	}

	MyMessageBusListener m_listener = new MyMessageBusListener();

	public MESSAGELISTENERElement() {

	}

	String m_commandfilter;

	public void setCommandfilter(String value) {
		m_commandfilter = value;
	}

	public String getCommandfilter() {
		return m_commandfilter;
	}

	/**
	 * Counts matching messages; a worker acts only if its index still equals this value.
	 */
	int m_index = 0;

	/**
	 * Delay in milliseconds added to the current time when scheduling; 0, also decodeInt's default
	 * here, schedules at once.
	 */
	int m_delay = 0;

	public void setDelay(String value) {
		m_delay = ValueManager.decodeInt(value, 0);
	}

	public String getDelay() {
		return "" + m_delay;
	}

	@Override
	public void createComponent() {
		MessageBusFactory.getInstance().addMessageBusListener(m_listener);
	}

	@Override
	public CC_Control getComponent() {
		return null;
	}

	public void invalidateLayoutSizeBuffer() {

	}

	public void processMessage(Message message) {
		// Messages are ignored in replay mode, and without a filter no message is ever forwarded.
		if (getPage().getReplayMode())
			return;
		if (m_commandfilter != null) {
			if (message.getCommand().equals(m_commandfilter)) {
				++m_index;
				try {
					final MyWorker mw = new MyWorker(m_index, message);
					Date at = new Date();
					at = new Date(at.getTime() + m_delay);
					ClientMessageGenerator.getInstance().invokeRunnableAt(mw, at);
				} catch (Throwable t) {
				}
			}
		}
	}

	@Override
	public void destroyElement() {
		MessageBusFactory.getInstance().removeMessageBusListener(m_listener);
		super.destroyElement();
	}

}
