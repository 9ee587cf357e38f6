package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.asynch.ClientMessageGenerator;
import org.daltenia.client.asynch.IHeartbeatListener;
import org.daltenia.client.comm.http.DataTransfer;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.elements.PageElement;
import org.daltenia.miniserver.ClientTrigger;

/**
 * Page element to render LONGPOLLING component.
 */
public class LONGPOLLINGElement extends PageElement {

  PollingThread m_pollingThread;
  String m_longpollingurl;

  class PollingThread extends Thread {

    /**
     * Cleared by the element to stop polling, or by the thread itself after a "false" answer, a
     * missing page or loop exit; applyComponentData reads it to decide whether a new thread is
     * needed.
     */
    boolean i_continueToRun = true;
    int i_errorCounter = 0;

    public PollingThread() {
      // As a daemon, the polling thread does not keep the JVM alive.
      setDaemon(true);
    }

    @Override
    public void run() {
      while (i_continueToRun) {
        try {
          int duration = m_duration;
          // The wait grows with consecutive errors. With m_duration 500, eleven errors give 2500,
          // which is raised to 5000; twenty-one errors give 5000, raised to 10000. With m_duration
          // 2000 and twenty-one errors, the wait is 20000.
          if (i_errorCounter > 20) {
            duration = m_duration * 10;
            if (duration < 10000) {
              duration = 10000;
            }
          } else if (i_errorCounter > 10) {
            duration = m_duration * 5;
            if (duration < 5000) {
              duration = 5000;
            }
          }
          // The thread sleeps before every request, so even the first request comes only after one
          // duration.
          Thread.currentThread().sleep(duration);
          // Checked again after the sleep, so a stop requested during the sleep skips the request.
          if (i_continueToRun) {
            // Once the element has no page, the thread ends.
            if (getPage() == null) {
              i_continueToRun = false;
            } else {
              CLog.L.log(CLog.LL_INF, "Starting communication: " + m_longpollingurl);
              DataTransfer dt =
                new DataTransfer(null, getPage().getJSessionId(), getPage().getCcSessionCheckId());
              // The URL and port are read from the element fields on every pass, so changes made
              // while polling take effect on the next request.
              String url = getPage().convertWebappReferenceToURL(m_longpollingurl);
              url = ValueManager.updatePortInUrl(url, m_longpollingport);
              dt.readBytesFromURL(url);
              if (dt.getDataTransferException() != null) {
                // A transfer failure is rethrown into the catch below so that it counts as an
                // error.
                throw dt.getDataTransferException();
              }
              CLog.L.log(CLog.LL_INF, "Finished communication");
              String s = new String(dt.getResponseBytes(), "UTF-8");
              s = s.trim();
              CLog.L.log(CLog.LL_INF, "Response is: " + s);
              // "true" resets the error count and fires the server call; "false" ends polling;
              // "reconnect" just polls again.
              if ("true".equals(s)) {
                // execute server call
                i_errorCounter = 0;
                triggerServer();
              } else if ("false".equals(s)) {
                i_errorCounter = 0;
                i_continueToRun = false;
              } else if ("reconnect".equals(s)) {
                i_errorCounter = 0;
                CLog.L.log(CLog.LL_INF, "Server requested reconnect");
              } else {
                // Any other answer counts as an error, just like a failed transfer.
                throw new Exception("Server neither returned true nor false.");
              }
            }
          }
        } catch (Throwable t) {
          // Errors never end the loop; they only lengthen the wait, until a successful answer
          // resets the count.
          i_errorCounter++;
          CLog.L.log(CLog.LL_INF, "Problem occurred during communication. Continuing to poll", t);
        }
      }
      // The reset flag tells applyComponentData that no thread is running, so a later change can
      // start a new one.
      i_errorCounter = 0;
      i_continueToRun = false;
    }
  }

  String m_longpollingport = null;

  String m_restarttrigger;

  /**
   * Milliseconds between polls and the minimum gap between mini-server calls; also the fallback
   * when setDuration cannot decode its value.
   */
  int m_duration = 500;

  boolean m_changeRestarttrigger;
  boolean m_changeLongpollingurl;

  public void setLongpollingurl(String value) {
    if (ValueManager.checkIfStringsAreEqual(value, m_longpollingurl))
      return;
    m_longpollingurl = value;
    m_changeLongpollingurl = true;
  }

  public String getLongpollingurl() {
    return m_longpollingurl;
  }

  public void setLongpollingport(String value) {
    if (ValueManager.checkIfStringsAreEqual(value, m_longpollingport))
      return;
    m_longpollingport = value;
    // A port change raises the URL flag, so it goes through the same start logic as a new URL.
    m_changeLongpollingurl = true;
  }

  public String getLongpollingport() {
    return m_longpollingport;
  }

  public void setRestarttrigger(String value) {
    m_restarttrigger = value;
    m_changeRestarttrigger = true;
  }

  public String getRestarttrigger() {
    return m_restarttrigger;
  }

  public void setDuration(String value) {
    // No change flag is needed, because the running loop and the heartbeat read m_duration on
    // every pass.
    m_duration = ValueManager.decodeInt(value, 500);
  }

  public String getDuration() {
    return "" + m_duration;
  }

  @Override
  public void applyComponentData() {
    super.applyComponentData();

    // A new thread is created only if none exists or the current one has stopped; a running thread
    // simply picks up the new URL on its next pass.
    if (m_changeLongpollingurl) {
      m_changeLongpollingurl = false;
      // Both flags are cleared in either block, so one applyComponentData starts at most one
      // thread.
      m_changeRestarttrigger = false;
      if (m_pollingThread == null || !m_pollingThread.i_continueToRun) {
        if (m_pollingThread != null) {
          m_pollingThread.i_continueToRun = false;
        }
        m_pollingThread = new PollingThread();
        startPollingThread();
      }
    }

    if (m_changeRestarttrigger) {
      m_changeLongpollingurl = false;
      m_changeRestarttrigger = false;
      // A restart needs a non-null trigger and no running thread, for example after the server
      // answered "false".
      if (m_restarttrigger != null && (m_pollingThread == null || !m_pollingThread.i_continueToRun)) {
        if (m_pollingThread != null) {
          m_pollingThread.i_continueToRun = false;
        }
        m_pollingThread = new PollingThread();
        startPollingThread();
      }
    }

  }

  @Override
  public void createComponent() {
  }

  @Override
  public CC_Control getComponent() {
    // The element has no visible control.
    return null;
  }

  @Override
  public void destroyElement() {
    if (m_pollingThread != null)
      m_pollingThread.i_continueToRun = false;
    ClientTrigger.removeRunnable(m_longpollingurl);
    ClientMessageGenerator.getInstance().removeHeartbeatListener(m_embeddedServerHeartBeatListener);
    m_embeddedServerHeartBeatListener = null;
    if (m_embeddedServerClientTriggerRunnable != null)
      ClientTrigger.removeRunnable(m_longpollingurl);
    m_embeddedServerClientTriggerRunnable = null;
    super.destroyElement();
  }

  @Override
  public boolean checkIfServerCallCausesClosingOfPopups() {
    // Server calls from this element do not close open popups.
    return false;
  }

  /**
   * Following code for handling MINI server only 
   * 
   */
  boolean m_embeddedServerTriggered = false;
  long m_embeddedServerLastTrigger = 0;
  Runnable m_embeddedServerClientTriggerRunnable;
  /**
   * With m_embeddedServerLastTrigger at 10000 and m_duration 500, a pending trigger waits through
   * a heartbeat at 10400 and fires at 10501.
   */
  IHeartbeatListener m_embeddedServerHeartBeatListener = new IHeartbeatListener() {
    public void reactOnReset(long delta) {
    }

    public void reactOnHeartbeat() {
      long now = System.currentTimeMillis();
      if (m_embeddedServerTriggered && now > m_embeddedServerLastTrigger + m_duration) {
        triggerMiniServer();
      }
    }
  };

  private void startPollingThread() {
    // For a mini server, the created PollingThread is never started; the runnable only sets a
    // flag, and the heartbeat listener does the calling.
    if (getPage().getUrlServer().startsWith("mini://")) {
      m_embeddedServerClientTriggerRunnable = new Runnable() {
        public void run() {
          m_embeddedServerTriggered = true;
        }
      };
      ClientTrigger.addRunnable(m_longpollingurl, m_embeddedServerClientTriggerRunnable);
      ClientMessageGenerator.getInstance().addHeartbeatListener(m_embeddedServerHeartBeatListener);
    } else {
      // For other servers, the thread start is deferred to the FX thread.
      CCFxUtil.invokeLater(new Runnable() {
        public void run() {
          startPollingThreadRun();
        }
      });
    }
  }

  private void startPollingThreadRun() {
    // Replay servers never poll; a thread is started only when a URL is set.
    if (getPage().getUrlServer().startsWith("replay://")) {
      return;
    } else if (getPage().getUrlServer().startsWith("mini://")) {
      return;
    } else {
      if (m_longpollingurl != null)
        m_pollingThread.start();
    }
  }

  private void triggerMiniServer() {
    // The timestamp and flag are reset before the call, so the next heartbeats wait out a full
    // duration and do not repeat the call.
    m_embeddedServerLastTrigger = System.currentTimeMillis();
    m_embeddedServerTriggered = false;
    triggerServer();
  }

  private void triggerServer() {
    // The call is posted to the FX thread, and the page is checked again there because the element
    // may have been destroyed in the meantime.
    CCFxUtil.invokeLater(new Runnable() {
      public void run() {
        if (getPage() != null)
          getPage().callServerWhenPossible(m_this, "" + getId() + ".action", "invoke", null);
      }
    });
  }

}
