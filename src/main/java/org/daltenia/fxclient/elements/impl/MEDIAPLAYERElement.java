/*
 * Wraps a CC_MediaPlayerPane as a page element. The URL and the play, pause and stop triggers
 * arrive as properties, each with a change flag, and applyComponentData turns flagged changes into
 * calls on the player. Status changes reported by the player go back to the server through
 * notifyServer as an encoded "mediaplayer" method on the element's .action property. The player is
 * created in createComponent and dropped in destroyElement, so applyComponentData depends on
 * createComponent having run first.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_MediaPlayerPane;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.elements.PageElementColumn;

public class MEDIAPLAYERElement extends PageElementColumn {

	CC_MediaPlayerPane m_mediaPlayer;

	@Override
	public void createComponent() {
		m_mediaPlayer = new CC_MediaPlayerPane(getPage());
		// Every status change the player reports is forwarded to the server.
		m_mediaPlayer.setListener(new CC_MediaPlayerPane.IListener() {
			@Override
			public void reactOnStatusChange(String status, String comment) {
				notifyServer(status, comment);
			}
		});

	}

	@Override
	public void destroyElement() {
		super.destroyElement();
		m_mediaPlayer = null;
	}

	@Override
	public CC_Control getComponent() {
		return m_mediaPlayer;
	}

	String m_url;
	boolean m_changeUrl;

	public void setUrl(String value) {
		m_url = value;
		m_changeUrl = true;
	}

	public String getUrl() {
		return m_url;
	}

	String m_playtrigger;
	boolean m_changePlaytrigger;

	public void setPlaytrigger(String playtrigger) {
		m_playtrigger = playtrigger;
		m_changePlaytrigger = true;
	}

	public String getPlaytrigger() {
		return m_playtrigger;
	}

	String m_pausetrigger;
	boolean m_changePausetrigger;

	public void setPausetrigger(String pausetrigger) {
		m_pausetrigger = pausetrigger;
		m_changePausetrigger = true;
	}

	public String getPausetrigger() {
		return m_pausetrigger;
	}

	String m_stoptrigger;
	boolean m_changeStoptrigger;

	public void setStoptrigger(String stoptrigger) {
		m_stoptrigger = stoptrigger;
		m_changeStoptrigger = true;
	}

	public String getStoptrigger() {
		return m_stoptrigger;
	}

	@Override
	public void applyComponentData() {
		super.applyComponentData();
		if (m_changeUrl) {
			m_changeUrl = false;
			// The reference is resolved to a full URL against the web application, and loading is
			// requested right away, while play, pause and stop below are deferred.
			String url = getPage().convertWebappReferenceToURL(m_url);
			m_mediaPlayer.showMediaContent(url);
		}
		if (m_changePlaytrigger) {
			m_changePlaytrigger = false;
			if (m_playtrigger != null) {
				// Playback starts through invokeMuchLater, so when the URL changed in the same
				// pass, loading is requested before play runs; a trigger reset to null only clears
				// its flag.
				CCFxUtil.invokeMuchLater(new Runnable() {
					@Override
					public void run() {
						m_mediaPlayer.playMediaContent();
					}
				});
			}
		}
		if (m_changePausetrigger) {
			m_changePausetrigger = false;
			if (m_pausetrigger != null) {
				CCFxUtil.invokeMuchLater(new Runnable() {
					@Override
					public void run() {
						m_mediaPlayer.pauseMediaContent();
					}
				});
			}
		}
		if (m_changeStoptrigger) {
			m_changeStoptrigger = false;
			if (m_stoptrigger != null) {
				CCFxUtil.invokeMuchLater(new Runnable() {
					@Override
					public void run() {
						m_mediaPlayer.stopMediaContent();
					}
				});
			}
		}
	}

	/**
	 * A null comment becomes "" so the encoded parameter list always holds two entries, status and
	 * comment.
	 */
	private void notifyServer(String message, String comment) {
		if (comment == null)
			comment = "";
		String command = ValueManager.encodeMethod("mediaplayer", new String[] { message, comment });
		getPage().callServerWhenPossible(this, getId() + ".action", command, null);
	}

}
