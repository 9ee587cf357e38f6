/*
 * Abstract JavaFX pane that every CC control builds on: it keeps a logical tree of CC_Control
 * parents and children next to the scene graph, and drives a buffered size and layout protocol
 * over that tree. Size changes travel up through notifyChangeOfControlSize to the nearest top
 * layout, which schedules a JavaFX layout pass; that pass ends in layoutCCChildren and setBounds.
 * JavaFX mouse, key, drag and scroll events are turned into integer CC_Event ids and handed from
 * the originating control up through every ancestor by processCCEvent. Flags on the event let only
 * the first interested control act on it. Visual states such as rollover, focus, pressed keys,
 * highlighting and drag marks are named post commands on the lazily created bgpaint and fgpaint
 * layers, and string style attributes are forwarded to CC_ControlStyle.
 */
package org.daltenia.fxclient.cccontrols;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;
import javafx.stage.Modality;
import javafx.stage.Window;

import org.daltenia.client.asynch.ClientMessageGenerator;
import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.client.util.valuemgmt.Counter;
import org.daltenia.client.util.valuemgmt.Padding;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.client.version.JavaVersion;
import org.daltenia.clientfx.util.valuemgmt.CCRectangle;
import org.daltenia.clientfx.util.valuemgmt.FXValueManager;
import org.daltenia.clientfx.util.valuemgmt.FontValueManager;
import org.daltenia.fxclient.cccontrols.impl.BRUTEFORCE_UpdateTooltip;
import org.daltenia.fxclient.cccontrols.impl.DragDropUtil;
import org.daltenia.fxclient.controls.CCFocusSetter;
import org.daltenia.fxclient.controls.CCFocusTracker;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.CCGlassedPane;
import org.daltenia.fxclient.controls.CCGlobalFocusListeners;
import org.daltenia.fxclient.controls.CCPopup;
import org.daltenia.fxclient.controls.CCPopupManager;
import org.daltenia.fxclient.controls.CCStyleExtensionControlInfo;
import org.daltenia.fxclient.controls.CCStyleExtensionManager;
import org.daltenia.fxclient.controls.ICCPopup;
import org.daltenia.fxclient.controls.IImageLoader;
import org.daltenia.fxclient.elements.PageContainer;
import org.daltenia.fxclient.elements.PageElementPopup;
import org.daltenia.fxclient.elements.impl.POPUPMENUElement;
import org.daltenia.fxclient.page.GlobalEventHandler;

/**
 * Subclasses must supply calculateMinimumSize. They can reroute where child nodes live with
 * findNodeForChildManagement, and can lay children out in layoutCCChildren, which setBounds calls
 * with the final size.
 */
public abstract class CC_Control extends Pane implements ICCConstants {

	//-------------------------------------------------------------------------------------------------
	// reference from control to owner
	//--------------------------------

	ICC_ControlOwner m_reference;

	public Object getReference() {
		return m_reference;
	}

	/**
	 * Walks the m_ccParent chain and returns the first owner reference found. The result is null
	 * only when neither this control nor any ancestor has an owner.
	 */
	public Object getReferenceAndDrillUp() {
		if (m_reference != null) {
			return m_reference;
		}
		if (getCCParent() != null) {
			return getCCParent().getReferenceAndDrillUp();
		}
		return null;
	}

	public void setReference(ICC_ControlOwner reference) {
		m_reference = reference;
	}

	//-------------------------------------------------------------------------------------------------
	// listener handling
	//------------------

	public static interface IListener {

		/**
		 * Called from processInvokeEvent. The click position is relative to the control's scaled
		 * scene position, the size is the control's current width and height, and the modifier
		 * flags come from GlobalEventHandler instead of from the event.
		 */
		public void reactOnInvokeRequest(int xClick, int yClick, int compWidth, int compHeight, int clickCount,
				boolean altKeyPressed, boolean shiftKeyPressed, boolean controlKeyPressed, int mouseButton);

		/**
		 * Called by every control the EVENT_valueUpdate event passes through that has a listener,
		 * not just by the first one.
		 */
		public void reactOnValueChange(CC_Event ccEvent);

		/**
		 * Only the first control in the bubbling chain calls this, because it marks the event with
		 * ALREADYPROCESSED_FOCUSBGPAINTAPPLIED. reactOnFocusLost is limited the same way by
		 * ALREADYPROCESSED_FOCUSLOST.
		 */
		public void reactOnFocusGained(CC_Event ccEvent);

		public void reactOnFocusLost(CC_Event ccEvent);

		/**
		 * Reached only through notifyFocusLostToComponentInSameWindow; the event pipeline in this
		 * class never calls it.
		 */
		public void reactOnFocusLostToComponentInSameWindow();

		/**
		 * Called for the first focus-sensitive control that a focus-gained event reaches, which
		 * may be an ancestor of the focused control.
		 */
		public void reactOnAreaFocusGained(CC_Event ccEvent);

		/**
		 * Called only at the control where the key event originated, or at a wrapping component
		 * one level above it, not at every ancestor.
		 */
		public void reactOnKeyPressed(CC_Event ccEvent);

		/**
		 * Sent on a plain F1 press by the first control in the chain that has a help id. The
		 * calling component is the lowest control in the chain that has an owner reference.
		 */
		public void reactOnOnlineHelpRequest(String helpId, CC_Control callingComponent);

		/**
		 * Start and end of the server-side tooltip observation, driven by the delays set up in
		 * updateLastUserActivity and executeControlObservedEnded.
		 */
		public void reactOnTooltipStarted();

		public void reactOnTooltipEnded();

		/**
		 * Receives the text typed since the last reset, once 500 ms pass without a further
		 * character key on a key-sensitive control.
		 */
		public void reactOnKeySequence(String keySequence);

	}

	/**
	 * A control has a single listener. Every call through it is guarded by a null check, so an
	 * unset listener silently drops the callbacks.
	 */
	IListener m_listener;

	public void setListener(IListener listener) {
		m_listener = listener;
	}

	//-------------------------------------------------------------------------------------------------
	// maintenance of children
	//------------------------

	List<CC_Control> m_ccChildren = new ArrayList<CC_Control>();

	/**
	 * Returns the live list, not a copy. Changing it directly bypasses the scene graph updates and
	 * the size notifications that addCCControl and removeCCControl perform; destroy relies on this
	 * when it clears the list.
	 */
	public List<CC_Control> getCCChildren() {
		return m_ccChildren;
	}

	//-------------------------------------------------------------------------------------------------
	// maintenance of backgound paint and style management
	//----------------------------------------------------

	IImageLoader m_imageLoader;

	public IImageLoader getImageLoader() {
		return m_imageLoader;
	}

	/**
	 * Written only by addCCControl and removeCCControl. Bubbling, owner lookup, scale lookup and
	 * size propagation all follow this link instead of the JavaFX parent.
	 */
	protected CC_Control m_ccParent;

	public CC_Control getCCParent() {
		return m_ccParent;
	}

	/**
	 * returns the component bgpaint, creating it on first access
	 */
	public CC_Bgpaint getBgpaint() {
		// The paint layer is created on first demand and inserted at index 0, so it sits behind
		// the border pane and all content. Any call that adds a post command therefore creates it
		// as a side effect.
		if (m_bgpaint == null) {
			m_bgpaint = new CC_Bgpaint(m_imageLoader, this);
			// The radius is passed doubled, the same factor applyBackgroundRounding uses for the
			// bgpaint and updateClipping uses for the clip arcs.
			m_bgpaint.setBackgroundRadius(m_backgroundRadius * 2);
			getChildren().add(0, m_bgpaint);
		}
		return m_bgpaint;
	}

	/**
	 * Returns null when no paint layer exists yet. Use it where merely asking must not add a node
	 * to the control.
	 */
	public CC_Bgpaint getBgpaintWithoutCreation() {
		return m_bgpaint;
	}

	public Pane getBorderPane() {
		// The border pane goes directly above the bgpaint, or at index 0 when there is none. A
		// bgpaint created later also lands at index 0, so the order bgpaint, border pane, content
		// holds either way.
		if (m_borderPane == null) {
			m_borderPane = new Pane();
			if (m_bgpaint == null) {
				getChildren().add(0, m_borderPane);
			} else {
				int index = getChildren().indexOf(m_bgpaint);
				getChildren().add(index + 1, m_borderPane);
			}
		}
		return m_borderPane;
	}

	CC_Bgpaint m_bgpaint;
	Pane m_borderPane;
	/**
	 * Overlay layer appended after all children so it paints on top. It is created by showFgpaint
	 * for drag marks and removed again by hideFgpaintIfRequired.
	 */
	CC_Bgpaint m_fgpaint;
	/**
	 * Created during field initialisation, before the constructor body runs, so style setters can
	 * be used from subclass constructors.
	 */
	CC_ControlStyle m_styleMgmt = new CC_ControlStyle(this);

	public CC_ControlStyle getStyleMgmt() {
		return m_styleMgmt;
	}

	/**
	 * set up constructor of component: stores the image loader and registers the event handlers
	 */
	public CC_Control(IImageLoader imageLoader) {
		// Field initialisers, including m_transferMouseEventListener and m_styleMgmt, have already
		// run when construct registers the event handlers on this node.
		construct(imageLoader);
	}

	/**
	 * internal handling based on constructor parameters
	 */
	private void construct(IImageLoader imageLoader) {
		// just remember some information
		m_imageLoader = imageLoader;

		// create the event handler that transfer events to the various interesting overwritable methods
		registerTransferEventHandlers(this);
	}

	/**
	 * destroys the control so that garbage collection is more easy
	 */
	public void destroy() {
		// hide userhint
		if (m_userhintTouched) {
			// The userhint is hidden before the cached glassed pane is cleared at the end of
			// destroy, because hideUserhint needs that pane to reach the hint.
			hideUserhint(true);
		}
		// remove from parent
		if (m_ccParent != null) {
			// Detaching from the parent removes this node from the parent's logical and scene
			// lists and makes the parent recompute its size.
			m_ccParent.removeCCControl(this);
		}

		// remove all children
		getCCChildren().clear();
		// Clears all scene children, including the bgpaint, border pane and fgpaint nodes, before
		// those fields are reset below.
		getChildren().clear();

		// remove all references
		m_reference = null;

		// destroy bgpaint and fgpaint
		if (m_bgpaint != null) {
			m_bgpaint.destroy();
		}
		m_bgpaint = null;
		if (m_fgpaint != null) {
			m_fgpaint.destroy();
		}
		m_fgpaint = null;

		// remove lots of memory occupation by nulling
		m_imageLoader = null;
		m_styleMgmt = null;
		m_listener = null;
		m_associatedPopup = null;
		m_associatedPopupKeepFocus = null;
		// Clears the cached glassed pane through the setter form of m_glassedPane.
		m_glassedPane(null);
	}

	//-------------------------------------------------------------------------------------------------
	// special content features
	//-------------------------

	private String m_textimage = null;

	public String getTextimage() {
		return m_textimage;
	}

	/**
	 * Applying at once adds or removes the "textimage" post command on the bgpaint and switches
	 * the text image padding on or off.
	 */
	public void setTextimage(String textimage) {
		m_textimage = textimage;
		applyTextImage();
	}

	public String getTouchlayout() {
		// Returns the same constant for every control.
		return "qwert";
	}

	//-------------------------------------------------------------------------------------------------
	// TABONENTER processing
	//----------------------

	private boolean m_tabonenter = false;

	/**
	 * When true, the key-pressed branch of reactOnEvent moves focus to the next component on
	 * Enter.
	 */
	public boolean getTabonenter() {
		return m_tabonenter;
	}

	public void setTabonenter(boolean tabonenter) {
		m_tabonenter = tabonenter;
	}

	//-------------------------------------------------------------------------------------------------
	// FOCUSSENSITIVE processing
	//--------------------------

	private boolean m_focussenstive = false;

	/**
	 * When true, a focus-gained event passing through this control triggers
	 * reactOnAreaFocusGained, once per event.
	 */
	public boolean isFocussenstive() {
		return m_focussenstive;
	}

	public void setFocussenstive(boolean focussenstive) {
		m_focussenstive = focussenstive;
	}

	//-------------------------------------------------------------------------------------------------
	// USERHINT processing
	//---------------------

	public USERHINTDIRECTION getUserHintDirection() {
		// Always BOTTOM at this level.
		return USERHINTDIRECTION.BOTTOM;
	}

	/**
	 * Combined hint text built by updateUserhintAll from the three parts below. It is null when
	 * all parts are null, and that null value is what hides the hint.
	 */
	private String m_userhintAll;
	private String m_userhint;

	public String getUserhint() {
		return m_userhint;
	}

	public void setUserhint(String userhint) {
		m_userhint = userhint;
		updateUserhintAll();
	}

	private String m_userhintRegex;

	public String getUserhintRegex() {
		return m_userhintRegex;
	}

	public void setUserhintRegex(String userhintRegex) {
		m_userhintRegex = userhintRegex;
		updateUserhintAll();
	}

	private String m_userhintFormat;

	public String getUserhintFormat() {
		return m_userhintFormat;
	}

	public void setUserhintFormat(String userhintFormat) {
		m_userhintFormat = userhintFormat;
		updateUserhintAll();
	}

	/**
	 * Set by showUserhint. Until then hideUserhint does nothing, so controls that never showed a
	 * hint never touch the glassed pane.
	 */
	private boolean m_userhintTouched = false;

	/**
	 * Joins the non-null parts in the order hint, regex, format, with a blank line between them.
	 * For example, hint "Name" with regex null and format "dd.mm" gives "Name\n\ndd.mm". An empty
	 * result becomes null. If the combined text is unchanged the method returns early, so a
	 * visible hint is not reissued.
	 */
	public void updateUserhintAll() {
		StringBuffer all = new StringBuffer();
		if (m_userhint != null) {
			all.append(m_userhint);
		}
		if (m_userhintRegex != null) {
			if (all.length() > 0) {
				all.append("\n\n");
			}
			all.append(m_userhintRegex);
		}
		if (m_userhintFormat != null) {
			if (all.length() > 0) {
				all.append("\n\n");
			}
			all.append(m_userhintFormat);
		}
		String allStr = all.toString();
		if (allStr.length() == 0) {
			allStr = null;
		}
		if (ValueManager.checkIfStringsAreEqual(m_userhintAll, allStr)) {
			return;
		}
		m_userhintAll = allStr;

		// special processing: if component has active focus we are re-issuing the userhint for the
		// new content
		try {
			// The hint is refreshed only while this control or a node inside it has focus. The
			// deferred runnable reads m_userhintAll when it runs, so several quick setter calls
			// end up showing the last combined text. Any failure is swallowed.
			if (CCFocusSetter.checkIfNodeOrSubNodeIsFocused(this)) {
				// show or hide the userhint later
				CCFxUtil.invokeMuchLater(new Runnable() {
					@Override
					public void run() {
						if (m_userhintAll != null) {
							showUserhint();
						} else {
							hideUserhint(false);
						}
					}
				});
			}
		} catch (Throwable e) {
			// ignored
		}

	}

	//-------------------------------------------------------------------------------------------------
	// KEYSENSITIVE processing
	//------------------------

	boolean m_keysensitive = false;

	/**
	 * When true, processKeySensitivity collects typed characters into
	 * m_keysensitiveCurrentSequence.
	 */
	public boolean isKeysensitive() {
		return m_keysensitive;
	}

	public void setKeysensitive(boolean keysensitive) {
		m_keysensitive = keysensitive;
	}

	//-------------------------------------------------------------------------------------------------
	// KEEPFOCUS special processing for components that lost focus
	//------------------------------------------------------------

	boolean m_keepfocus = false;

	public boolean getKeepfocus() {
		return m_keepfocus;
	}

	public void setKeepfocus(boolean keepfocus) {
		m_keepfocus = keepfocus;
	}

	//-------------------------------------------------------------------------------------------------
	// opacity handling
	//-----------------

	public void setCCOpacity(double value) {
		// Plain JavaFX opacity on this node; the paint layers are children and fade along with it.
		setOpacity(value);
	}

	//-------------------------------------------------------------------------------------------------
	// helpids
	//--------

	String m_helpid;

	public void setHelpid(String value) {
		m_helpid = value;
	}

	public String getHelpid() {
		return m_helpid;
	}

	//-------------------------------------------------------------------------------------------------
	// standard attributes
	//--------------------

	String m_ccId;

	public String getCCId() {
		return m_ccId;
	}

	public void setCCId(String ccId) {
		m_ccId = ccId;
	}

	int m_x = 0;

	public int getX() {
		return m_x;
	}

	public void setX(int x) {
		m_x = x;
	}

	int m_y = 0;

	public int getY() {
		return m_y;
	}

	public void setY(int y) {
		m_y = y;
	}

	// z index value

	int m_zIndex = 0;

	public int getZIndex() {
		return m_zIndex;
	}

	public void setZIndex(int zIndex) {
		m_zIndex = zIndex;
	}

	/**
	 * -1 disables the percentage minimum. The values only count in getMinimumSize while the
	 * matching preferred size is negative but not Integer.MIN_VALUE.
	 */
	int m_percentageMinWidth = -1;
	int m_percentageMinHeight = -1;

	// percentage min width
	public int getPercentageMinWidth() {
		return m_percentageMinWidth;
	}

	public void setPercentageMinWidth(int percentageMinWidth) {
		// Setting the same value again skips the size notification.
		if (m_percentageMinWidth == percentageMinWidth) {
			return;
		}
		m_percentageMinWidth = percentageMinWidth;
		notifyChangeOfControlSize();
	}

	// percentage min height
	public int getPercentageMinHeight() {
		return m_percentageMinHeight;
	}

	public void setPercentageMinHeight(int percentageMinHeight) {
		if (m_percentageMinHeight == percentageMinHeight) {
			return;
		}
		m_percentageMinHeight = percentageMinHeight;
		notifyChangeOfControlSize();
	}

	// style extension information of the control
	CCStyleExtensionControlInfo m_extControlInfo = CCStyleExtensionManager.DEFAULT_EXTCONTROLINFO;

	/**
	 * Starts as the shared CCStyleExtensionManager default instance. Its ccfont part comes first
	 * in calculateFullCCFont.
	 */
	public CCStyleExtensionControlInfo getExtControlInfo() {
		return m_extControlInfo;
	}

	public void setExtControlInfo(CCStyleExtensionControlInfo extControlInfo) {
		m_extControlInfo = extControlInfo;
	}

	//-------------------------------------------------------------------------------------------------
	// true while the component is processing an event
	private boolean m_justProcessingEvents = false;

	/**
	 * True only while this control's own reactOnEvent runs inside processCCEvent or
	 * invokeReactOnEvent.
	 */
	public boolean isJustProcessingEvents() {
		return m_justProcessingEvents;
	}

	//-------------------------------------------------------------------------------------------------
	// standard attributes
	//--------------------

	private double m_ccScale = 1.0;

	public double getCCScale() {
		return m_ccScale;
	}

	/**
	 * The X scale is set a thousandth below and the Y scale a thousandth above the requested
	 * factor; a factor of 1.5 gives 1.499 and 1.501. The size notification follows because
	 * getMinimumSize, getPreferredSize and setBounds all account for m_ccScale.
	 */
	public void setCCScale(double ccScale) {
		m_ccScale = ccScale;
		setScaleX(m_ccScale - 0.001);
		setScaleY(m_ccScale + 0.001);
		notifyChangeOfControlSize();
	}

	/** method to find the scale dynamically from environment */
	public double findCCScaleOfEnvironment() {
		CC_Control current = this;
		do {
			if (current.m_ccScale != 1.0) {
				return current.m_ccScale;
			}
			current = current.getCCParent();
		} while (current != null);
		return 1.0;
	}

	//-------------------------------------------------------------------------------------------------
	// processing of CCPADDING attribute
	//----------------------------------

	protected String m_ccPadding = null;

	public String getCCPadding() {
		return m_ccPadding;
	}

	/**
	 * Kept in step with m_ccPadding by setCCPadding, which decodes the string once so readers need
	 * not parse it again.
	 */
	protected Padding m_ccPaddingDecoded = null;

	public Padding getCCPaddingDecoded() {
		return m_ccPaddingDecoded;
	}

	public void setCCPadding(String ccPadding) {
		// An unchanged string returns early, which avoids decoding again and resetting the style
		// padding.
		if (ValueManager.checkIfStringsAreEqual(ccPadding, m_ccPadding)) {
			return;
		}
		m_ccPadding = ccPadding;
		m_ccPaddingDecoded = ValueManager.decodePadding(m_ccPadding);
		applyCCPadding();
	}

	//-------------------------------------------------------------------------------------------------
	// processing of CCBORDER attribute
	//---------------------------------

	protected String m_ccBorder = null;

	public String getCCBorder() {
		return m_ccBorder;
	}

	public void setCCBorder(String ccBorder) {
		if (ValueManager.checkIfStringsAreEqual(m_ccBorder, ccBorder)) {
			return;
		}
		m_ccBorder = ccBorder;
		applyCCBorder();
	}

	//------------------------------------------------------------------------------------------------
	// processing of CCLINEWRAP attribute
	//-----------------------------------

	protected boolean m_ccLinewrap = false;

	public boolean getCCLinewrap() {
		return m_ccLinewrap;
	}

	public void setCCLinewrap(boolean ccLinewrap) {
		m_ccLinewrap = ccLinewrap;
		applyCCLinewrap();
	}

	//------------------------------------------------------------------------------------------------
	// processing of CCFONT attribute
	//-------------------------------

	protected String m_ccFont = null;

	public String getCCFont() {
		return m_ccFont;
	}

	public void setCCFont(String ccFont) {
		if (ValueManager.checkIfStringsAreEqual(ccFont, m_ccFont)) {
			return;
		}
		m_ccFont = ccFont;
		applyCCFont();
	}

	//-------------------------------------------------------------------------------------------------
	// processing of CCBACKGROUND and CCFOREGROUND attributes
	//-------------------------------------------------------

	protected String m_ccBackground = null;

	public String getCCBackground() {
		return m_ccBackground;
	}

	public void setCCBackground(String ccBackground) {
		if (ValueManager.checkIfStringsAreEqual(ccBackground, m_ccBackground)) {
			return;
		}
		m_ccBackground = ccBackground;
		applyCCBackground();
	}

	protected String m_ccRounding = null;

	public String getCcRounding() {
		return m_ccRounding;
	}

	/**
	 * A null string resets the rounding to 0; otherwise the string is decoded with 0 as fallback.
	 * Because m_ccRounding is stored first and applyBackgroundRounding reads it again, this string
	 * wins over any radius passed to applyBackgroundRounding later.
	 */
	public void setCcRounding(String ccRounding) {
		if (ValueManager.checkIfStringsAreEqual(ccRounding, m_ccRounding)) {
			return;
		}
		m_ccRounding = ccRounding;
		if (ccRounding == null) {
			applyBackgroundRounding(0);
		} else {
			int rounding = ValueManager.decodeInt(ccRounding, 0);
			applyBackgroundRounding(rounding);
		}
	}

	protected String m_ccForeground = null;

	public String getCCForeground() {
		return m_ccForeground;
	}

	public void setCCForeground(String ccForeground) {
		if (ValueManager.checkIfStringsAreEqual(ccForeground, m_ccForeground)) {
			return;
		}
		m_ccForeground = ccForeground;
		applyCCForeground();
	}

	//------------------------------------------------------------------------------------------------
	// processing of CCCLIENTNAME attribute
	//-------------------------------------

	public void setCCClientname(String value) {
		// Stored in the JavaFX node properties map under the key "CCClientName" instead of in a
		// field.
		getProperties().put("CCClientName", value);
	}

	//------------------------------------------------------------------------------------------------
	// triggering activation based on key event
	//-----------------------------------------

	private Set<FXValueManager.CCHotKeyInfo> m_activationHotkeys = null;

	/**
	 * The set is created lazily and duplicates follow HashSet equality. On key presses,
	 * processActivationHotKeys calls triggerActivation once for the first entry that matches.
	 */
	public void addActivationHotKey(FXValueManager.CCHotKeyInfo hki) {
		if (m_activationHotkeys == null) {
			m_activationHotkeys = new HashSet<>();
		}
		m_activationHotkeys.add(hki);
	}

	public void removeActivationHotKey(FXValueManager.CCHotKeyInfo hki) {
		if (m_activationHotkeys == null) {
			return;
		}
		m_activationHotkeys.remove(hki);
	}

	//-------------------------------------------------------------------------------------------------
	// colspan info - for layouters
	//-----------------------------

	private int m_colspan = 1;

	/**
	 * Read by layouters; defaults to a single column.
	 */
	public int getColspan() {
		return m_colspan;
	}

	public void setColspan(int colspan) {
		m_colspan = colspan;
	}

	//------------------------------------------------------------------------------------------------
	// functionality for event invocation
	//-----------------------------------

	String m_popupmenu;

	/**
	 * On a right-button release, the first control in the chain with a menu name asks its owner to
	 * load and then open that menu.
	 */
	public String getPopupmenu() {
		return m_popupmenu;
	}

	public void setPopupmenu(String popupmenu) {
		m_popupmenu = popupmenu;
	}

	String m_dragsend;

	/**
	 * When a primary drag is detected, this string becomes the dragboard content under
	 * DATAFORMAT_CC.
	 */
	public String getDragsend() {
		return m_dragsend;
	}

	public void setDragsend(String dragsend) {
		m_dragsend = dragsend;
	}

	private String mm_dropreceive;

	/**
	 * The drop side reads this through findDropReceive, which subclasses can override to supply a
	 * different value.
	 */
	public String getDropreceive() {
		return mm_dropreceive;
	}

	public void setDropreceive(String dropreceive) {
		mm_dropreceive = dropreceive;
	}

	String m_invokeevent;

	public void setInvokeevent(String value) {
		// Besides the cursor, a non-null invoke event enables the rollover paint and the mouse and
		// key pressed paints, and lets processInvokeEvent forward matching clicks.
		m_invokeevent = value;
		if (m_invokeevent != null) {
			// hand cursor while an invoke event is defined
			setCursor(Cursor.HAND);
		} else {
			setCursor(Cursor.DEFAULT);
		}
	}

	public String getInvokeevent() {
		return m_invokeevent;
	}

	//-------------------------------------------------------------------------------------------------
	// buffered size information
	//--------------------------

	CCRectangle m_bounds = new CCRectangle(0, 0, 0, 0);

	/**
	 * The rectangle last applied by setBounds, after scale compensation.
	 */
	public CCRectangle getBounds() {
		return m_bounds;
	}

	/**
	 * Integer.MIN_VALUE marks an unset dimension. Positive values are absolute sizes copied by
	 * takeOverExplicitAbsoluteWidthHeight, and other negative values switch on the percentage
	 * minimum in getMinimumSize.
	 */
	CCDimension m_preferredSize = new CCDimension(Integer.MIN_VALUE, Integer.MIN_VALUE);
	/**
	 * Cut flags force the buffered minimum width or height to 0, unless an explicit positive
	 * preferred size restores it afterwards.
	 */
	boolean m_cutWidth = false;
	boolean m_cutHeight = false;
	/**
	 * Null means the minimum size must be recalculated. notifyChangeOfControlSize and
	 * drillDownChangeOfControlSize reset it to null.
	 */
	CCDimension m_bufferedMinimumSize = null;
	/**
	 * The raw result of calculateMinimumSize, before explicit sizes, scaling, cutting and
	 * percentage minimums are applied.
	 */
	CCDimension m_bufferedCalculatedMinimumSize = null;
	CCDimension m_bufferedPreferredSize = null;

	/**
	 * Set when a size change is reported below this control, and cleared by setBounds when it lays
	 * out the children.
	 */
	boolean m_innerLayoutIsDirty = true;
	/**
	 * False after the buffered sizes were dropped. setBounds then reapplies the bounds even when
	 * position and size look unchanged.
	 */
	boolean m_ownSizeIsStable = true;

	//-------------------------------------------------------------------------------------------------
	// layouter related background paints / special row alignment definition
	//---------------------------------------------------------------------

	int m_rowAlignmentY = ROWALIGNMENTY_CENTER;

	public int getRowAlignmentY() {
		return m_rowAlignmentY;
	}

	public void setRowAlignmentY(int rowAlignmentY) {
		m_rowAlignmentY = rowAlignmentY;
	}

	//-------------------------------------------------------------------------------------------------
	// handling of Window functionality (own handling available)
	//----------------------------------------------------------

	boolean m_isWindowMover = false;
	/**
	 * True from a primary single press that started window moving until the next press; drags move
	 * the window only while it is set.
	 */
	boolean m_windowMovingActive = false;

	public boolean getIsWindowMover() {
		return m_isWindowMover;
	}

	public void setIsWindowMover(boolean isWindowMover) {
		m_isWindowMover = isWindowMover;
	}

	//------------------------------------------------------------------------------------------------
	// cutting width / height handling - for usage within top layouts
	//---------------------------------------------------------------

	public boolean getCutWidth() {
		return m_cutWidth;
	}

	public void setCutWidth(boolean cutWidth) {
		m_cutWidth = cutWidth;
	}

	public boolean getCutHeight() {
		return m_cutHeight;
	}

	public void setCutHeight(boolean cutHeight) {
		m_cutHeight = cutHeight;
	}

	//------------------------------------------------------------------------------------------------
	// top layout handling
	//--------------------

	protected boolean m_isTopLayout = false;

	/**
	 * A top layout ends upward size propagation. Instead it schedules its own layout pass and lays
	 * children out from layoutChildren.
	 */
	public boolean isTopLayout() {
		return m_isTopLayout;
	}

	public void setTopLayout(boolean isTopLayout) {
		m_isTopLayout = isTopLayout;
	}

	//------------------------------------------------------------------------------------------------
	// managing the styles and communicate enabling of control - handling based on style management
	//---------------------------------------------------------------------------------------------

	boolean m_ccEnabled = true; // this is the original "enabled" state

	/**
	 * Returns the same flag as getCCEnabled.
	 */
	public boolean getEnabledOriginal() {
		return m_ccEnabled;
	}

	protected String m_currentStyleSequence = null;
	boolean m_currentStyleEnabledStatus = true; // enabled state the current style sequence was applied with
	/**
	 * Appendix that was in effect when the current style classes were added; updateStyleSequence
	 * needs it to remove exactly those classes.
	 */
	String m_currentStyleAdditionalAppendix = null;

	public String getCurrentStyleSequence() {
		return m_currentStyleSequence;
	}

	/**
	 * Disabling reapplies the current style sequence so the "-disabled" style classes take over.
	 * If the control held focus, CCFocusSetter moves focus away from it within its parent, and any
	 * failure there is ignored.
	 */
	public void setCCEnabled(boolean value) {
		if (value == m_ccEnabled) {
			return;
		}
		m_ccEnabled = value;
		applyStyleSequence(m_currentStyleSequence); // also applies the disabled style
		if (!value) {
			if (getCCFocused()) {
				try {
					CCFocusSetter.requestFocusInComponentOrSubcomponent(getCCParent(), this);
				} catch (Throwable e) {
					// ignored
				}
			}
		}
	}

	public boolean getCCEnabled() {
		return m_ccEnabled;
	}

	public void blockStyleApply() {
		// Delegates to CC_ControlStyle; the block and unblock calls are meant to be used in pairs
		// around batches of style changes.
		getStyleMgmt().blockStyleApply();
	}

	public void unblockStyleApply() {
		getStyleMgmt().unblockStyleApply();
	}

	//------------------------------------------------------------------------------------------------
	// foreground paint functionality
	//-------------------------------

	static CC_Control s_currentCotrolShowFgpaint = null;

	/**
	 * shows the fgpaint and hides all formerly shown fgpaints
	 */
	public CC_Bgpaint showFgpaint() {
		// The static field allows only one control in the whole client to show an fgpaint. Showing
		// a new one first hides the previous control's overlay. The overlay is created once,
		// appended as the topmost child and sized to the control's current width and height.
		if (s_currentCotrolShowFgpaint != null) {
			if (s_currentCotrolShowFgpaint != this) {
				s_currentCotrolShowFgpaint.hideFgPaint();
			}
		}
		s_currentCotrolShowFgpaint = this;
		m_currentlyDraggedOver = true;
		if (m_fgpaint != null) {
			return m_fgpaint;
		}
		m_fgpaint = new CC_Bgpaint(m_imageLoader, this);
		getChildren().add(m_fgpaint);
		CCFxUtil.setControlBounds(m_fgpaint, 0, 0, (int) getWidth(), (int) getHeight());
		return m_fgpaint;
	}

	/**
	 * The static reference and drag flag are cleared at once, but the node is removed only later
	 * by hideFgpaintIfRequired.
	 */
	public void hideFgPaint() {
		s_currentCotrolShowFgpaint = null;
		m_currentlyDraggedOver = false;
		CCFxUtil.invokeMuchLater(new Runnable() {
			@Override
			public void run() {
				hideFgpaintIfRequired();
			}
		});
	}

	public void hideFgpaintIfRequired() {
		// If this control called showFgpaint again before the deferred removal ran, as when a drag
		// leaves and re-enters it quickly, the overlay is kept.
		if (s_currentCotrolShowFgpaint == this) {
			// fgpaint was shown again in the meantime
			return;
		}
		if (m_fgpaint == null) {
			return;
		}
		getChildren().remove(m_fgpaint);
		m_fgpaint = null;
	}

	//------------------------------------------------------------------------------------------------
	// functionality for adding CCControls
	//------------------------------------

	public void addCCControl(CC_Control child) {
		// The child goes to the end of the logical list and, by default, into this pane's
		// children. A subclass that returns another pane from findNodeForChildManagement gets the
		// node there, and a null pane keeps the child logical only.
		m_ccChildren.add(child);
		child.m_ccParent = this;
		Pane p = findNodeForChildManagement();
		if (p != null) {
			p.getChildren().add(child);
		}
		notifyChangeOfControlSize();
	}

	/**
	 * Lets callers add several children and send a single size notification afterwards.
	 */
	public void addCCControl(CC_Control child, boolean withChangeOfControlSizeNotification) {
		m_ccChildren.add(child);
		child.m_ccParent = this;
		Pane p = findNodeForChildManagement();
		if (p != null) {
			p.getChildren().add(child);
		}
		if (withChangeOfControlSizeNotification) {
			notifyChangeOfControlSize();
		}
	}

	/**
	 * The index counts logical children, and the scene index is shifted by one for each paint
	 * layer below them. With a bgpaint and a border pane present, logical index 2 becomes scene
	 * index 4. The fgpaint sits at the end and is not counted.
	 */
	public void addCCControl(int index, CC_Control child) {
		m_ccChildren.add(index, child);
		child.m_ccParent = this;
		Pane p = findNodeForChildManagement();
		int childIndex = index;
		if (m_borderPane != null) {
			childIndex++;
		}
		if (m_bgpaint != null) {
			childIndex++;
		}
		if (p != null) {
			p.getChildren().add(childIndex, child);
		}
		notifyChangeOfControlSize();
	}

	/**
	 * Only the logical order changes; the child's position among the scene graph children stays as
	 * it is.
	 */
	public void moveCCControl(int toIndex, CC_Control child) {
		m_ccChildren.remove(child);
		m_ccChildren.add(toIndex, child);
		notifyChangeOfControlSize();
	}

	public void removeAllCCControls() {
		// Iterating from the end means removing an entry never shifts the index of entries still
		// to be visited.
		for (int i = m_ccChildren.size() - 1; i >= 0; i--) {
			CC_Control ccc = m_ccChildren.get(i);
			removeCCControl(ccc);
		}
	}

	public void removeCCControl(CC_Control child) {
		removeCCControl(child, true);
	}

	/**
	 * A null child is ignored. Otherwise the child leaves both lists and its parent link is
	 * cleared, so bubbling and size propagation no longer reach this control.
	 */
	private void removeCCControl(CC_Control child, boolean withNotifyChangeOfControlSize) {
		if (child == null) {
			return;
		}
		m_ccChildren.remove(child);
		Pane p = findNodeForChildManagement();
		if (p != null) {
			p.getChildren().remove(child);
		}
		child.m_ccParent = null;
		if (withNotifyChangeOfControlSize) {
			notifyChangeOfControlSize();
		}
	}

	public int indexOfCCControl(CC_Control child) {
		return m_ccChildren.indexOf(child);
	}

	//------------------------------------------------------------------------------------------------
	// functionality for handling bounds
	//----------------------------------

	private int m_lastLeft = -1111;
	/**
	 * Both start at -1111, so the first setBounds call always counts as a location change.
	 */
	private int m_lastTop = -1111;
	/**
	 * Becomes true on the first setBounds call.
	 */
	boolean m_boundsSet = false;

	public boolean getBoundsSet() {
		return m_boundsSet;
	}

	/**
	 * While true, notifyChangeOfControlSize skips its early-return shortcut and runs the full
	 * notification.
	 */
	boolean m_justSettingBounds = false;

	/**
	 * Applies bounds given in parent coordinates. It adjusts them for m_ccScale, updates the clip,
	 * resizes the node and its paint layers when something changed, repaints the layers and lays
	 * out the children when the inner layout is dirty or the size changed.
	 */
	public void setBounds(int left, int top, int width, int height) {

		// JavaFX scales a node around its centre, so the unscaled size is the given size divided
		// by the scale, and the origin is shifted to keep the scaled node in the given box. With
		// scale 2, left 10 and width 100: newWidth 50 and left 10-(50-100)/2 = 35, so the node
		// spans 35..85 unscaled and 10..110 once scaled.
		if (m_ccScale != 1.0) {
			{
				int newWidth = (int) Math.round(width / m_ccScale);
				int newHeight = (int) Math.round(height / m_ccScale);
				left = Math.round(left - (newWidth - width) / 2);
				top = Math.round(top - (newHeight - height) / 2);
				width = newWidth;
				height = newHeight;
			}
		}

		// The clip is computed in local coordinates from the adjusted width and height.
		updateClipping(left, top, width, height);

		if (CLog.L.isLoggable(CLog.LL_DBG)) {
			CLog.L.log(CLog.LL_DBG, "setBounds() in " + getClass().getSimpleName() + ": " + left + "/" + top + "/" + width + "/" + height);
		}
		m_boundsSet = true;
		m_justSettingBounds = true;

		boolean sizeHasChanged = false;
		boolean locationHasChanged = false;

		// Comparing with the bgpaint size catches a paint layer that lags behind the node.
		// getBgpaint() creates the layer if it is missing, so every control that has received
		// bounds has a bgpaint.
		if (width != (int) getWidth() || height != (int) getHeight() || width != getBgpaint().getWidth()
				|| height != getBgpaint().getHeight()) {
			sizeHasChanged = true;
		}

		if (m_lastLeft != left || m_lastTop != top) {
			locationHasChanged = true;
			m_lastLeft = left;
			m_lastTop = top;
		}

		// With stable buffered sizes and unchanged position and size, the node is not touched.
		// Only the repaint and the dirty-layout check below still run.
		if (!m_ownSizeIsStable || sizeHasChanged || locationHasChanged) {

			m_bounds = new CCRectangle(left, top, width, height);

			// size
			if (sizeHasChanged) {
				// Min and pref are pinned to the assigned size so that JavaFX's own size queries
				// for this pane agree with the bounds set here.
				setMinWidth(width);
				setMinHeight(height);
				setPrefWidth(width);
				setPrefHeight(height);
			}

			// positioning
			if (left != Integer.MIN_VALUE) {
				// A left of Integer.MIN_VALUE means no position is given, and the node is only
				// resized when its size changed.
				resizeRelocate(left, top, width, height);
			} else {
				// no position given: only resize
				if (sizeHasChanged) {
					resize(width, height);
				}
			}

			if (sizeHasChanged) {

				// special handling for bgpaint object
				if (m_bgpaint != null) {
					// Each paint layer covers the control at local 0,0 with the full width and
					// height.
					m_bgpaint.setMinWidth(width);
					m_bgpaint.setMinHeight(height);
					m_bgpaint.setPrefWidth(width);
					m_bgpaint.setPrefHeight(height);
					m_bgpaint.resizeRelocate(0, 0, width, height);
				}

				// special handling for border pane object
				if (m_borderPane != null) {
					m_borderPane.setMinWidth(width);
					m_borderPane.setMinHeight(height);
					m_borderPane.setPrefWidth(width);
					m_borderPane.setPrefHeight(height);
					m_borderPane.resizeRelocate(0, 0, width, height);
				}

				// special handling for fgpaint object
				if (m_fgpaint != null) {
					m_fgpaint.setMinWidth(width);
					m_fgpaint.setMinHeight(height);
					m_fgpaint.setPrefWidth(width);
					m_fgpaint.setPrefHeight(height);
					m_fgpaint.resizeRelocate(0, 0, width, height);
				}
			}
		}

		// The layers are repainted on every call, even when nothing was resized.
		if (m_bgpaint != null) {
			m_bgpaint.repaint();
		}
		if (m_fgpaint != null) {
			m_fgpaint.repaint();
		}

		// Ordinary controls lay out their children directly with the new size. A top layout goes
		// through executeLayoutCCChildren, which requests a JavaFX layout pass that ends in
		// layoutChildren.
		if (m_innerLayoutIsDirty || sizeHasChanged) {

			m_innerLayoutIsDirty = false;
			if (!m_isTopLayout) {
				layoutCCChildren(width, height);
			} else {
				executeLayoutCCChildren();
			}

		}

		// Marks the buffered sizes as consistent with the applied bounds, so an identical call
		// next time skips the resize block.
		m_ownSizeIsStable = true;

		m_justSettingBounds = true;
	}

	/**
	 * The clip is a rectangle at local 0,0 with the control's size, rounded when a background
	 * radius is set. It is replaced only when the width or height differs from the current clip.
	 */
	private void updateClipping(double left, double top, double width, double height) {

		// Subclasses return true to keep their content unclipped.
		if (checkIfControlBlocksClipping()) {
			return;
		}

		Node n = getClip();
		if (n != null && n instanceof Rectangle) {
			Rectangle r = (Rectangle) n;
			if (r.getWidth() == width && r.getHeight() == height) {
				return;
			}
		}
		Rectangle r = new Rectangle(0, 0, width, height);
		if (m_backgroundRadius > 0) {
			r.setArcWidth(m_backgroundRadius * 2);
			r.setArcHeight(m_backgroundRadius * 2);
		}
		setClip(r);
	}

	protected boolean checkIfControlBlocksClipping() {
		return false;
	};

	//------------------------------------------------------------------------------------------------
	// additional functionality for setting rollover / mouse action during event processing
	//--------------------------------------------------------------------------------------

	protected String findRolloverBgpaint() {
		// The global default is looked up once and cached per instance. A value for the key
		// "rolloverbgpaint:" plus the current style sequence then overrides it. For a sequence
		// "button" the key is "rolloverbgpaint:button"; with no sequence, Java string
		// concatenation makes the key "rolloverbgpaint:null".
		if (m_rolloverBgpaint == null) {
			m_rolloverBgpaint = CCStyleExtensionManager.getInstance(getImageLoader()).getStyleValue("rolloverbgpaint",
					"background(#00000008)");
		}

		String specificStyle = "rolloverbgpaint:" + getCurrentStyleSequence();
		String result = getStyleExtensionManager().getStyleValue(specificStyle, m_rolloverBgpaint);
		return result;
	}

	/**
	 * A "norollover" marker in the bgpaint always wins. Otherwise rollover is shown when an invoke
	 * event is defined or when the bgpaint command text contains "_mouseover".
	 */
	protected boolean checkIfControlSupportsRollover() {
		if (m_bgpaint != null) {
			if (m_bgpaint.getBgpaintContainsNorollover()) {
				// control overwrites to not show the rollover
				return false;
			}
		}
		if (m_invokeevent != null) {
			return true;
		}
		if (m_bgpaint != null) {
			if (m_bgpaint.getBgpaint() != null) {
				if (m_bgpaint.getBgpaint().contains("_mouseover")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Same two-level lookup as findRolloverBgpaint, using the key "mousepressedbgpaint".
	 */
	protected String findMousePressedBgpaint() {
		if (m_mousepressedBgpaint == null) {
			m_mousepressedBgpaint = CCStyleExtensionManager.getInstance(getImageLoader()).getStyleValue("mousepressedbgpaint",
					"background(#FFC00030)");
		}

		String specificStyle = "mousepressedbgpaint:" + getCurrentStyleSequence();
		String result = getStyleExtensionManager().getStyleValue(specificStyle, m_mousepressedBgpaint);
		return result;
	}

	/**
	 * Pressed paints and key actions need both an enabled control and a defined invoke event.
	 */
	protected boolean checkIfControlSupportsMouseOrKeyAction() {
		if (!getCCEnabled()) {
			return false;
		}
		if (m_invokeevent != null) {
			return true;
		}
		return false;
	}

	//------------------------------------------------------------------------------------------------
	// additional functionality for setting keypressed action during event processing
	//-------------------------------------------------------------------------------

	protected String findKeyPressedBgpaint() {
		// Same two-level lookup, using the key "keypressedbgpaint".
		if (m_keypressedBgpaint == null) {
			m_keypressedBgpaint = CCStyleExtensionManager.getInstance(getImageLoader()).getStyleValue("keypressedbgpaint",
					"background(#FFC00030)");
		}

		String specificStyle = "keypressedbgpaint:" + getCurrentStyleSequence();
		String result = getStyleExtensionManager().getStyleValue(specificStyle, m_keypressedBgpaint);
		return result;
	}

	//------------------------------------------------------------------------------------------------
	// additional functionality for setting focus during event processing
	//-------------------------------------------------------------------

	protected String findFocusBgpaint() {
		// Same two-level lookup, using the key "focusbgpaint".
		if (m_focusBgpaint == null) {
			m_focusBgpaint = CCStyleExtensionManager.getInstance(getImageLoader())
					.getStyleValue("focusbgpaint", "background(#FFFF0020)");
		}

		String specificStyle = "focusbgpaint:" + getCurrentStyleSequence();
		String result = getStyleExtensionManager().getStyleValue(specificStyle, m_focusBgpaint);
		return result;
	}

	//------------------------------------------------------------------------------------------------
	// additional functionality for setting highlight bgpaint during event processing
	//-------------------------------------------------------------------------------
	protected String findHighlightBgpaint() {
		// Same two-level lookup, using the key "highlightbgpaint".
		if (m_highlightBgpaint == null) {
			m_highlightBgpaint = CCStyleExtensionManager.getInstance(getImageLoader())
					.getStyleValue("highlightbgpaint", "rectangle(0,0,100%,100%,#FFFFC0)");
		}

		String specificStyle = "highlightbgpaint:" + getCurrentStyleSequence();
		String result = getStyleExtensionManager().getStyleValue(specificStyle, m_highlightBgpaint);
		return result;
	}

	/**
	 * Per-instance caches of the global style defaults, filled on first use by the find methods
	 * above.
	 */
	String m_rolloverBgpaint;
	String m_mousepressedBgpaint;
	String m_keypressedBgpaint;
	String m_focusBgpaint;
	String m_highlightBgpaint;

	//------------------------------------------------------------------------------------------------
	// event processing methods
	//-------------------------

	protected void prepareForLayouting() {
	};

	/**
	 * Calls getMinimumSize only to fill the buffers, then returns the raw calculated size. This is
	 * the buffered object itself, so callers must not modify it.
	 */
	protected CCDimension getCalculatedMinimumSize() {
		getMinimumSize();
		return m_bufferedCalculatedMinimumSize;
	}

	/**
	 * The buffered value is returned as a copy, so callers may change it freely. Preparation runs
	 * bottom-up over the whole subtree before calculateMinimumSize is called.
	 */
	final public CCDimension getMinimumSize() {

		// fetch buffered value
		if (m_bufferedMinimumSize != null) {
			return new CCDimension(m_bufferedMinimumSize);
		}

		// prepare children and this control for layouting
		prepareForLayoutingInternalCall();

		// perform calculation
		m_bufferedMinimumSize = calculateMinimumSize();
		m_bufferedCalculatedMinimumSize = new CCDimension(m_bufferedMinimumSize);

		// take over explicit preferred width / height
		takeOverExplicitAbsoluteWidthHeight(m_bufferedMinimumSize);

		if (m_ccScale != 1.0) {
			m_bufferedMinimumSize.width = (int) Math.round(m_bufferedMinimumSize.width * m_ccScale);
			m_bufferedMinimumSize.height = (int) Math.round(m_bufferedMinimumSize.height * m_ccScale);
		}

		// consider cutwidth / height
		if (m_cutWidth) {
			m_bufferedMinimumSize.width = 0;
		}
		if (m_cutHeight) {
			m_bufferedMinimumSize.height = 0;
		}

		takeOverExplicitAbsoluteWidthHeight(m_bufferedMinimumSize);
		// A percentage minimum only raises the width. With m_percentageMinWidth 40, a negative
		// preferred width other than Integer.MIN_VALUE and a current minimum of 30, the result is
		// 40.
		if (m_percentageMinWidth >= 0 && m_preferredSize.width < 0 && m_preferredSize.width != Integer.MIN_VALUE) {
			if (m_percentageMinWidth > m_bufferedMinimumSize.width) {
				m_bufferedMinimumSize.width = m_percentageMinWidth;
			}
		}
		if (m_percentageMinHeight >= 0 && m_preferredSize.height < 0 && m_preferredSize.height != Integer.MIN_VALUE) {
			if (m_percentageMinHeight > m_bufferedMinimumSize.height) {
				m_bufferedMinimumSize.height = m_percentageMinHeight;
			}
		}

		if (m_bufferedMinimumSize == null) {
			return new CCDimension(0, 0);
		}
		// A fresh copy, so the buffer stays untouched by callers.
		return new CCDimension(m_bufferedMinimumSize.width, m_bufferedMinimumSize.height);
	}

	/**
	 * Only positive preferred values are copied; the unset marker and other negative values leave
	 * the dimension alone.
	 */
	protected void takeOverExplicitAbsoluteWidthHeight(CCDimension dim) {
		if (m_preferredSize.width > 0) {
			dim.width = m_preferredSize.width;
		}
		if (m_preferredSize.height > 0) {
			dim.height = m_preferredSize.height;
		}
	}

	/**
	 * Children are prepared before their parent, so prepareForLayouting of a container can rely on
	 * prepared children.
	 */
	private void prepareForLayoutingInternalCall() {
		for (CC_Control ccc : m_ccChildren) {
			ccc.prepareForLayoutingInternalCall();
		}
		prepareForLayouting();
	}

	/**
	 * Besides dropping the buffered preferred size directly, the notification with an unstable
	 * size also drops the buffered minimum, because explicit sizes feed into getMinimumSize.
	 */
	public void setPreferredSizeWidth(int width) {
		m_preferredSize.width = width;
		m_bufferedPreferredSize = null;
		notifyChangeOfControlSize();
	}

	public void setPreferredSizeHeight(int height) {
		m_preferredSize.height = height;
		m_bufferedPreferredSize = null;
		notifyChangeOfControlSize();
	}

	public int getPreferredSizeWidth() {
		return m_preferredSize.width;
	}

	public int getPreferredSizeHeight() {
		return m_preferredSize.height;
	}

	/**
	 * Unlike getMinimumSize, positive values here are divided by the scale. A buffered width of
	 * 150 at scale 1.5 gives 100. Zero and negative values, including the unset marker, pass
	 * through unchanged.
	 */
	final public CCDimension getPreferredSize() {
		if (m_bufferedPreferredSize == null) {
			m_bufferedPreferredSize = calculatePreferredSize();
		}

		CCDimension result = new CCDimension(m_bufferedPreferredSize.width, m_bufferedPreferredSize.height);
		if (m_ccScale != 1.0) {
			if (result.width > 0) {
				result.width = (int) Math.round(result.width / m_ccScale);
			}
			if (result.height > 0) {
				result.height = (int) Math.round(result.height / m_ccScale);
			}
		}
		return result;
	}

	//------------------------------------------------------------------------------------------------
	// notification of size changes and layouting of children
	//-------------------------------------------------------

	boolean m_blockNotifyChangeOfControlSize = false;
	/**
	 * True while a layout pass for this top layout is scheduled, so further notifications do not
	 * queue more passes.
	 */
	boolean m_calledLayoutCCChildren = false;
	/**
	 * True while executeLayoutCCChildrenInLayoutChildren runs layoutCCChildren and setBounds.
	 */
	boolean m_justLayoutingCCChildren = false;
	/**
	 * Set when a size notification arrives during a layout pass; the pass then loops once more.
	 */
	boolean m_immediatelyRepeatLayoutCCChildren = false;

	public void blockNotificationChangeOfControlSize(boolean value) {
		// While true, notifications that get past the early shortcut are dropped entirely: buffers
		// stay valid and nothing propagates or is scheduled.
		m_blockNotifyChangeOfControlSize = value;
	}

	/**
	 * Hook for drag and drop styling; false at this level.
	 */
	public boolean checkIfToDrawLinesDuringDragDrop() {
		return false;
	}

	/**
	 * A class-specific value is tried first and the general "textimagepadding" value second. A
	 * subclass named "CC_Field" would look up "textimagepadding:cc_field". When neither exists the
	 * padding stays as it is, and any failure is ignored.
	 */
	public void applyTextimagePadding() {
		try {
			CCStyleExtensionManager sem = CCStyleExtensionManager.getInstance(getImageLoader());
			String s = sem.getStyleValue("textimagepadding:" + getClass().getSimpleName().toLowerCase(), null);
			if (s == null) {
				s = sem.getStyleValue("textimagepadding", null);
			}
			if (s != null) {
				getStyleMgmt().setStylePadding(s);
			}
		} catch (Throwable e) {
			// ignored
		}
	}

	public void applyTextimagePaddingNull() {
		try {
			getStyleMgmt().setStylePadding(null);
		} catch (Throwable e) {
			// ignored
		}
	}

	public void notifyChangeOfControlSize() {
		notifyChangeOfControlSize(false);
	}

	/**
	 * Invalidates buffered sizes when the own size may have changed, marks the inner layout dirty,
	 * forwards the notice to the parent, and for a top layout schedules a layout pass.
	 */
	public final void notifyChangeOfControlSize(boolean ownSizeIsStable) {
		// layout is already dirty: only reset the buffered sizes
		if (!m_justSettingBounds && !m_isTopLayout && (ownSizeIsStable == m_ownSizeIsStable || !m_ownSizeIsStable)
				&& m_innerLayoutIsDirty) {
			if (!ownSizeIsStable) {
				m_bufferedMinimumSize = null;
				m_bufferedPreferredSize = null;
				m_ownSizeIsStable = false;
			}
			return;
		}
		// The block is checked only after the shortcut, so a blocked control in the shortcut state
		// still drops its buffers for unstable notices.
		if (m_blockNotifyChangeOfControlSize) {
			return;
		}
		if (!ownSizeIsStable) {
			m_bufferedMinimumSize = null;
			m_bufferedPreferredSize = null;
			m_ownSizeIsStable = false;
		}
		m_innerLayoutIsDirty = true;
		// Propagation stops at the top layout, which handles the change itself below.
		if (m_ccParent != null && !m_isTopLayout) {
			m_ccParent.notifyChangeOfControlSize(ownSizeIsStable);
		}
		if (m_isTopLayout) {
			// At most one executeLayoutCCChildren is queued per top layout. The flag is cleared
			// again at the start of each pass.
			if (!m_calledLayoutCCChildren) {
				m_calledLayoutCCChildren = true;
				CCFxUtil.invokeLater(new Runnable() {
					@Override
					public void run() {
						executeLayoutCCChildren();
					}
				});
			}
			// A notification that arrives while the pass is running cannot be covered by the pass
			// already queued, so the running loop is told to repeat.
			if (m_justLayoutingCCChildren) {
				m_immediatelyRepeatLayoutCCChildren = true;
			}
		}
	}

	/**
	 * Prepares the subtree and asks JavaFX for a layout; the actual work happens later in
	 * layoutChildren of this pane.
	 */
	public void executeLayoutCCChildren() {
		prepareForLayoutingInternalCall();
		requestLayout();
	}

	/**
	 * Each iteration clears the scheduling flags first, so notifications raised during the pass
	 * either set the repeat flag or queue a new pass. The children are laid out with the current
	 * JavaFX size, and setBounds at 0,0 then syncs the paint layers and the clip. The loop ends
	 * after a pass in which no notification arrived.
	 */
	public void executeLayoutCCChildrenInLayoutChildren() {
		do {
			m_immediatelyRepeatLayoutCCChildren = false;
			m_calledLayoutCCChildren = false;
			m_justLayoutingCCChildren = true;
			int width = (int) getWidth();
			int height = (int) getHeight();
			CLog.L.log(CLog.LL_DBG, "######################################## executeLayoutChildren: " + width + "/" + height);
			long stampBegin = System.currentTimeMillis();
			layoutCCChildren(width, height);
			setBounds(0, 0, width, height);
			long stampEnd = System.currentTimeMillis();
			long diff = stampEnd - stampBegin;
			CLog.L.log(CLog.LL_DBG, "---------------------------------------- executeLayoutChildren duration: " + diff);
			m_justLayoutingCCChildren = false;
		} while (m_immediatelyRepeatLayoutCCChildren);
	}

	/**
	 * Invalidates the whole subtree without notifying ancestors and without scheduling a layout;
	 * callers must trigger the layout themselves.
	 */
	public void drillDownChangeOfControlSize() {
		m_bufferedMinimumSize = null;
		m_bufferedPreferredSize = null;
		m_innerLayoutIsDirty = true;
		m_ownSizeIsStable = false;
		for (CC_Control ccc : m_ccChildren) {
			ccc.drillDownChangeOfControlSize();
		}
	}

	/**
	 * Lays out the children with the current JavaFX size, ignoring the dirty flags.
	 */
	public void relayoutCCChildren() {
		layoutCCChildren((int) getWidth(), (int) getHeight());
	}

	/**
	 * Must return a fresh dimension; getMinimumSize stores and changes the returned object.
	 */
	protected abstract CCDimension calculateMinimumSize();

	/**
	 * Subclasses place their CC children here. The given size has already been adjusted for
	 * m_ccScale by setBounds.
	 */
	protected void layoutCCChildren(int width, int height) {
	};

	/**
	 * By default the explicit preferred values are returned, unset markers included.
	 */
	protected CCDimension calculatePreferredSize() {
		return new CCDimension(m_preferredSize.width, m_preferredSize.height);
	}

	/**
	 * Subclasses may return an inner pane so that child nodes live inside it, or null to keep
	 * children logical only.
	 */
	protected Pane findNodeForChildManagement() {
		return this;
	}

	/**
	 * The event carries no JavaFX event, so it must only be used for ids whose handling never
	 * reads the original mouse or key event.
	 */
	public void throwEvent(int id) {
		transferEvent(null, id);
	}

	/**
	 * Builds an EVENT_serverCalled event carrying the server method name.
	 */
	public void throwEventServerCalled(String method) {
		transferEvent(null, EVENT_serverCalled, method);
	}

	public final void transferEvent(Event originalEvent, int id) {
		transferEvent(originalEvent, id, null);
	}

	/**
	 * Shared by all controls. JavaFX hands each node on a dispatch route a copy of the event with
	 * its own source, so duplicates are recognised by type, target, timing and source nesting
	 * instead of by identity alone.
	 */
	private static Event s_lastProcessedEvent;
	private static long s_lastProcessedEventTimestamp = 0;

	/**
	 * The same object, or an event of the same type and target that arrives within 100 ms and
	 * whose source CCFxUtil reports as nested with the previous source, counts as already
	 * processed. Every other case is recorded and returns false. For example, a MOUSE_PRESSED copy
	 * reaching an enclosing control's handler 5 ms after the inner one is dropped, while a press
	 * on another target is processed.
	 */
	private boolean checkIfEventAlreadyProcessed(Event event) {

		Event lastProcessedEvent = s_lastProcessedEvent;
		if (lastProcessedEvent == event) {
			return true;
		}
		if (lastProcessedEvent == null) {
			s_lastProcessedEventTimestamp = System.currentTimeMillis();
			s_lastProcessedEvent = event;
			return false;
		}
		if (!lastProcessedEvent.getEventType().equals(event.getEventType())) {
			s_lastProcessedEventTimestamp = System.currentTimeMillis();
			s_lastProcessedEvent = event;
			return false;
		}
		if (lastProcessedEvent.getTarget() != event.getTarget()) {
			s_lastProcessedEventTimestamp = System.currentTimeMillis();
			s_lastProcessedEvent = event;
			return false;
		}
		if (System.currentTimeMillis() > (s_lastProcessedEventTimestamp + 100)) {
			s_lastProcessedEventTimestamp = System.currentTimeMillis();
			s_lastProcessedEvent = event;
			return false;
		}
		Object lastSource = lastProcessedEvent.getSource();
		Object nowSource = event.getSource();

		if (lastSource instanceof Node && nowSource instanceof Node) {
			boolean contained;
			if (lastSource == nowSource) {
				contained = false;
			} else {
				contained = CCFxUtil.checkIfNodeIsContainedInOtherNode((Node) lastSource, (Node) nowSource);
			}
			if (contained) {
				// same event bubbling through a containing node: treat as already processed
				s_lastProcessedEventTimestamp = System.currentTimeMillis();
				s_lastProcessedEvent = event;
				return true;
			} else {
				s_lastProcessedEventTimestamp = System.currentTimeMillis();
				s_lastProcessedEvent = event;
				return false;
			}

		}

		s_lastProcessedEventTimestamp = System.currentTimeMillis();
		s_lastProcessedEvent = event;
		return false;

	}

	/**
	 * The screen position of each primary press is kept so that a click ending more than 4 px away
	 * in either direction is dropped. A press at 100,100 followed by a click at 106,100 is
	 * ignored. The check is skipped while the stored coordinates are negative, which is their
	 * initial value of -1.
	 */
	protected final void transferEvent(Event originalEvent, int id, String serverCalledMethod) {
		CC_Event ccEvent = new CC_Event(id, originalEvent, this, serverCalledMethod);

		// take over the screen coordinates (when mouse pressed)
		if (id == EVENT_mousePressed) {
			m_xWhenMousePressed = ((MouseEvent) originalEvent).getScreenX();
			m_yWhenMousePressed = ((MouseEvent) originalEvent).getScreenY();
		}
		// a click at other screen coordinates than the pressed position is not passed on
		if (id == EVENT_mouseClicked) {
			double xDelta = ((MouseEvent) originalEvent).getScreenX() - m_xWhenMousePressed;
			double yDelta = ((MouseEvent) originalEvent).getScreenY() - m_yWhenMousePressed;
			if ((m_xWhenMousePressed >= 0) && (m_yWhenMousePressed >= 0)) {
				if ((Math.abs(xDelta) > 4) || (Math.abs(yDelta) > 4)) {
					return;
				}
			}
		}

		// Bubbling always starts at this control, whichever node the JavaFX handler was attached
		// to.
		processCCEvent(ccEvent);

	}

	/**
	 * Raw tooltip definition as given, which may be plain text or a server-side definition such as
	 * "server" or one containing "server:true".
	 */
	private String m_ccTooltip;

	/**
	 * sets the tooltip of the component
	 */
	public void setTooltip(String text) {
		setTooltip(text, true);
	}

	/**
	 * An explicit call stores the raw string; server-side definitions then only set the
	 * observation parameters and create no JavaFX tooltip. Otherwise HTML tags are stripped, and
	 * the first call creates the tooltip, styles it with "tooltipfont" or
	 * LocalClientConfiguration.s_tooltipfont (which takes precedence) and installs it on
	 * findNodesForTooltip. Later calls only replace the text, and null uninstalls it.
	 */
	public void setTooltip(String text, boolean explicitTooltip) {
		if (explicitTooltip) {
			m_ccTooltip = text;
			if (checkIfServerSideTooltip()) {
				parseServerSideTooltip();
				return;
			}
		}
		if (text != null) {
			text = ValueManager.removeAllHtmlTagsIfHtmlString(text);
			if (m_tooltip == null) {
				m_tooltip = new Tooltip(text);
				BRUTEFORCE_UpdateTooltip.applyCustomTooltipBehavior(m_tooltip);
				String tooltipfont = CCStyleExtensionManager.getInstance(getImageLoader()).getStyleValue("tooltipfont", null);
				if (LocalClientConfiguration.s_tooltipfont != null) {
					tooltipfont = LocalClientConfiguration.s_tooltipfont;
				}
				if (tooltipfont != null) {
					String fontStyle = FontValueManager.decodeFontIntoStyle(tooltipfont);
					m_tooltip.setStyle(fontStyle);
				}
				for (Node node : findNodesForTooltip()) {
					Tooltip.install(node, m_tooltip);
				}
			} else {
				m_tooltip.setText(text);
			}
		} else {
			if (m_tooltip != null) {
				for (Node node : findNodesForTooltip()) {
					Tooltip.uninstall(node, m_tooltip);
				}
				m_tooltip = null;
			}
		}

	}

	public String getTooltip() {
		return m_ccTooltip;
	}

	private Tooltip m_tooltip;

	/**
	 * Observation parameters for server-side tooltips. The 500 ms default is also the fallback for
	 * the open delay.
	 */
	private boolean m_ccTooltipServerSide = true;
	private int m_ccTooltipStartupDelay = 500;
	private boolean m_ccTooltipKeepPopup = false;

	/**
	 * Subclasses can return inner nodes so the tooltip reacts over them as well.
	 */
	protected Node[] findNodesForTooltip() {
		return new Node[] { this };
	};

	/**
	 * Reads "startupdelay" and "keeppopup" from the complex-value form of m_ccTooltip. Missing
	 * keys and parse failures leave the previous values untouched.
	 */
	private void parseServerSideTooltip() {
		try {
			m_ccTooltipServerSide = true;
			Map<String, String> params = ValueManager.decodeComplexValue(m_ccTooltip);
			String s = params.get("startupdelay");
			if (s != null) {
				m_ccTooltipStartupDelay = ValueManager.decodeInt(s, 500);
			}
			String s1 = params.get("keeppopup");
			if (s1 != null) {
				m_ccTooltipKeepPopup = ValueManager.decodeBoolean(s1, false);
			}
		} catch (Throwable e) {
			// ignored
		}
	}

	/**
	 * The flag is reset first, so a plain text tooltip turns server-side observation off again.
	 */
	private boolean checkIfServerSideTooltip() {
		m_ccTooltipServerSide = false;
		if (m_ccTooltip == null) {
			return false;
		}
		if ("server".equals(m_ccTooltip)) {
			m_ccTooltipServerSide = true;
			return true;
		}
		if (m_ccTooltip.contains("server:true")) {
			m_ccTooltipServerSide = true;
			return true;
		}
		return false;
	}

	/**
	 * Only a definition starting with "server:true" can carry "closedelay"; every other case, and
	 * a missing key, gives 0, which closes the tooltip at once.
	 */
	private int findServerSideTooltipCloseDelay() {
		if (m_ccTooltip == null) {
			return 0;
		}
		if ("server".equals(m_ccTooltip)) {
			return 0;
		}
		if (m_ccTooltip.startsWith("server:true")) {
			Map<String, String> vs = ValueManager.decodeComplexValue(m_ccTooltip);
			String closeDelayStr = vs.get("closedelay");
			int result = ValueManager.decodeInt(closeDelayStr, 0);
			return result;
		}
		return 0;
	}

	/**
	 * "opendelay" falls back to the startup delay and is raised to at least 50, so a value of 20
	 * becomes 50. Definitions without that prefix use the startup delay directly.
	 */
	private int findServerSideTooltipOpenDelay() {
		if (m_ccTooltip == null) {
			return m_ccTooltipStartupDelay;
		}
		if ("server".equals(m_ccTooltip)) {
			return m_ccTooltipStartupDelay;
		}
		if (m_ccTooltip.startsWith("server:true")) {
			Map<String, String> vs = ValueManager.decodeComplexValue(m_ccTooltip);
			String openDelayStr = vs.get("opendelay");
			int result = ValueManager.decodeInt(openDelayStr, m_ccTooltipStartupDelay);
			if (result <= 50) {
				result = 50;
			}
			return result;
		}
		return m_ccTooltipStartupDelay;
	}

	public final void processCCEvent(CC_Event ccEvent) {
		Stack<CC_Control> controlStack = new Stack<CC_Control>();
		processCCEvent(ccEvent, controlStack);
	}

	/**
	 * Runs reactOnEvent on this control and then on each ancestor in turn. A failure in one
	 * control is logged and the walk continues with the parent. Each control is pushed after it
	 * reacted, so a control sees the controls below it, origin first: the origin sees an empty
	 * stack, its parent sees [origin].
	 */
	public final void processCCEvent(CC_Event ccEvent, Stack<CC_Control> controlStack) {
		CC_Control curControl = this;
		while (true) {
			try {
				curControl.m_justProcessingEvents = true;
				curControl.reactOnEvent(ccEvent, controlStack);
				curControl.m_justProcessingEvents = false;
			} catch (Throwable t) {
				CLog.L.log(CLog.LL_ERR, "Problem during event processing", t);
			}
			controlStack.push(curControl);
			CC_Control nextControl = curControl.m_ccParent;
			if (nextControl == null) {
				break;
			}
			curControl = nextControl;
		}
	}

	/**
	 * A wrapping component also treats events from its direct child as its own end events, so
	 * rollover, pressed paints and key handling apply to the wrapper as well.
	 */
	public boolean isWrappingComponent() {
		return false;
	}

	/**
	 * Runs only this control's reaction, without walking up to the ancestors.
	 */
	public void invokeReactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack) {
		m_justProcessingEvents = true;
		reactOnEvent(ccEvent, controlStack);
		m_justProcessingEvents = false;
	}

	/**
	 * The first part runs only at the end control, where the event originated; the second part
	 * runs on every control the event passes, with event flags making sure each feature acts once.
	 */
	protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack) {

		updateLastUserActivity(ccEvent);
		updateMouseOver(ccEvent);

		boolean isEndEvent = false;
		if (controlStack.size() == 0) {
			isEndEvent = true;
		} else if (controlStack.size() == 1 && isWrappingComponent()) {
			isEndEvent = true;
		}

		if (isEndEvent) {

			// --- mouseover / mouseleave action
			if (ccEvent.getId() == EVENT_mouseEntered) {
				// Rollover is added only on enabled controls, but removed on exit regardless of
				// state, so a control disabled while hovered loses the paint.
				if (getCCEnabled()) {
					if (checkIfControlSupportsRollover()) {
						{
							getBgpaint().addPostBgpaintCommand("mouseover", findRolloverBgpaint());
						}
					}
				}
			} else if (ccEvent.getId() == EVENT_mouseExited) {
				if (checkIfControlSupportsRollover()) {
					getBgpaint().removePostBgpaintCommand("mouseover");
				}

			} else if (ccEvent.getId() == EVENT_wheelDown
					|| ccEvent.getId() == EVENT_wheelUp
					|| ccEvent.getId() == EVENT_scrollDown
					|| ccEvent.getId() == EVENT_scrollUp) {

				// mouse wheel events
				CCPopupManager.notifyUserActivity(this, ccEvent);
			} else if (ccEvent.getId() == EVENT_mousePressed) {

				// mouse pressed
				CCPopupManager.notifyUserActivity(this, ccEvent);
				// Mouse presses and key presses are reported to both popup managers as user
				// activity.
				POPUPMENUElement.notifyUserActivity(this);

				if (getCCEnabled()) {
					if (checkIfControlSupportsMouseOrKeyAction()) {
						getBgpaint().addPostBgpaintCommand("mousepressed", findMousePressedBgpaint());
					}
				}

			} else if (ccEvent.getId() == EVENT_mouseDragged) {
				// mouse dragged: nothing to do at the end control
			} else if (ccEvent.getId() == EVENT_keyPressed) {

				// key pressed
				CCPopupManager.notifyUserActivity(this, ccEvent);
				POPUPMENUElement.notifyUserActivity(this);
				// With an associated keep-focus popup on screen, Escape asks it to close and the
				// Down key moves focus into the popup window.
				if (m_associatedPopupKeepFocus != null) {
					if (m_associatedPopupKeepFocus.isShowing()) {
						if (ccEvent.getKeyEvent().getCode() == KeyCode.ESCAPE) {
							m_associatedPopupKeepFocus.requestClose();
						}
						if (ccEvent.getKeyEvent().getCode() == KeyCode.DOWN) {
							CCFocusSetter.requestFocus(m_associatedPopupKeepFocus.getWindow());
						}
					}
				}

				// pressed state is shown by the keypressed bgpaint
				if (checkIfControlSupportsMouseOrKeyAction()) {
					// Only Enter and Space show the key-pressed paint; the key-released branch
					// removes it again for the same keys.
					KeyEvent ke = (KeyEvent) ccEvent.getOriginalEvent();
					if (ke.getCode() == KeyCode.ENTER || ke.getCode() == KeyCode.SPACE) {
						getBgpaint().addPostBgpaintCommand("keypressed", findKeyPressedBgpaint());
					}
				}

				// tab-on-enter functionality
				if (m_tabonenter) {
					// Focus moves on, but the key press still goes to the listener and bubbles on
					// to the ancestors.
					if (ccEvent.getKeyEvent().getCode() == KeyCode.ENTER) {
						CCFocusSetter.focusNextComponent(this);
					}
				}

				if (m_listener != null) {
					m_listener.reactOnKeyPressed(ccEvent);
				}
			} else if (ccEvent.getId() == EVENT_keyReleased) {

				// key released
				if (checkIfControlSupportsMouseOrKeyAction()) {
					KeyEvent ke = (KeyEvent) ccEvent.getOriginalEvent();
					if (ke.getCode() == KeyCode.ENTER || ke.getCode() == KeyCode.SPACE) {
						getBgpaint().removePostBgpaintCommand("keypressed");
					}
				}
				// Escape dismisses a shown userhint immediately.
				if (m_userhintTouched) {
					KeyEvent ke = (KeyEvent) ccEvent.getOriginalEvent();
					if (ke.getCode() == KeyCode.ESCAPE) {
						hideUserhint(true);
					}
				}
				getBgpaint().repaint();
			} else if (ccEvent.getId() == EVENT_focusGained) {

				// focus gained
				CCGlobalFocusListeners.notifyFocusGained(this);
				// Bringing the control into view and showing the userhint are deferred, so they
				// run after the current focus change has finished.
				CCFocusTracker.notifyFocusGained(this);
				CCPopupManager.notifyUserActivity(this, ccEvent); // not relevant for focus lost!
				CCFxUtil.invokeMuchLater(new Runnable() {
					@Override
					public void run() {
						CCFxUtil.ensureThatContainedComponentIsShown(CC_Control.this);
					}
				});
				if (m_userhintAll != null) {
					CCFxUtil.invokeMuchLater(new Runnable() {
						@Override
						public void run() {
							showUserhint();
						}
					});
				}
			} else if (ccEvent.getId() == EVENT_focusLost) {

				// focus lost
				hideUserhint(false);
				// The listeners are told about the focus loss after the hint is hidden.
				CCGlobalFocusListeners.notifyFocusLost(this);
				CCFocusTracker.notifyFocusLost(this);

			} else if (ccEvent.getId() == EVENT_valueUpdate) {

				// A value update repaints the existing paint layers without creating them.
				if (m_bgpaint != null) {
					m_bgpaint.repaint();
				}
				if (m_fgpaint != null) {
					m_fgpaint.repaint();
				}

			} else if (ccEvent.getId() == EVENT_mouseDoubleClicked) {

				// double click
				if (m_isWindowMover) {
					// Double-clicking a window mover maximises the stage, except inside
					// window-modal or application-modal CCPopup windows.
					Window w = CCFxUtil.findWindowOfComponent(this);
					if (w != null) {
						if (w instanceof CCPopup) {
							CCPopup ccp = (CCPopup) w;
							if (ccp.getModality() == Modality.WINDOW_MODAL) {
								return; // block maximizing if window is modal
							} else if (ccp.getModality() == Modality.APPLICATION_MODAL) {
								return; // block maximizing if window is modal
							}
						}
					}
					executeMaximize();
				}
			}
		}

		// event processing that is always executed:

		if (ccEvent.getId() == EVENT_mouseReleased) {

			// The pressed paint is removed by every control in the chain. Invocation happens at
			// most once per event, through the ALREADYPROCESSED_INVOKE flag.
			if (checkIfControlSupportsMouseOrKeyAction()) {
				getBgpaint().removePostBgpaintCommand("mousepressed");
			}

			// --- invoking listener to click event
			processInvokeEvent(ccEvent);

		} else if (ccEvent.getId() == EVENT_mouseDoubleClicked) {

			// --- invoking listener to doubleclick event
			processInvokeEvent(ccEvent);

		} else if (ccEvent.getId() == EVENT_mousePressed) {

			// Marking the event here stops any window mover further up from starting to move the
			// window when the press falls in a drag and drop area.
			if (checkIfComponentOccupiesDragDrop()) {
				// set flag to avoid window-drag-processing when mouse is pressed within drag drop area
				ccEvent.markAsAlreadyProcessed(ALREADYPROCESSED_WINDOWMOVER);
			}

			// ------ window moving
			if (m_isWindowMover) {

				if (!ccEvent.checkIfAlreadyProcessed() && m_glassedPane() != null
						&& !m_glassedPane().checkIfStageIsMaximized()
						&& ccEvent.getMouseEvent().getClickCount() == 1) {

					// Window moving starts only for unhandled single clicks on a non-maximised
					// stage. The mouse and window screen positions stored here are the reference
					// for the drag branch below.
					m_windowMovingActive = true;

					MouseEvent me = (MouseEvent) ccEvent.getOriginalEvent();
					m_xWhenMousePressed = me.getScreenX();
					m_yWhenMousePressed = me.getScreenY();

					m_xWindowWhenMousePressed = getScene().getWindow().getX();
					m_yWindowWhenMousePressed = getScene().getWindow().getY();

					ccEvent.markAsAlreadyProcessed(ALREADYPROCESSED_WINDOWMOVER);
				} else {
					m_windowMovingActive = false;
				}

			}

			// ------ setting focus
			if (getCCFocusable()) {
				// The first focusable control on the way up takes focus, and controls above it
				// leave focus alone for this event.
				if (!ccEvent.checkIfAlreadyProcessed(ALREADYPROCESSED_FOCUSAFTERCLICK)) {
					CCFocusSetter.requestFocus(this, this);
					ccEvent.markAsAlreadyProcessed(ALREADYPROCESSED_FOCUSAFTERCLICK);
				}
			}

		} else if (ccEvent.getId() == EVENT_mouseRightPressed) {

			if (getCCFocusable()) {
				if (!ccEvent.checkIfAlreadyProcessed(ALREADYPROCESSED_FOCUSAFTERCLICK)) {
					CCFocusSetter.requestFocus(this, this);
					ccEvent.markAsAlreadyProcessed(ALREADYPROCESSED_FOCUSAFTERCLICK);
				}
			}

		} else if (ccEvent.getId() == EVENT_mouseRightReleased) {

			// ------ invoking listener to right click event
			processInvokeEvent(ccEvent);

			// ------ opening of popup menu
			if (m_popupmenu != null) {
				// The first control with a menu name handles the event. The owner reference must
				// be set, since it loads the menu before opening it at this control.
				if (!ccEvent.checkIfAlreadyProcessed(ALREADYPROCESSED_POPUPMENU)) {
					ccEvent.markAsAlreadyProcessed(ALREADYPROCESSED_POPUPMENU);
					m_reference.loadPopupMenu(m_popupmenu);
					m_reference.openPopupMenu(m_popupmenu, this, ccEvent);
				}
			}
			// ------ opening of global element popup menu assigned to pageelements
			if (getCCParent() == null // root component
					&& !ccEvent.checkIfAlreadyProcessed(ALREADYPROCESSED_POPUPMENU)) { // never twice
				// At the root, a page container that is not used as a subpage, or a popup shift
				// pane, opens the basic element menu through the owner of the originating control,
				// the first element on the stack.
				if (this instanceof PageContainer) {
					if (!((PageContainer) this).isUsedAsSubpage()) {
						ccEvent.markAsAlreadyProcessed(ALREADYPROCESSED_POPUPMENU);
						CC_Control original = controlStack.firstElement();
						original.m_reference.openBasicPopupMenu(ccEvent);
					}
				} else if (this instanceof PageElementPopup.PopupShiftPane) {
					ccEvent.markAsAlreadyProcessed(ALREADYPROCESSED_POPUPMENU);
					CC_Control original = controlStack.firstElement();
					original.m_reference.openBasicPopupMenu(ccEvent);
				}
			}

		} else if (ccEvent.getId() == EVENT_mouseDragged) {

			// ------ processing window movement
			if (m_isWindowMover && m_windowMovingActive) {
				// The new window position is its position at the press plus the mouse delta. A
				// window at 200,150 with the press at 300,300 and the mouse now at 320,290 moves
				// to 220,140.
				MouseEvent me = (MouseEvent) ccEvent.getOriginalEvent();
				double xDelta = me.getScreenX() - m_xWhenMousePressed;
				double yDelta = me.getScreenY() - m_yWhenMousePressed;
				if (xDelta == 0 && yDelta == 0) {
					// no movement --> do not report event
				} else {
					double xWindow = m_xWindowWhenMousePressed + xDelta;
					double yWindow = m_yWindowWhenMousePressed + yDelta;
					getScene().getWindow().setX(xWindow);
					getScene().getWindow().setY(yWindow);
					ccEvent.markAsAlreadyProcessed(ALREADYPROCESSED_WINDOWMOVER);
				}
			}

		} else if (ccEvent.getId() == EVENT_dragDetected) {

			// ------ window - just in case a window is defined as dragframe no dragging of the content must be
			// performed
			if (m_isWindowMover) {
				// A window mover marks drag detection as handled, so neither it nor an ancestor
				// starts a content drag.
				ccEvent.markAsAlreadyProcessed(ALREADYPROCESSED_DRAGDROP);
			}

			// ----- starting drag operation
			if (m_dragsend != null) {
				// The first control with drag content starts the drag on the JavaFX source node of
				// the mouse event, allowing any transfer mode. The drag image goes to the glassed
				// pane so it can follow the pointer.
				if (!ccEvent.checkIfAlreadyProcessed(ALREADYPROCESSED_DRAGDROP)) {
					ccEvent.markAsAlreadyProcessed(ALREADYPROCESSED_DRAGDROP);
					// prepare for all transfer types - interested components will check themselves
					Dragboard db = ((Node) ccEvent.getMouseEvent().getSource()).startDragAndDrop(TransferMode.ANY);
					ClipboardContent cc = new ClipboardContent();
					cc.put(DATAFORMAT_CC, m_dragsend);
					db.setContent(cc);

					// special handling: drag image
					Image image = findDragImage();
					m_glassedPane().passDragDropImage(image);

					reactOnDragStarted();
				}
			}

		} else if (ccEvent.getId() == EVENT_dragOver) {

			// ------ window - just in case a window is defined as dragframe no dragging of the content must be
			// performed
			if (m_isWindowMover) {
				ccEvent.markAsAlreadyProcessed(ALREADYPROCESSED_DRAGDROP);
			}

			// decide if this event was to be processed based on the position of the receive content and the
			// dragged location

			DragEvent dragEvent = ccEvent.getDragEvent();
			// Scene coordinates are converted with CCFxUtil.getScaledSceneXY so they can be
			// compared with the scaled control positions in checkIfToAcceptDrag.
			Point2D pDEScaled = CCFxUtil.getScaledSceneXY(dragEvent.getSceneX(), dragEvent.getSceneY());

			if (findDropReceive() != null) {
				if (!ccEvent.checkIfAlreadyProcessed(ALREADYPROCESSED_DRAGDROP)) {

					String dragsend = findDragSendFromDragEvent(dragEvent);
					if (getDropreceive() != null) {
						CLog.L.log(CLog.LL_INF, "Checking DragOver: " + getDropreceive());
					}
					// With drill-down on, a deeper control below the pointer that also accepts
					// this content takes the match, and this control returns null.
					DragDropUtil.MatchInfo matchInfo = checkIfToAcceptDrag(dragsend, pDEScaled.getX(), pDEScaled.getY(), true);
					if (matchInfo != null) {

						CLog.L.log(CLog.LL_INF, "dragOver found match: " + matchInfo.getMatch() + " // " + this);

						// accepting the transfer modes identifies this component as target of the drag and drop
						ccEvent.getDragEvent().acceptTransferModes(TransferMode.COPY_OR_MOVE);

						// show the drag mark in the foreground paint
						String bgpaint = DragDropUtil.findBgpaintForDrag(matchInfo, this, ccEvent);
						// The drag mark is re-added only when its command text changed, so
						// repeated drag-over events do not rebuild the overlay each time.
						// showFgpaint also hides the overlay of the previously marked control.
						String currentBgpaint = showFgpaint().getPostBgpaintCommandString("drag");
						if (!ValueManager.checkIfStringsAreEqual(bgpaint, currentBgpaint)) {
							showFgpaint().addPostBgpaintCommand("drag", bgpaint);
						}

						ccEvent.markAsAlreadyProcessed(ALREADYPROCESSED_DRAGDROP);

						// Accepting a drop target switches the glassed pane to drawing lines
						// during the drag.
						m_glassedPane().setDragDropWithLines(true);
					} else {
						// Without a match the control's own overlay is removed, so a stale mark
						// does not remain while the pointer moves elsewhere.
						hideFgPaint();
					}
				}
			}
			// show the drag image at the current position
			m_glassedPane().showDragDropImage(pDEScaled.getX(), pDEScaled.getY());
		} else if (ccEvent.getId() == EVENT_dragEntered) {

			// nothing to do here
		} else if (ccEvent.getId() == EVENT_dragExited) {
			// Only the control currently showing the static overlay clears it, which leaves a mark
			// set meanwhile by another control alone.
			if (s_currentCotrolShowFgpaint == this) {
				hideFgPaint();
			}
		} else if (ccEvent.getId() == EVENT_dropped) {
			DragEvent dragEvent = ccEvent.getDragEvent();
			if (findDropReceive() != null) {
				if (!ccEvent.checkIfAlreadyProcessed(ALREADYPROCESSED_DRAGDROP)) {
					Point2D pDEScaled = CCFxUtil.getScaledSceneXY(dragEvent.getSceneX(), dragEvent.getSceneY());

					String dragsend = findDragSendFromDragEvent(dragEvent);
					// Drill-down is off for the drop, so the pointer position is not tested, and
					// the first accepting control in the chain takes the drop.
					DragDropUtil.MatchInfo matchInfo = checkIfToAcceptDrag(dragsend, dragEvent.getSceneX(), dragEvent.getSceneY(), false);
					if (matchInfo != null) {
						DragEvent de = ccEvent.getDragEvent();
						boolean isCopy = false;
						// Only an exact COPY transfer counts as a copy; MOVE reaches reactOnDrop
						// with isDropCopy false.
						if (de.getTransferMode() == TransferMode.COPY) {
							isCopy = true;
						}
						reactOnDrop(isCopy, matchInfo, pDEScaled.getX(), pDEScaled.getY());
						hideFgPaint();
						ccEvent.markAsAlreadyProcessed(ALREADYPROCESSED_DRAGDROP);
					}

					// reset the image from glassed pane (without any other action)
					m_glassedPane().hideDragDropImage();
					// The drag image is cleared after any drop attempt on an accepting control,
					// including one without a match.
					m_glassedPane().passDragDropImage(null);

				}
			}
		} else if (ccEvent.getId() == EVENT_dragDone) {
			// reset the glassed pane from any passed images (mouse button is released)
			m_glassedPane().hideDragDropImage();
			// The pressed paint added on the mouse press is removed here as well as on mouse
			// release.
			if (checkIfControlSupportsMouseOrKeyAction()) {
				getBgpaint().removePostBgpaintCommand("mousepressed");
			}
		} else if (ccEvent.getId() == EVENT_valueUpdate) {
			// Unlike the focus callbacks, value changes reach the listener of every control on the
			// way up.
			if (m_listener != null) {
				m_listener.reactOnValueChange(ccEvent);
			}
		} else if (ccEvent.getId() == EVENT_keyPressed) {
			// Hot keys, online help and key sequences are checked on every control. Help and key
			// sequences use event flags so that only the first matching control handles them.
			processActivationHotKeys(ccEvent);
			processOnlineHelp(ccEvent, controlStack);
			processKeySensitivity(ccEvent, controlStack);
		} else if (ccEvent.getId() == EVENT_focusGained) {

			// The focus paint is added by the first control in the chain only, and a "nofocus()"
			// command in its bgpaint suppresses it.
			if (!ccEvent.checkIfAlreadyProcessed(ALREADYPROCESSED_FOCUSBGPAINTAPPLIED)) {

				CLog.L.log(CLog.LL_INF, "**********(RF) FOCUS GAINED: " + getClass().getName() + "/" + getControlContent());

				ccEvent.markAsAlreadyProcessed(ALREADYPROCESSED_FOCUSBGPAINTAPPLIED);

				String bgpaint = getBgpaint().getBgpaint();
				if (bgpaint == null || !bgpaint.contains("nofocus()")) {
					getBgpaint().addPostBgpaintCommand("focus", findFocusBgpaint());
				}
				if (m_listener != null) {
					m_listener.reactOnFocusGained(ccEvent);
				}
			}

			// Independent of the focus paint flag, so an ancestor can still receive
			// reactOnAreaFocusGained after a descendant handled the focus paint.
			if (m_focussenstive) {
				if (!ccEvent.checkIfAlreadyProcessed(ALREADYPROCESSED_FOCUSSENSITIVE)) {
					ccEvent.markAsAlreadyProcessed(ALREADYPROCESSED_FOCUSSENSITIVE);
					if (m_listener != null) {
						m_listener.reactOnAreaFocusGained(ccEvent);
					}
				}
			}
		} else if (ccEvent.getId() == EVENT_focusLost) {

			// The listener hears about the loss once per event, while the focus and key-pressed
			// paints are removed on every control the event passes.
			if (!ccEvent.checkIfAlreadyProcessed(ALREADYPROCESSED_FOCUSLOST)) {
				ccEvent.markAsAlreadyProcessed(ALREADYPROCESSED_FOCUSLOST);
				if (m_listener != null) {
					m_listener.reactOnFocusLost(ccEvent);
				}
			}
			getBgpaint().removePostBgpaintCommand("focus");
			getBgpaint().removePostBgpaintCommand("keypressed");
		}
	}

	// node representing the control
	public Node getNode() {
		// Subclasses may return a different node; getStyleNode and getBorderNode default to it.
		return this;
	}

	/**
	 * this is the node that stores the style information for the node; normally this.getNode()
	 */
	public Node getStyleNode() {
		return getNode();
	}

	/**
	 * this is the outer border node of the node
	 */
	public Node getBorderNode() {
		return getNode();
	}

	/**
	 * Text used for search highlighting and focus logging; null at this level.
	 */
	public String getControlContent() {
		return null;

	}

	public String getControlVisibleTextContent() {
		return getControlContent();
	}

	/**
	 * Hook so subclasses can treat paint layer nodes differently; by default they get the same
	 * handlers.
	 */
	protected void registerTransferEventHandlersForBgpaint(Node node) {
		registerTransferEventHandlers(node);
	}

	/**
	 * Every call attaches new handler instances, so the press and click state in
	 * TransferMouseEventListener is kept per node. A CC_Control whose m_transferEventsApplied is
	 * set is refused and an error is logged. Context menu events are consumed by a filter on Java
	 * 8 only.
	 */
	protected void registerTransferEventHandlers(Node node) {
		if ((node instanceof CC_Control) && ((CC_Control) node).m_transferEventsApplied) {
			CLog.L.log(CLog.LL_ERR, "Transfer events already applied!", new Error("TRANSFER EVENTS ALREADY APPLIED"));
			return;
		}

		if (JavaVersion.isJava8()) {
			// context menu events are blocked on Java 8 only
			node.addEventFilter(ContextMenuEvent.ANY, new BlockContextMenuFilter());
		}
		node.addEventHandler(MouseEvent.ANY, new TransferMouseEventListener());
		node.addEventHandler(KeyEvent.ANY, new TransferKeyEventListener());
		node.addEventHandler(DragEvent.ANY, new TransferDragEventListener());
		node.addEventHandler(ScrollEvent.SCROLL, new TransferScrollEventListener());
	}

	/**
	 * As a filter this handler runs in the capturing phase, before child nodes can consume the
	 * event. It forwards a deferred copy of the work to the shared m_transferMouseEventListener,
	 * whose press state is separate from the handler instances added by
	 * registerTransferEventHandlers.
	 */
	protected void registerTransferMouseEventFilter(Node node) {
		node.addEventFilter(MouseEvent.ANY, new TransferMouseEventFilter());
	}

	public class TransferMouseEventFilter implements EventHandler<MouseEvent> {
		@Override
		public void handle(MouseEvent event) {
			CCFxUtil.invokeLater(new Runnable() {
				@Override
				public void run() {
					m_transferMouseEventListener.handle(event);
				}
			});
		}
	}

	/**
	 * Global for all controls: while set, layoutChildren returns at once, so no top layout runs a
	 * pass.
	 */
	private static boolean s_blockLayouting = false;

	public static void blockLayouting() {
		s_blockLayouting = true;
	}

	public static void unblockLayouting() {
		s_blockLayouting = false;
	}

	@Override
	protected void layoutChildren() {
		if (s_blockLayouting) {
			CLog.L.log(CLog.LL_INF, "Layouting currently blocked: " + s_blockLayouting);
			return;
		}
		if (m_isTopLayout) {
			prepareForLayoutingInternalCall();
			executeLayoutCCChildrenInLayoutChildren();
		}
	}

	/**
	 * Prints the dirty part of the subtree, indented by depth, to standard output. It stops at the
	 * first clean control on each branch.
	 */
	private void dump(int level) {
		if (!m_innerLayoutIsDirty) {
			return;
		}
		for (int i = 0; i < level; i++) {
			System.out.print("  ");
		}
		System.out.println(getClass().getSimpleName() + " " + m_innerLayoutIsDirty);
		for (CC_Control child : getCCChildren()) {
			child.dump(level + 1);
		}
	}

	public void overrideDefaultBackgroundRadius(int backgroundRadius) {
		// A rounding string set through setCcRounding still takes precedence inside
		// applyBackgroundRounding.
		m_backgroundRadius = backgroundRadius;
		m_backgroundRadiusDefaultIsOverridden = true;
		applyBackgroundRounding(m_backgroundRadius);
	}

	/**
	 * A rounding string overrides the argument, which only serves as its decode fallback. With
	 * m_ccRounding "6", a call with 0 yields 6. An unchanged radius returns early. Otherwise the
	 * bgpaint gets the doubled radius and the style gets matching background and border radii; a
	 * radius of 0 removes that style part.
	 */
	public void applyBackgroundRounding(int backgroundRadius) {
		if (m_ccRounding != null) {
			backgroundRadius = ValueManager.decodeInt(m_ccRounding, backgroundRadius);
		}
		if (m_backgroundRadius == backgroundRadius) {
			return;
		}

		m_backgroundRadius = backgroundRadius;
		if (m_bgpaint != null) {
			m_bgpaint.setBackgroundRadius(m_backgroundRadius * 2);
		}
		if (backgroundRadius != 0) {
			m_styleMgmt.setStyleRadius("-fx-background-radius: " + m_backgroundRadius + "; -fx-border-radius: "
					+ m_backgroundRadius);
		} else {
			m_styleMgmt.setStyleRadius(null);
		}

	}

	/**
	 * Radius in pixels shared by the clip, the bgpaint and the radius style.
	 */
	protected int m_backgroundRadius = 0;
	protected boolean m_backgroundRadiusDefaultIsOverridden = false;

	/**
	 * Nothing happens when the sequence, the enabled state and the appendix all match what was
	 * applied last. Otherwise the style classes are swapped and the buffered sizes are dropped so
	 * they are recomputed with the new styles.
	 */
	public void applyStyleSequence(String styleSequence) {

		// determine if a modification of the style sequence was done
		if (ValueManager.checkIfStringsAreEqual(styleSequence, m_currentStyleSequence) && m_currentStyleEnabledStatus == getCCEnabled()
				&& ValueManager.checkIfStringsAreEqual(m_currentStyleAdditionalAppendix, getStyleAdditionalAppendix())) {
			return;
		}

		updateStyleSequence(styleSequence);
		notifyChangeOfControlSize();
	}

	/**
	 * Subclasses return an extra suffix for the style class names; a change in it alone triggers a
	 * reapply.
	 */
	protected String getStyleAdditionalAppendix() {
		return null;
	}

	/**
	 * Old classes are removed with the suffix built from the state recorded before this call, and
	 * only then is that state overwritten and the new classes added. A disabled control with no
	 * appendix uses the suffix "-disabled_sp", an enabled one "_sp". Swapping the order would
	 * leave the old classes on the node.
	 */
	protected void updateStyleSequence(String styleSequence) {

		String additionalAppendix = "";
		String enabledAppendix = "";

		// remove style sequence and associated enabled state appendix

		if (m_currentStyleAdditionalAppendix != null) {
			additionalAppendix = m_currentStyleAdditionalAppendix;
		}
		if (!m_currentStyleEnabledStatus) {
			enabledAppendix = "-disabled";
		}
		if (m_currentStyleSequence != null) {
			String[] styleSequenceArray = ValueManager.decodeCSV(m_currentStyleSequence);
			CCFxUtil.removeStylesFromNode(styleSequenceArray,
					additionalAppendix + enabledAppendix + "_sp", this);
		}

		m_currentStyleSequence = styleSequence;
		m_currentStyleEnabledStatus = getCCEnabled();
		m_currentStyleAdditionalAppendix = getStyleAdditionalAppendix();

		// perform style sequence / appendix change
		additionalAppendix = "";
		enabledAppendix = "";
		if (m_currentStyleAdditionalAppendix != null) {
			additionalAppendix = m_currentStyleAdditionalAppendix;
		}
		if (!m_currentStyleEnabledStatus) {
			enabledAppendix = "-disabled";
		}
		if (m_currentStyleSequence != null) {
			String[] styleSequenceArray = ValueManager.decodeCSV(m_currentStyleSequence);
			CCFxUtil.addStylesToNode(styleSequenceArray,
					additionalAppendix + enabledAppendix + "_sp", this);
		}
	}

	public void updateDueToRenderedAsGridCell() {
		// Grid cells get no border and a zero radius. Leaf controls also get grid cell padding and
		// become focusable, unless focusability was set explicitly before.
		setStyleBorderNoBorder();
		overrideDefaultBackgroundRadius(0);
		if (getCCChildren().size() == 0) {
			updatePaddingDueToRenderedAsGridCell();
			if (!checkIfCCFocusableIsExplicitlySet()) {
				setCCFocusable(true);
			}
		}
	}

	protected void updatePaddingDueToRenderedAsGridCell() {
	}

	/**
	 * Set by setCCFocusable, so later defaulting, as in updateDueToRenderedAsGridCell, does not
	 * override an explicit choice.
	 */
	private boolean m_ccFocusableExplicitlySet = false;

	protected void reactOnDrop(boolean isDropCopy, DragDropUtil.MatchInfo matchInfo, double mouseSceneX, double mouseSceneY) {
		// Needs the owner reference; controls that accept drops are expected to have one.
		m_reference.reactOnDrop(isDropCopy, matchInfo, mouseSceneX, mouseSceneY);
	}

	public void setCCFocusable(boolean value) {
		// CC focusability is JavaFX focus traversability; setting it also marks the choice as
		// explicit.
		setFocusTraversable(value);
		m_ccFocusableExplicitlySet = true;
	}

	public boolean getCCFocusable() {
		return isFocusTraversable();
	}

	public boolean checkIfCCFocusableIsExplicitlySet() {
		return m_ccFocusableExplicitlySet;
	}

	public boolean getCCFocused() {
		return isFocused();
	}

	protected boolean checkIfToAddDisabledBackground() {
		return false;
	}

	//-------------------------------------------------------------------------------------------------
	// highlighting
	//-------------

	public void highlight() {
		// Highlights the whole subtree unconditionally; highlightText is the content-based
		// variant.
		getBgpaint().addPostBgpaintCommand("highlight", findHighlightBgpaint());
		for (CC_Control child : getCCChildren()) {
			child.highlight();
		}
	}

	public void dehighlight() {
		getBgpaint().removePostBgpaintCommand("highlight");
		// Removes the highlight from the whole subtree, creating bgpaints where none existed.
		for (CC_Control child : getCCChildren()) {
			child.dehighlight();
		}
	}

	//-------------------------------------------------------------------------------------------------
	// alignment
	//----------

	protected ICCConstants.ALIGN m_ccAlign = null;
	protected ICCConstants.VALIGN m_ccValign = null;

	public ICCConstants.ALIGN getCCAlign() {
		return m_ccAlign;
	}

	public ICCConstants.VALIGN getCCValign() {
		return m_ccValign;
	}

	public void setCCAlign(ICCConstants.ALIGN align, ICCConstants.VALIGN valign) {
		// Align and vertical align are always stored and applied together as one style part.
		m_ccAlign = align;
		m_ccValign = valign;
		applyCCAlign();
	}

	public void setStyleBorderNoBorder() {
		getStyleMgmt().setStyleBorderNoBorder();
	}

	//-------------------------------------------------------------------------------------------------
	// text highlighting
	//------------------

	public void highlightText(String text, Counter counter) {
		// An empty search text is treated as null, which removes the highlight from every control
		// in the subtree. The counter is increased once for each control that matched.
		if (text != null && text.length() == 0) {
			text = null;
		}
		boolean didHighlight = highlighTextInControl(text);
		if (didHighlight && counter != null) {
			counter.incremnent();
		}
		for (CC_Control ccc : getCCChildren()) {
			ccc.highlightText(text, counter);
		}
	}

	/**
	 * The control content and the bgpaint text are concatenated and compared case-insensitively
	 * through ValueManager.toLowerCaseText. Content "Total" with search "tot" is highlighted. Any
	 * non-match removes the highlight, which creates a bgpaint if none existed.
	 */
	protected boolean highlighTextInControl(String text) {
		String controlContent = getControlContent();
		String bgpaintTextContent = null;
		if (m_bgpaint != null) {
			bgpaintTextContent = m_bgpaint.getTextContent();
		}
		StringBuffer textContentSB = new StringBuffer();
		if (controlContent != null) {
			textContentSB.append(controlContent);
		}
		if (bgpaintTextContent != null) {
			textContentSB.append(bgpaintTextContent);
		}
		String textContent = textContentSB.toString();
		if (textContent != null && textContent.length() != 0 && text != null
				&& ValueManager.toLowerCaseText(textContent).contains(ValueManager.toLowerCaseText(text))) {
			String bgpaint = findHighlightBgpaint();
			getBgpaint().addPostBgpaintCommand("highlight", bgpaint);
			return true;
		}
		getBgpaint().removePostBgpaintCommand("highlight");
		return false;
	}

	//-------------------------------------------------------------------------------------------------
	// USERACTIVITY processing
	//------------------------

	long m_lastUserActivity = Long.MAX_VALUE;
	boolean m_controlObservedExecuted = false; // flag that is set if an active observer was started
	/**
	 * Tracked from the event stream here, not from JavaFX's hover property.
	 */
	boolean m_mouseIsOverComponent = false;

	/**
	 * Counts mouse entries minus deferred exits while server-side tooltips are observed. The
	 * observation ends only when this count drops back to 0.
	 */
	int m_mouseEnterCounter = 0;

	public boolean checkIfMouseIsOverComponent() {
		return m_mouseIsOverComponent;
	}

	/**
	 * A drag counts as leaving the control, so hover-dependent behaviour stops while the mouse
	 * button is held.
	 */
	protected void updateMouseOver(CC_Event ccEvent) {
		int ccEventId = ccEvent.getId();
		switch (ccEventId) {
			case EVENT_mouseEntered:
			case EVENT_mouseMoved:
				m_mouseIsOverComponent = true;
				break;
			case EVENT_mouseExited:
			case EVENT_mouseDragged:
				m_mouseIsOverComponent = false;
				break;
			default:
				break;
		}
	}

	/**
	 * Each event reports activity to ClientMessageGenerator. The rest runs only for server-side
	 * tooltips, once per event, on the first control in the chain that has one. Mouse activity
	 * restarts the open timer, and an exit sets the Long.MAX_VALUE sentinel so that pending
	 * checkers do nothing.
	 */
	protected void updateLastUserActivity(CC_Event ccEvent) {
		ClientMessageGenerator.getInstance().updateLastActivity();
		if (m_ccTooltip == null) {
			return;
		}
		if (!m_ccTooltipServerSide) {
			return;
		}
		if (ccEvent.checkIfAlreadyProcessed(ALREADYPROCESSED_TOOLTIP)) {
			return;
		}
		ccEvent.markAsAlreadyProcessed(ALREADYPROCESSED_TOOLTIP);
		int ccEventId = ccEvent.getId();
		switch (ccEventId) {
			case EVENT_mousePressed:
			case EVENT_mouseReleased:
			case EVENT_mouseRightPressed:
			case EVENT_mouseMoved:
			case EVENT_mouseDragged:
			case EVENT_mouseRightReleased:
				m_mouseIsOverComponent = true;
				updateLastUserActivity();
				break;
			case EVENT_mouseEntered:
				m_mouseEnterCounter++;
				m_mouseIsOverComponent = true;
				break;
			case EVENT_mouseExited:
				m_lastUserActivity = Long.MAX_VALUE;
				m_mouseIsOverComponent = false;
				// The decrement is deferred so that an exit directly followed by an enter keeps
				// the observation alive. With the counter at 1, an exit queues the runnable, the
				// enter raises the count to 2, and the runnable brings it back to 1 without ending
				// the observation.
				CCFxUtil.invokeMuchLater(new Runnable() {
					@Override
					public void run() {
						m_mouseEnterCounter--;
						if (m_mouseEnterCounter < 0) {
							m_mouseEnterCounter = 0;
						}
						if (m_controlObservedExecuted && m_mouseEnterCounter == 0) {
							executeControlObservedEnded(ccEvent);
							m_controlObservedExecuted = false;
						}
					}
				});
				break;
			default:
				break;
		}
	}

	/**
	 * starts the observation if there was no further user activity since the given time stamp
	 */
	class ControlObservedChecker implements Runnable {
		/**
		 * The activity timestamp this checker was scheduled for.
		 */
		long i_currentUserActivity;

		public ControlObservedChecker(long currentUserActivity) {
			i_currentUserActivity = currentUserActivity;
		}

		@Override
		public void run() {
			// A checker does nothing once an observation has started, or when newer activity or an
			// exit has replaced its timestamp. A checker for activity at 1000 is ignored if the
			// mouse moved again at 1200, and the checker for 1200 decides. Starting resets the
			// timestamp to the sentinel, so the remaining checkers stay idle.
			if (m_controlObservedExecuted) {
				return;
			}
			if (m_lastUserActivity > i_currentUserActivity) {
				return;
			}
			executeControlObservedStarted();
			m_controlObservedExecuted = true;
			m_lastUserActivity = Long.MAX_VALUE;
		}
	}

	/**
	 * Schedules a checker at the activity time plus the open delay; with a 500 ms delay, activity
	 * at t is checked at t+500.
	 */
	protected void updateLastUserActivity() {
		m_lastUserActivity = System.currentTimeMillis();
		int delay = findServerSideTooltipOpenDelay();
		Date dat = new Date(m_lastUserActivity + delay);
		ClientMessageGenerator.getInstance().invokeRunnableAt(new ControlObservedChecker(m_lastUserActivity), dat);
	}

	protected void executeControlObservedStarted() {
		// Only server-side tooltips report a start to the listener.
		if (m_ccTooltipServerSide && m_listener != null) {
			m_listener.reactOnTooltipStarted();
		}
	}

	/**
	 * The closer uses the screen position of the exit event. With keep-popup on and an associated
	 * popup, the tooltip stays open while that position lies inside the popup window.
	 */
	protected void executeControlObservedEnded(CC_Event ccEvent) {
		if (m_listener != null) {
			int closeDelay = findServerSideTooltipCloseDelay();
			Runnable closer = new Runnable() {
				@Override
				public void run() {
					if (m_associatedPopup != null && m_ccTooltipKeepPopup) {
						// keep the popup while the mouse is inside of it
						boolean inPopup = checkIfMouseIsInPopup(m_associatedPopup,
								ccEvent.getMouseEvent().getScreenX(), ccEvent.getMouseEvent().getScreenY());
						if (!inPopup) {
							m_listener.reactOnTooltipEnded();
						}
					} else {
						m_listener.reactOnTooltipEnded();
					}
				}
			};
			// A positive close delay runs the closer through ClientMessageGenerator at that time;
			// a delay of 0 closes at once on the current thread.
			if (closeDelay > 0) {
				long now = System.currentTimeMillis();
				long close = now + closeDelay;
				ClientMessageGenerator.getInstance().invokeRunnableAt(closer, new Date(close));
			} else {
				closer.run();
			}
		}
	}

	/**
	 * The edges count as inside. A popup at 100,100 of size 200x50 contains the point 300,150 but
	 * not 301,150.
	 */
	private boolean checkIfMouseIsInPopup(ICCPopup popup, double screenX, double screenY) {
		double popupX = popup.getWindow().getX();
		double popupY = popup.getWindow().getY();
		double popupW = popup.getWindow().getWidth();
		double popupH = popup.getWindow().getHeight();
		if (screenX < popupX) {
			return false;
		}
		if (screenY < popupY) {
			return false;
		}
		if (screenX > popupX + popupW) {
			return false;
		}
		if (screenY > popupY + popupH) {
			return false;
		}
		return true;
	}

	/**
	 * Hook for subclasses; false at this level.
	 */
	protected boolean getCompactFontStyleIsUsed() {
		return false;
	}

	//-------------------------------------------------------------------------------------------------
	// special minimum size processing
	//--------------------------------

	@Override
	protected double computeMinWidth(double height) {
		// JavaFX minimum and preferred widths both come from the buffered minimum size, so JavaFX
		// never asks this pane for a wider layout than its calculated minimum.
		return getMinimumSize().width;
	}

	@Override
	protected double computePrefWidth(double height) {
		return getMinimumSize().width;
	}

	@Override
	protected double computeMinHeight(double width) {
		return getMinimumSize().height;
	}

	//-------------------------------------------------------------------------------------------------
	// DRAG - DROP processing
	//-----------------------

	/** true while a drag is over this control */
	boolean m_currentlyDraggedOver = false;

	/**
	 * A match between the drag content and the drop receive definition is required. With
	 * drill-down, the scaled position must also lie inside this control's bounds, edges included,
	 * and a deeper control that also matches makes this one decline. Without drill-down the match
	 * alone decides.
	 */
	private DragDropUtil.MatchInfo checkIfToAcceptDrag(String dragsend, double sceneX, double sceneY, boolean withDrillDown) {

		// a match has to be there (otherwise no drop can be accepted anyway)
		if (findDropReceive() == null) {
			return null;
		}
		DragDropUtil.MatchInfo matchInfo = DragDropUtil.findMatch(dragsend, findDropReceive());
		if (matchInfo == null) {
			return null;
		}
		CLog.L.log(CLog.LL_INF, "Found match " + matchInfo.getMatch());

		// check drill down behaviour
		if (withDrillDown) {
			CLog.L.log(CLog.LL_DBG, "Performing drill down search");

			// position has to be within the bounds of the component
			Point2D p = CCFxUtil.getScaledScenePosition(this);
			if (sceneX >= p.getX() && sceneX <= p.getX() + getWidth() && sceneY >= p.getY() && sceneY <= p.getY() + getHeight()) {
				// a lower component also accepting the drag takes over
				if (matchInfo != null) {
					// Finding a lower accepting control means that control should show the drop
					// mark and receive the drop, not this one.
					CC_Control lowerNode = findNodeBelowAlsoAcceptingDrag(dragsend, sceneX, sceneY);
					if (lowerNode != null) {
						CLog.L.log(CLog.LL_DBG, "Found lower node: " + lowerNode.getClass().getName());
						CLog.L.log(CLog.LL_DBG, "Found lower node: " + lowerNode.getCCId());
						CLog.L.log(CLog.LL_DBG, "Found lower node: " + lowerNode.getDropreceive());
						matchInfo = null;
					}
				}
				return matchInfo;
			} else {
				return null;
			}
		} else {
			return matchInfo;
		}
	}

	// returns true if the control handles mouse pressing for drag drop itself (no window moving then)
	protected boolean checkIfComponentOccupiesDragDrop() {
		// Subclasses return true when a mouse press inside them belongs to their own drag
		// handling.
		return false;
	}

	/**
	 * Subclasses can derive the drop definition differently; by default it is the configured
	 * dropreceive string.
	 */
	protected String findDropReceive() {
		return mm_dropreceive;
	}

	/**
	 * Dragged files are appended to any CC drag content, joined with ";". A single file with path
	 * p adds "ccfilename:" plus p. Several files add "ccfilenames:" plus the CSV encoding of a
	 * one-element array that holds the CSV-encoded list of paths.
	 */
	protected String findDragSendFromDragEvent(DragEvent dragEvent) {
		Dragboard db = dragEvent.getDragboard();
		String dragsend = (String) db.getContent(DATAFORMAT_CC);
		if (db.hasFiles()) {
			String addFileDragSend = null;
			List<String> fileNames = new ArrayList<String>();
			for (File file : db.getFiles()) {
				fileNames.add(file.getAbsolutePath());
			}
			if (fileNames.size() == 1) {
				addFileDragSend = "ccfilename:" + fileNames.get(0);
			} else if (fileNames.size() > 1) {
				addFileDragSend = "ccfilenames:" + ValueManager.encodeCSV(new String[] { ValueManager.encodeCSV(fileNames) });
			}
			if (addFileDragSend != null) {
				if (dragsend == null) {
					dragsend = addFileDragSend;
				} else {
					dragsend += ";" + addFileDragSend;
				}
			}

		}
		return dragsend;
	}

	/**
	 * Walks up from the deepest CC control under the point towards this control, excluding this
	 * control, and returns the first one whose drop definition matches. It returns null when the
	 * deepest control is this one or none matches.
	 */
	private CC_Control findNodeBelowAlsoAcceptingDrag(String dragsend, double sceneX, double sceneY) {

		CC_Control deepest = CCFxUtil.findDeepestNodeBelow(this, sceneX, sceneY);
		if (deepest == null) {
			return null;
		}
		if (deepest == this) {
			return null;
		}

		CC_Control current = deepest;
		do {
			if (current.findDropReceive() != null) {
				DragDropUtil.MatchInfo matchInfo = DragDropUtil.findMatch(dragsend, current.findDropReceive());
				if (matchInfo != null) {
					return current;
				}
			}
			current = current.getCCParent();
		} while (current != this);

		return null;

	}

	//-------------------------------------------------------------------------------------------------
	// additional processing for demands that do not fit in the swing model very well
	//-------------------------------------------------------------------------------

	/** check if click of mouseevent intersects with invoke event definition having been sent from server side */
	private void processInvokeEvent(CC_Event ccEvent) {
		// Events are forwarded only when CCFxUtil finds that the mouse event matches the invoke
		// definition, and the event is marked only when a listener exists, so a control without a
		// listener leaves the event to its ancestors. A click at scene 70,55 on a control at scene
		// 50,40 reports 20,15.
		if (m_invokeevent != null) {
			if (ccEvent.checkIfAlreadyProcessed(ALREADYPROCESSED_INVOKE)) {
				// invoke request is only processed once per event
				return;
			}

			MouseEvent me = (MouseEvent) ccEvent.getOriginalEvent();
			if (CCFxUtil.checkIfMouseEventMatchesInvokeevent(m_invokeevent, me)) {
				if (m_listener != null) {

					ccEvent.markAsAlreadyProcessed(ALREADYPROCESSED_INVOKE);

					Point2D p = CCFxUtil.getScaledScenePosition(this);
					Point2D pe = CCFxUtil.getScaledSceneXY(me.getSceneX(), me.getSceneY());

					int xClick = (int) ((pe.getX()) - p.getX());
					int yClick = (int) ((pe.getY()) - p.getY());
					int compWidth = (int) getWidth();
					int compHeight = (int) getHeight();
					// click count 1 == single click, 2 == double click
					int clickCount = me.getClickCount();
					int mouseButton = FXValueManager.getMouseButtonIntFromMouseEvent(me);

					m_listener.reactOnInvokeRequest(xClick, yClick, compWidth, compHeight, clickCount,
							GlobalEventHandler.getAltKeyIsPressed(), GlobalEventHandler.getShiftKeyIsPressed(),
							GlobalEventHandler.getControlKeyIsPressed(), mouseButton);
				}
			}
		}
	}

	/** check if keyevent intersects with a hotkey defined as activation hotkey */
	private void processActivationHotKeys(CC_Event ccEvent) {
		// Stops at the first hot key that matches, so one key press triggers at most one
		// activation.
		if (m_activationHotkeys == null) {
			return;
		}
		KeyEvent ke = ccEvent.getKeyEvent();
		for (FXValueManager.CCHotKeyInfo hki : m_activationHotkeys) {
			if (CCFxUtil.checkIfMatches(hki, ke)) {
				triggerActivation();
				break;
			}
		}
	}

	/**
	 * Subclasses perform their activation here when one of their hot keys is pressed.
	 */
	protected void triggerActivation() {
		// do nothing if not overwritten
	}

	//-------------------------------------------------------------------------------------------------
	// style application
	//------------------

	protected CCStyleExtensionManager getStyleExtensionManager() {
		// Resolves the shared manager for this control's image loader on every call.
		return CCStyleExtensionManager.getInstance(getImageLoader());
	}

	protected void applyCCPadding() {
		// The raw padding string goes to the style management; m_ccPaddingDecoded is not used for
		// the style.
		m_styleMgmt.setStylePaddingCCSTYLE(m_ccPadding);
	}

	protected void applyCCBorder() {
		m_styleMgmt.setStyleBorderCCSTYLE(m_ccBorder);
	}

	protected void applyCCLinewrap() {
		// Produces "-fx-wrap-text:true" or "-fx-wrap-text:false".
		m_styleMgmt.setStyleWrap("-fx-wrap-text:" + m_ccLinewrap);
	}

	protected void applyCCFont() {
		m_styleMgmt.setStyleFontCCSTYLE(calculateFullCCFont());
	}

	/**
	 * The extension font comes first and the control's own font second, joined by ";"; extension A
	 * and own B give "A;B". With neither set the result is an empty string, not null.
	 */
	protected String calculateFullCCFont() {
		String ccFont = "";
		if (m_extControlInfo.getCcfont() != null) {
			ccFont = ccFont + m_extControlInfo.getCcfont();
		}
		if (m_ccFont != null) {
			if (ccFont.length() == 0) {
				ccFont = m_ccFont;
			} else {
				ccFont = ccFont + ";" + m_ccFont;
			}
		}
		return ccFont;
	}

	protected void applyCCBackground() {
		passCCBackground(m_ccBackground);
	}

	protected void applyCCForeground() {
		passCCForeground(m_ccForeground);
	}

	/**
	 * Both alignment methods pass the stored pair, so changing one axis always reapplies both.
	 */
	protected void applyCCAlign() {
		passCCAlign(m_ccAlign, m_ccValign);
	}

	protected void applyCCValign() {
		passCCAlign(m_ccAlign, m_ccValign);
	}

	protected void passCCAlign(ICCConstants.ALIGN align, ICCConstants.VALIGN valign) {
		getStyleMgmt().setStyleAlign(FXValueManager.decodeAlignIntoStyle(align, valign));
	}

	/**
	 * A null colour removes the foreground style part instead of setting an empty fill.
	 */
	protected void passCCForeground(String ccForeground) {
		String foregroundStyle = null;
		if (ccForeground != null) {
			foregroundStyle = "-fx-text-fill:" + ccForeground;
		}
		getStyleMgmt().setStyleForeground(foregroundStyle);
	}

	/**
	 * A null or empty colour sets the fixed value "#00000000" through setStyleBackground instead
	 * of clearing the background.
	 */
	protected void passCCBackground(String ccBackground) {
		if (ccBackground != null && ccBackground.length() > 0) {
			getStyleMgmt().setStyleBackgroundColor(ccBackground);
		} else {
			getStyleMgmt().setStyleBackground("#00000000");
		}
	}

	//-------------------------------------------------------------------------------------------------
	// associated popups
	//------------------

	/** handler of popup that is opened based on the component */
	public ICCPopup getAssociatedPopup() {
		// The popup opened for this control. The tooltip closer keeps it open while the mouse is
		// inside it if keep-popup is set.
		return m_associatedPopup;
	}

	public void setAssociatedPopup(ICCPopup associatedPopup) {
		m_associatedPopup = associatedPopup;
	}

	ICCPopup m_associatedPopup = null;

	/**
	 * A popup that receives Escape and Down key handling while this control keeps focus.
	 */
	public ICCPopup getAssociatedPopupKeepFocus() {
		return m_associatedPopupKeepFocus;
	}

	public void setAssociatedPopupKeepFocus(ICCPopup associatedPopup) {
		m_associatedPopupKeepFocus = associatedPopup;
	}

	ICCPopup m_associatedPopupKeepFocus = null;

	//-------------------------------------------------------------------------------------------------
	// processing of key sequences
	//----------------------------

	String m_keysensitiveCurrentSequence = "";

	/**
	 * Handled once per event. Each character key appends its text and schedules an evaluation 500
	 * ms later with the sequence as it is at that moment, while keys without text clear the
	 * sequence.
	 */
	private void processKeySensitivity(CC_Event ccEvent, Stack<CC_Control> controlStack) {
		if (!m_keysensitive) {
			return;
		}

		// make sure we are processing each event only once
		if (ccEvent.checkIfAlreadyProcessed(ALREADYPROCESSED_KEYSENSITIVE)) {
			return;
		}
		ccEvent.markAsAlreadyProcessed(ALREADYPROCESSED_KEYSENSITIVE);

		KeyEvent ke = ccEvent.getKeyEvent();

		// keys without text reset the sequence; the sequence is evaluated after 500ms

		String c = ke.getText();
		if (c != null && c.length() != 0) {

			m_keysensitiveCurrentSequence += c;

			Date invokeDate = new Date(System.currentTimeMillis() + 500);

			final String sequenceAtInvoke = m_keysensitiveCurrentSequence;
			// invoke timer to evaluate specific key sequence later
			Runnable r = new Runnable() {
				@Override
				public void run() {
					processKeySensitivityLater(sequenceAtInvoke);
				}
			};
			ClientMessageGenerator.getInstance().invokeRunnableAt(r, invokeDate);

		} else {
			m_keysensitiveCurrentSequence = "";
		}
	}

	private void processKeySensitivityLater(String sequenceAtInvoke) {
		// Compares references on purpose: every append creates a new String object, so any key
		// typed after scheduling makes this evaluation stale. Typing "a" and then "b" within 500
		// ms makes the first timer see "ab" instead of its "a" and return, while the second
		// delivers "ab". The sequence is cleared after delivery.
		if (m_keysensitiveCurrentSequence != sequenceAtInvoke) {
			// sequence has changed in the meantime
			return;
		}
		if (m_listener != null) {
			m_listener.reactOnKeySequence(m_keysensitiveCurrentSequence);
			m_keysensitiveCurrentSequence = "";
		}
	}

	//-------------------------------------------------------------------------------------------------
	// processing of HELPIDs
	//----------------------

	private void processOnlineHelp(CC_Event ccEvent, Stack<CC_Control> controlStack) {
		// A plain F1 without Shift, Alt or Control is handled by the first control in the chain
		// that has a help id, and only once per event.
		if (m_helpid == null) {
			return;
		}

		KeyEvent ke = ccEvent.getKeyEvent();
		if (ke == null) {
			return;
		}
		if ((ke.getCode() == KeyCode.F1) && !ke.isShiftDown() && !ke.isAltDown() && !ke.isControlDown()) {

			if ((ccEvent.checkIfAlreadyProcessed(ALREADYPROCESSED_ONLINEHELP))) {
				// help request is only processed once per event
				return;
			}
			ccEvent.markAsAlreadyProcessed(ALREADYPROCESSED_ONLINEHELP);
			CC_Control callingComponent = findLowestControlWithReference(controlStack);
			if (m_listener != null) {
				m_listener.reactOnOnlineHelpRequest(m_helpid, callingComponent);
			}
		}
	}

	/**
	 * The stack holds the controls below this one, origin first, so the first hit is the lowest
	 * control with an owner. This control is the fallback, and null results when none has one.
	 */
	private CC_Control findLowestControlWithReference(Stack<CC_Control> controlStack) {
		for (int i = 0; i < controlStack.size(); i++) {
			CC_Control ccc = controlStack.get(i);
			if (ccc.getReference() != null) {
				return ccc;
			}
		}
		if (getReference() != null) {
			return this;
		}
		return null;
	}

	//-------------------------------------------------------------------------------------------------
	// drag start handling
	//--------------------

	protected void reactOnDragStarted() {

	}

	/**
	 * The default drag image is a snapshot of this control taken through CCFxUtil.captureView.
	 */
	protected Image findDragImage() {
		return CCFxUtil.captureView(this);
	}

	//-------------------------------------------------------------------------------------------------
	// text image and placeholder
	//---------------------------

	protected void applyTextImage() {
		// A whitespace-only text image counts as none and removes both the command and the
		// padding.
		if (m_textimage != null && m_textimage.trim().length() != 0) {
			getBgpaint().addPostBgpaintCommand("textimage", buildTextImageCommand());
			applyTextimagePadding();
		} else {
			getBgpaint().removePostBgpaintCommand("textimage");
			applyTextimagePaddingNull();
		}
	}

	protected String buildTextImageCommand() {
		// Built with ValueManager.encodeMethod from fixed placement arguments and the text image
		// value.
		return ValueManager.encodeMethod("image", new String[] { "3", "50%", m_textimage, "leftmiddle" });
	}

	public void setPlaceholder(String value) {
		// The placeholder is a "write_empty" post command with fixed position, size, colour and
		// alignment arguments; a null or empty value removes it.
		if (value != null && value.length() > 0) {
			String command = ValueManager.encodeMethod("write_empty",
					new String[] { "50%", "50%", value, "11", "#c0c0c0", "centermiddle" });
			getBgpaint().addPostBgpaintCommand("placeholder", command);
		} else {
			getBgpaint().removePostBgpaintCommand("placeholder");
		}
	}

	//-------------------------------------------------------------------------------------------------
	// userhint
	//---------

	protected void showUserhint(String text, String styleClassSuffix) {
		// The touched flag is set before the glassed pane lookup, so later hide calls go ahead
		// even if the first show found no pane.
		m_userhintTouched = true;
		CCGlassedPane gp = m_glassedPane();
		if (gp == null) {
			return;
		}
		gp.showUserhint(text, this, styleClassSuffix);
	}

	public void showUserhint() {
		showUserhint(m_userhintAll, null);
	}

	protected void hideUserhint(boolean immediately) {
		// Controls that never showed a hint skip the glassed pane lookup entirely.
		if (!m_userhintTouched) {
			return;
		}
		CCGlassedPane gp = m_glassedPane();
		if (gp == null) {
			return;
		}
		gp.hideUserhint(this, immediately);
	}

	//-------------------------------------------------------------------------------------------------
	// helpers
	//--------

	private CCGlassedPane mm_glassedPane = null;

	/**
	 * Lookups are cached, but a null result is not stored, so the lookup is retried until the
	 * control sits inside a glassed pane.
	 */
	private CCGlassedPane m_glassedPane() {
		if (mm_glassedPane == null) {
			mm_glassedPane = CCFxUtil.findGlassedPane(this);
		}
		return mm_glassedPane;
	}

	/**
	 * Setter form sharing the getter's name; destroy uses it to drop the cached pane.
	 */
	private void m_glassedPane(CCGlassedPane value) {
		mm_glassedPane = value;
	}

	/**
	 * Called from outside the event pipeline to pass this notice to the listener.
	 */
	public void notifyFocusLostToComponentInSameWindow() {
		if (m_listener != null) {
			m_listener.reactOnFocusLostToComponentInSameWindow();
		}
	}

	/**
	 * Hook for subclasses; empty at this level.
	 */
	public void notifyPopupOpenedForThisComponent() {
	}

	//-------------------------------------------------------------------------------------------------
	// maximize function
	//------------------

	private void executeMaximize() {
		// The glassed pane is looked up directly, without the cache.
		CCGlassedPane gp = CCFxUtil.findGlassedPane(this);
		gp.maximizeStage();
	}

	//-------------------------------------------------------------------------------------------------
	// registration of event handlers in all children
	//-----------------------------------------------

	protected void registerEventHandlersInAllChildren(Parent parent) {
		// Recurses depth-first over the children present at call time, so each node gets its own
		// handler instances. Nodes added later receive no handlers.
		for (Node child : parent.getChildrenUnmodifiable()) {
			registerTransferEventHandlers(child);
			if (child instanceof Parent) {
				registerEventHandlersInAllChildren((Parent) child);
			}
		}
	}

	//-------------------------------------------------------------------------------------------------
	// mouse / keyboard listener implementations
	//------------------------------------------

	static ScrollEvent s_lastScrollEvent;

	/**
	 * Without an active scroll gesture, wheel events less than 50 ms apart are dropped, so two
	 * wheel ticks arriving 30 ms apart produce one event. A negative vertical delta means down,
	 * reported as a scroll id during a gesture and as a wheel id otherwise.
	 */
	public class TransferScrollEventListener implements EventHandler<ScrollEvent> {

		boolean i_scrollStarted = false;
		long i_lastWheelStamp = 0;

		@Override
		public void handle(ScrollEvent event) {
			// The static last scroll event catches the same object reaching handlers on several
			// nodes before the general duplicate check runs.
			if (event == s_lastScrollEvent) {
				return;
			}
			if (checkIfEventAlreadyProcessed(event)) {
				return;
			}
			s_lastScrollEvent = event;
			if (event.getEventType() == ScrollEvent.SCROLL_STARTED) {
				i_scrollStarted = true;
				return;
			} else if (event.getEventType() == ScrollEvent.SCROLL_FINISHED) {
				i_scrollStarted = false;
				return;
			} else if (event.getEventType() == ScrollEvent.SCROLL) {
				// block two mousewheel events that are coming together
				if (!i_scrollStarted) {
					long now = System.currentTimeMillis();
					if (now - i_lastWheelStamp < 50) {
						return;
					}
					i_lastWheelStamp = now;
				}
				if (event.getDeltaY() < 0) {
					if (i_scrollStarted) {
						transferEvent(event, EVENT_scrollDown);
					} else {
						transferEvent(event, EVENT_wheelDown);
					}
				} else {
					if (i_scrollStarted) {
						transferEvent(event, EVENT_scrollUp);
					} else {
						transferEvent(event, EVENT_wheelUp);
					}
				}
			}
		}
	}

	/**
	 * Checked by registerTransferEventHandlers to refuse a second registration on a CC control.
	 */
	protected boolean m_transferEventsApplied = false;

	/**
	 * Each instance keeps its own press and click state. A release or click is therefore
	 * interpreted relative to presses seen by the same node's handler.
	 */
	public class TransferMouseEventListener implements EventHandler<MouseEvent> {

		boolean i_mousePressedAndNotReleasedYet = false;
		boolean i_mousePressedAndNotClickedYet = false;
		int i_lastMoveX = Integer.MIN_VALUE;
		int i_lastMoveY = Integer.MIN_VALUE;

		private boolean checkIfMouseWasMoved(MouseEvent event) {
			int eventX = (int) event.getScreenX();
			int eventY = (int) event.getScreenY();
			if (eventX == i_lastMoveX && eventY == i_lastMoveY) {
				return false;
			}
			i_lastMoveX = eventX;
			i_lastMoveY = eventY;
			return true;
		}

		@Override
		public void handle(MouseEvent event) {

			// The global handler sees every mouse event, including those later dropped as
			// duplicates.
			GlobalEventHandler.processMouseEvent(event);

			if (checkIfEventAlreadyProcessed(event)) {
				return;
			}

			if (event.getEventType() == MouseEvent.MOUSE_PRESSED) {
				i_mousePressedAndNotReleasedYet = true;
				i_mousePressedAndNotClickedYet = true;
				// Single presses are recorded in static fields shared by all controls, together
				// with their time.
				if (event.getClickCount() == 1) {
					s_lastPressedMousePressedEvent = event;
					s_lastPressedMousePressedEventStamp = System.currentTimeMillis();
				}
				// A primary single press sends EVENT_mousePressed, and a secondary press of any
				// click count sends EVENT_mouseRightPressed. A primary press with click count 2
				// sends the double click at once, without waiting for the release.
				if (event.getButton() == MouseButton.PRIMARY) {
					if (event.getClickCount() == 1) {
						transferEvent(event, EVENT_mousePressed);
					}
				} else if (event.getButton() == MouseButton.SECONDARY) {
					transferEvent(event, EVENT_mouseRightPressed);
				}
				if (event.getButton() == MouseButton.PRIMARY) {
					if (event.getClickCount() == 2) {
						CLog.L.log(CLog.LL_INF, "SIMPLE PROCESSING OF DOUBLECLICK");
						transferEvent(event, EVENT_mouseDoubleClicked); // double click is reported immediately when pressed
					}
				}
			} else if (event.getEventType() == MouseEvent.MOUSE_RELEASED) {

				CLog.L.log(CLog.LL_INF, "----------> Mouse event processing: " + event.getEventType() + "/" + event.getClickCount() + "/" + event.getTarget());

				// After a press seen by this handler, a primary single release sends both release
				// ids, and a secondary release sends the right release. Without such a press only
				// EVENT_mouseReleasedAlways is sent. A release with click count 2 sends nothing.
				if (i_mousePressedAndNotReleasedYet) {
					if (event.getButton() == MouseButton.PRIMARY) {
						if (event.getClickCount() == 1) {
							transferEvent(event, EVENT_mouseReleased);
							transferEvent(event, EVENT_mouseReleasedAlways);
						}
					} else if (event.getButton() == MouseButton.SECONDARY) {
						transferEvent(event, EVENT_mouseRightReleased);
					}
				} else {
					if (event.getButton() == MouseButton.PRIMARY) {
						if (event.getClickCount() == 1) {
							transferEvent(event, EVENT_mouseReleasedAlways);
						}
					}
				}

				i_mousePressedAndNotReleasedYet = false;

			} else if (event.getEventType() == MouseEvent.MOUSE_CLICKED) {

				CLog.L.log(CLog.LL_INF, "----------> Mouse event processing: " + event.getEventType() + "/" + event.getClickCount() + "/" + event.getTarget());
				CLog.L.log(CLog.LL_INF, "----------> i_mousePressedAndNotClickedYet: " + i_mousePressedAndNotClickedYet);

				// The flag is cleared after the first click, so only the first click following a
				// press is forwarded.
				if (i_mousePressedAndNotClickedYet) { // do not react on second click
					// of an eventually following
					// double click
					if (event.getButton() == MouseButton.PRIMARY) {
						transferEvent(event, EVENT_mouseClicked);
					} else if (event.getButton() == MouseButton.SECONDARY) {
						transferEvent(event, EVENT_mouseRightClicked);
					}
				}
				i_mousePressedAndNotClickedYet = false;

			} else if (event.getEventType() == MouseEvent.MOUSE_ENTERED) {
				// Enter and exit are forwarded only from handlers sitting on CC controls, not from
				// inner nodes registered through registerEventHandlersInAllChildren.
				if (event.getSource() instanceof CC_Control) {
					transferEvent(event, EVENT_mouseEntered);
				}
			} else if (event.getEventType() == MouseEvent.MOUSE_EXITED) {
				if (event.getSource() instanceof CC_Control) {
					transferEvent(event, EVENT_mouseExited);
				}

			} else if (event.getEventType() == MouseEvent.MOUSE_MOVED) {

				transferEvent(event, EVENT_mouseMoved);

			} else if (event.getEventType() == MouseEvent.MOUSE_DRAGGED) {
				if (event.getButton() == MouseButton.PRIMARY) {
					// Drags and drag detection on scroll bars stay with the scroll bar and never
					// start window moving or content dragging.
					if (event.getSource() != null && event.getSource() instanceof ScrollBar) {
						// handled by the scrollbar
						return;
					}
					transferEvent(event, EVENT_mouseDragged);
				}
			} else if (event.getEventType() == MouseEvent.DRAG_DETECTED) {
				if (event.getButton() == MouseButton.PRIMARY) {
					if (event.getSource() != null && event.getSource() instanceof ScrollBar) {
						// handled by the scrollbar
						return;
					}
					transferEvent(event, EVENT_dragDetected);
				}
			}
		}
	}

	// mouse capturing
	// ---------------

	protected TransferMouseEventListener m_transferMouseEventListener = new TransferMouseEventListener();

	/**
	 * Static copy of the last primary or secondary single press and its time, shared by all
	 * controls.
	 */
	static MouseEvent s_lastPressedMousePressedEvent = null;
	static long s_lastPressedMousePressedEventStamp;

	/* listener that is transferring key events */
	public class TransferKeyEventListener implements EventHandler<KeyEvent> {
		@Override
		public void handle(KeyEvent event) {

			GlobalEventHandler.processKeyEvent(event);
			// Handlers on nodes that a key event merely bubbles through ignore it; ancestors learn
			// about it through processCCEvent instead.
			if (event.getTarget() != event.getSource()) {
				// only events targeted at the source node are processed
				return;
			}

			if (checkIfEventAlreadyProcessed(event)) {
				return;
			}

			if (event.getEventType() == KeyEvent.KEY_PRESSED) {
				transferEvent(event, EVENT_keyPressed);
			} else if (event.getEventType() == KeyEvent.KEY_RELEASED) {
				transferEvent(event, EVENT_keyReleased);
			}

		}

	}

	// capturing of drop actions
	// -------------------------

	public class TransferDragEventListener implements EventHandler<DragEvent> {
		@Override
		public void handle(DragEvent event) {
			// All five drag event types are consumed after forwarding, so JavaFX stops bubbling
			// them to parent nodes and the CC chain alone reaches the ancestors.
			if (event.getEventType() == DragEvent.DRAG_ENTERED) {
				transferEvent(event, EVENT_dragEntered);
				event.consume();
			} else if (event.getEventType() == DragEvent.DRAG_EXITED) {
				transferEvent(event, EVENT_dragExited);
				event.consume();
			} else if (event.getEventType() == DragEvent.DRAG_OVER) {
				transferEvent(event, EVENT_dragOver);
				event.consume();
			} else if (event.getEventType() == DragEvent.DRAG_DROPPED) {
				transferEvent(event, EVENT_dropped);
				event.consume();
			} else if (event.getEventType() == DragEvent.DRAG_DONE) {
				transferEvent(event, EVENT_dragDone);
				event.consume();
			}
		}
	}

	// focus capturing
	// ---------------

	public class TransferFocusListener implements ChangeListener<Boolean> {
		@Override
		public void changed(ObservableValue<? extends Boolean> paramObservableValue, Boolean from, Boolean to) {
			// Maps a focused property change to the two focus events; neither carries an original
			// JavaFX event.
			if (to) {
				transferEvent(null, EVENT_focusGained);
			} else {
				transferEvent(null, EVENT_focusLost);
			}
		}
	}

	//-------------------------------------------------------------------------------------------------
	// blocking of context menu events
	//--------------------------------

	public class BlockContextMenuFilter implements EventHandler<ContextMenuEvent> {
		@Override
		public void handle(ContextMenuEvent event) {
			// Consuming in the filter phase keeps context menu events from reaching any node
			// below.
			event.consume();
		}
	}

	//-------------------------------------------------------------------------------------------------
	// mouse and window positions when mouse was pressed
	//--------------------------------------------------

	double m_xWhenMousePressed = -1;
	/**
	 * -1 marks no recorded press; the click distance check in transferEvent is skipped while these
	 * are negative. The window fields hold the window position at the start of a move.
	 */
	double m_yWhenMousePressed = -1;
	double m_xWindowWhenMousePressed = -1;
	double m_yWindowWhenMousePressed = -1;
}
