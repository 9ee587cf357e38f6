/*
 * Shows XML markup as a row of inner Labels, one per text fragment produced by XMLTextFragmenter,
 * with each fragment's tags turned into inline CSS. Setting markup equal to the current text does
 * nothing; new markup or a new foreground clears the line controls and rebuilds them.
 */
package org.daltenia.fxclient.cccontrols.impl;

import java.util.List;
import java.util.Map;

import javafx.scene.control.Label;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.clientfx.util.valuemgmt.XMLTextFragmenter;
import org.daltenia.fxclient.cccontrols.layout.CC_ControlLine;
import org.daltenia.fxclient.controls.CCStyleExtensionManager;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * A CC-Label offering the option to use Rich-Text mark-up.
 */
public class CC_SmartLabel extends CC_ControlLine<Label>
{

	/**
	 * Last applied markup; null until set.
	 */
	String m_xml;

	public CC_SmartLabel(IImageLoader imageLoader)
	{
		super(imageLoader);
	}

	public void setSmartTextXML(String xml)
	{
		// Equal markup skips the rebuild and the size notification.
		if (ValueManager.checkIfStringsAreEqual(xml, m_xml))
			return;
		m_xml = xml;
		clearLineControls();
		buildFragments();
		notifyChangeOfControlSize();
	}

	@Override
	public void destroy()
	{
		clearLineControls();
		super.destroy();
	}

	@Override
	public void setCCForeground(String ccForeground)
	{
		super.setCCForeground(ccForeground);
		// With no markup there are no fragments to restyle.
		if (m_xml == null || m_xml.length() == 0)
			return;
		// rebuild the fragments so that they pick up the new foreground
		clearLineControls();
		buildFragments();
	}

	private void buildFragments()
	{
		List<XMLTextFragmenter.Fragment> textFragments = XMLTextFragmenter.buildFragments(m_xml);
		for (XMLTextFragmenter.Fragment textFragment : textFragments)
		{
			Label t = new Label(textFragment.getText());
			// Style class lets stylesheets target the inner labels.
			t.getStyleClass().add("cc_smartlabelinnerlabel");
			String style = buildStyle(textFragment);
			if (style != null)
				t.setStyle(style);
			addLineControl(t);
		}
	}

	/**
	 * Maps each tag to a CSS declaration and joins them with ";". The control's foreground is
	 * added after each tag until a span has set a colour. With foreground blue and tags b then
	 * span color red, the result is "-fx-font-weight:bold;-fx-text-fill:blue;-fx-text-fill:red". A
	 * fragment with no tags yields "".
	 */
	private String buildStyle(XMLTextFragmenter.Fragment fragment)
	{
		StringBuffer sb = new StringBuffer();

		boolean foregroundColorSet = false;
		for (XMLTextFragmenter.FragmentTag ft : fragment.getTags())
		{
			String style = null;

			if ("b".equals(ft.getTagName()))
			{
				style = "-fx-font-weight:bold";
			}
			else if ("u".equals(ft.getTagName()))
			{
				style = "-fx-underline:true";
			}
			else if ("i".equals(ft.getTagName()))
			{
				style = "-fx-font-style:italic";
			}
			else if ("highlighted".equals(ft.getTagName()))
			{
				style = "-fx-background-color:#FFFFC0";
			}
			else if ("sup".equals(ft.getTagName()))
			{
				// Superscript and subscript styles come from the style extension manager,
				// defaulting to "".
				style = CCStyleExtensionManager.getInstance(getImageLoader()).getStyleValue("smartlabelfragment_sup", "");
			}
			else if ("sub".equals(ft.getTagName()))
			{
				style = CCStyleExtensionManager.getInstance(getImageLoader()).getStyleValue("smartlabelfragment_sub", "");
			}
			else if ("span".equals(ft.getTagName()))
			{
				try
				{
					String spanStyle = ft.getAttributeValue("style");
					// Only "background-color" and "color" are read from the span's style
					// attribute. If decoding throws, this tag adds no span style, but the
					// foreground can still be added below.
					Map<String, String> styleValues = ValueManager.decodeComplexValue(spanStyle);
					String backgroundColor = styleValues.get("background-color");
					String color = styleValues.get("color");
					if (backgroundColor != null)
					{
						style = "-fx-background-color:" + backgroundColor;
					}
					if (color != null)
					{
						foregroundColorSet = true;
						if (style != null)
						{
							style = style + ";-fx-text-fill:" + color;
						}
						else
						{
							style = "-fx-text-fill:" + color;
						}
					}
				}
				catch (Throwable t)
				{ // no function if decoding doesnt work
				}
			}

			if ((foregroundColorSet == false) && (getCCForeground() != null))
			{
				if (style != null)
					style = style + ";-fx-text-fill:" + getCCForeground();
				else
					style = "-fx-text-fill:" + getCCForeground();
			}

			if (style != null)
			{
				if (sb.length() != 0)
					sb.append(";");
				sb.append(style);
			}
		}
		return sb.toString();
	}
}
