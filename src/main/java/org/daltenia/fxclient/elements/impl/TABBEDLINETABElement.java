/*
 * Represents one tab of a TABBEDLINEElement. It borrows its TabButton from the parent's control in
 * createComponent and returns it in destroyElement, so the parent must be a TABBEDLINEElement
 * whose control already exists. Setters buffer text, image, close icon, style and paint add-on
 * with change flags, and applyComponentData pushes them to the button and clears the flags. The
 * selection id is read only by the parent to name this tab in its value.
 */
package org.daltenia.fxclient.elements.impl;

import javafx.scene.image.ImageView;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.impl.CC_TabbedLine.TabButton;
import org.daltenia.fxclient.elements.IPageElementAlignable;
import org.daltenia.fxclient.elements.PageElementColumn;

public class TABBEDLINETABElement extends PageElementColumn implements IPageElementAlignable {
	
	TabButton m_button;
	
	String m_text;
	String m_image;
	
	String m_bgpaintaddon;
	boolean m_changeBgpaintaddon = false;
	
	boolean m_withcloseicon;
	
	String m_fxstyleseqoverride = null;
	boolean m_changeFxstyleseqoverride = false;

	String m_selectionid;
	
	public void setBgpaintaddon(String s) { m_bgpaintaddon = s; m_changeBgpaintaddon = true;}
	public String getBgpaintaddon() { return m_bgpaintaddon; }
	
	public void setImage(String s) { m_image = s; m_changeImage = true; }
	public String getImage() { return m_image; }
	
	public void setText(String s) { m_text = s; m_changeText = true; }
	public String getText() { return m_text; }
	
	public void setWithcloseicon(String s) { m_withcloseicon = ValueManager.decodeBoolean(s, false); m_changeWithcloseicon= true; } 
	public String getWithcloseicon() { return ""+m_withcloseicon; }
	
	public void setFxstyleseqoverride(String s) { m_fxstyleseqoverride = s; m_changeFxstyleseqoverride = true; }
	public String getFxstyleseqoverride() { return m_fxstyleseqoverride; }
	
	/**
	 * No change flag: the id is never pushed to the button and is only read by the parent when it
	 * matches values.
	 */
	public void setSelectionid(String s) { m_selectionid = s; }
	public String getSelectionid() { return m_selectionid; }
	
	@Override
	public void createComponent() {
		m_button = ((TABBEDLINEElement) getParent()).registerTABBEDLINETAB(this);
	}

	@Override
	public void destroyElement() {
		((TABBEDLINEElement) getParent()).unregisterTABBEDLINETAB(m_button);
		// The button has already been removed from the parent's control at this point.
		super.destroyElement();
		m_button = null;
	}

	@Override
	public TabButton getComponent() {
		return m_button;
	}


	@Override
	public void applyComponentData() {
		super.applyComponentData();
		if (m_changeFxstyleseqoverride) 
		{
			m_changeFxstyleseqoverride = false;
			m_button.setFxstyleseqoverride(m_fxstyleseqoverride);
		}
		if (m_changeBgpaintaddon) {m_changeBgpaintaddon = false; m_button.setBgpaintaddon(m_bgpaintaddon);} 
		if (m_changeText) { m_changeText = false; m_button.setText(m_text); }
		if (m_changeImage) {
			m_changeImage = false;
			// A null image removes the graphic; otherwise the page loads the icon and a new
			// ImageView wraps it on each change.
			if (m_image != null)
				m_button.setGraphic(new ImageView(getPage().loadImageIcon(m_image)));
			else
				m_button.setGraphic(null);
		}
		if (m_changeWithcloseicon) {
			m_changeWithcloseicon= false;
			m_button.setWithCloseIcon(m_withcloseicon);
		}
	}

	public void invalidateLayoutSizeBuffer() {
	}

	@Override
	public void applyAllign(int i) {
	}
	
	boolean m_changeWithcloseicon = false;
	
	boolean m_changeText = false;
	
	boolean m_changeImage = false;
	
	public void processSelection()
	{
		// The action is the element id plus ".action" with method "invoke"; the close variant
		// below uses ".action2" with "tabclose".
		this.getPage().callServerWhenPossible(this, getId()+".action","invoke", null);
	}

	public void processCloseSelection()
	{
		this.getPage().callServerWhenPossible(this, getId()+".action2","tabclose", null);
	}

}
