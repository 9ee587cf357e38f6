/*
 * Loads an audio file named by the sound property and plays it whenever the trigger property is
 * set; it has no visible component. applyComponentData first reloads the bytes when the sound
 * changed, then plays the cached bytes when the trigger changed. Because of that order, setting
 * both in one pass plays the new sound.
 */
package org.daltenia.fxclient.elements.impl;

import java.io.ByteArrayInputStream;

import org.daltenia.client.comm.http.DataTransfer;
import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.controls.CCStyleExtensionManager;
import org.daltenia.fxclient.elements.PageElement;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

public class SOUNDElement extends PageElement {

	String m_sound;
	public void setSound(String s) { 
	   m_sound = s;
	   m_changeSound = true;
	}
	public String getSound() {
	   return m_sound;
	}
	
	String m_trigger;
	boolean m_changeTrigger = false;
	public void setTrigger(String s) { 
	   m_trigger = s;
	   m_changeTrigger = true;
	}
	public String getTrigger() {
	   return m_trigger;
	}
	
	public void createComponent() {
	}
	
	public CC_Control getComponent() {
		return null;
	}
	
	boolean m_changeSound = false;
	byte[] m_currentAudioBytes = null;
	
	public void applyComponentData() {
		super.applyComponentData();
		// When the "sound" style value is off, both change flags stay set, so a pending load and
		// trigger are handled on a later apply once the style allows sound.
		boolean withSound = ValueManager.decodeBoolean(CCStyleExtensionManager.getInstance(getPage()).getStyleValue("sound", "true"), true);
		if (!withSound)
			return;
		if (m_changeSound) {
			m_changeSound = false;
			// Null or empty clears the cached bytes, so later triggers play nothing.
			if (m_sound == null || m_sound.equals("")) {
				m_currentAudioBytes = null;
			} else {
				try {
					String url = getPage().convertWebappReferenceToURL(m_sound);
					DataTransfer dt = new DataTransfer(null, getPage().getJSessionId(), getPage().getCcSessionCheckId());
					dt.readBytesFromURL(url);
					m_currentAudioBytes = dt.getResponseBytes();
				} catch (Throwable t) {
					CLog.L.log(CLog.LL_ERR, "Problems loading the sound: " + m_sound);
					m_currentAudioBytes = null;
				}
			}
		}
		if (m_changeTrigger) {
			m_changeTrigger = false;
			// Any non-null trigger plays, so sending the same trigger value again replays the
			// sound.
			if (m_trigger != null && m_currentAudioBytes != null) {
				try {
					// The local client setting is a second switch, checked at play time and
					// separate from the style value.
					if (LocalClientConfiguration.getSound()==true) {
						ByteArrayInputStream bis = new ByteArrayInputStream(m_currentAudioBytes);
						AudioInputStream ais = AudioSystem.getAudioInputStream(bis);
						// A new clip is opened for each trigger and earlier clips are not stopped,
						// so plays can overlap.
						Clip clip = AudioSystem.getClip();
						// The clip plays in the background and is closed once it has stopped.
						clip.addLineListener(e -> { if (e.getType() == LineEvent.Type.STOP) clip.close(); });
						clip.open(ais);
						clip.start();
					}
				} catch (Throwable t) {
					CLog.L.log(CLog.LL_ERR, "Problems playing sound " + m_sound, t);
				}
			}

		}


	}
	
}
