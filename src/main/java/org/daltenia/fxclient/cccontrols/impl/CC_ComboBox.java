/*
 * Wraps a JavaFX ComboBox as a CC control whose items are ComboBoxValue entries carrying an id,
 * display text, optional comment and optional image, and exchanges the selection with callers as
 * id strings through setSelectionAsString and getSelectionAsString. A single MyCellFactory renders
 * both the popup cells and the button cell, and captures the popup ListView so it can be scaled
 * when the popup opens. Value, popup-open and popup-close changes are raised as CC events.
 * reactOnEvent compares the current selection with m_valueWhenFocused to tell the IListener
 * whether the value is changing, changed or stayed the same. During programmatic selection
 * m_justBlocked mutes the value listener. The class also offers letter-key type-ahead for
 * non-editable boxes and an optional touch keyboard popup.
 */
package org.daltenia.fxclient.cccontrols.impl;

import java.util.Stack;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_ControlHoldingInnerControl;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.cccontrols.ICCConstants;
import org.daltenia.fxclient.controls.CCFocusSetter;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.CCImageViewWrapper;
import org.daltenia.fxclient.controls.CCPopup;
import org.daltenia.fxclient.controls.CCScalePane;
import org.daltenia.fxclient.controls.IImageLoader;
import org.daltenia.fxclient.elements.PageElement;
import org.daltenia.fxclient.page.GlobalEventHandler;
import org.daltenia.fxclient.page.Page;

public class CC_ComboBox extends CC_ControlHoldingInnerControl<ComboBox>
{
    //=========================================================================================================================
    // INNER CLASS TO DEFINE CELL FACTORY
    //=========================================================================================================================
    public class MyCellFactory implements Callback<ListView<ComboBoxValue>, ListCell<ComboBoxValue>>
    {

        /**
         * Cached minimum cell height. The field belongs to the factory rather than to a cell, and
         * one factory instance serves every cell, so the first computed height plus 2 is reused by
         * all cells. Once it is non-zero it is never recomputed.
         */
        double i_minHeight = 0;

        @Override
        public ListCell<ComboBoxValue> call(ListView<ComboBoxValue> listView)
        {
            if(listView != null)
                m_listView = listView;
            ListCell<ComboBoxValue> result = new ListCell<ComboBoxValue>()
            {
                @Override
                protected void updateItem(ComboBoxValue item, boolean empty)
                {
                    // super.updateItem must run first so the cell's item and empty state are
                    // current before text and graphic are set.
                    super.updateItem(item, empty);

                    // adapt alignment in popup to the control's alignment
                    if (getCCAlign() != null)
                    {
                        // Any alignment other than CENTER or RIGHT, for example LEFT, falls back
                        // to left alignment, vertically centered.
                        Pos p = Pos.CENTER_LEFT;
                        if (getCCAlign() == ICCConstants.ALIGN.CENTER)
                        {
                            p = Pos.CENTER;
                        }
                        else if (getCCAlign() == ICCConstants.ALIGN.RIGHT)
                        {
                            p = Pos.CENTER_RIGHT;
                        }
                        setAlignment(p);
                    }
                    // An empty cell has its text and graphic cleared; only non-null items
                    // set them.
                    if (empty || item == null)
                    {
                        setText(null);
                        setGraphic(null);
                    }
                    else
                    {
                        // Without comments the cell shows toString, which is the raw text. With
                        // comments it shows getText, which applies the owner's value text mode, so
                        // the two modes can display differently formatted text for the same item.
                        if (!m_withValueComment)
                        {
                            setText(item.toString());
                        }
                        else
                        {
                            // For text "Berlin" and comment "capital" the cell shows two lines,
                            // "Berlin" over "capital". A null comment gives just the text.
                            String valueComment = item.getValuecomment();
                            if (valueComment != null)
                                setText(item.getText() + "\n" + valueComment);
                            else
                            	setText(item.getText());
                            if (item.getImage() != null)
                            {
                                // The image string is resolved by the control's image loader, and
                                // the icon is drawn in a 32 by 32 box that keeps its aspect ratio.
                                Image img = CC_ComboBox.this.getImageLoader().loadImageIcon(item.getImage());
                                CCImageViewWrapper imageView = new CCImageViewWrapper();
                                imageView.setImage(img);
                                imageView.setKeepRatio(true);
                                imageView.setExplicitHeight(32);
                                imageView.setExplicitWidth(32);
                                setGraphic(imageView);
                            }
                            else
                            {
                                // Cells are reused for different items, so the graphic is cleared
                                // here; otherwise an earlier item's icon would stay visible.
                                setGraphic(null);
                            }
                        }
                    }
                }

                // Returns the shared cached height. Only the very first call's computed value plus
                // 2 is ever stored; later calls ignore their own width.
                protected double computeMinHeight(double width)
                {
                    double result = super.computeMinHeight(width);
                    if (i_minHeight == 0 )
                    {
                        i_minHeight = result + 2;
                    }
                    return i_minHeight;
                }

            };
            // The popup width is applied only when a cell is created, and the button cell gets it
            // too. A value of 0 or less leaves the default sizing.
            if (m_comboPopupWidth > 0)
            {
                result.setMinWidth(m_comboPopupWidth);
                result.setPrefWidth(m_comboPopupWidth);
            }
            return result;
        }
    }

    /**
     * A selectable entry. The id is what the selection methods exchange with callers, and the text
     * is what is displayed. The owner lets getText format the display through the combo box.
     */
    public static class ComboBoxValue
    {
        String i_id;
        String i_text;
        String i_valuecomment;
        String i_image;
        
        /**
         * Set by addItem and by the extra-value path of setSelectionAsString. While it stays null,
         * getText returns the raw text.
         */
        CC_ComboBox i_owner;

        public ComboBoxValue(String id, String text, String valuecomment, String image)
        {
            i_id = id;
            i_text = text;
            i_valuecomment = valuecomment;
            i_image = image;
        }

        public ComboBoxValue()
        {

        }

        public void setOwner(CC_ComboBox owner)
        {
        	i_owner = owner;
        }
        
        public String getId()
        {
            return i_id;
        }

        public void setId(String id)
        {
            i_id = id;
        }

        /**
         * With an owner, the text goes through calculateValueText, so it can combine id and text
         * according to m_valueTextMode. toString, by contrast, always returns the raw text.
         */
        public String getText()
        {
            if (i_owner == null)
            	return i_text;
            return i_owner.calculateValueText(i_id, i_text);
        }

        public void setText(String text)
        {
            i_text = text;
        }

        public String getValuecomment()
        {
            return i_valuecomment;
        }

        public void setValuecomment(String valuecomment)
        {
            i_valuecomment = valuecomment;
        }

        public String getImage()
        {
            return i_image;
        }

        public void setImage(String image)
        {
            i_image = image;
        }

        /**
         * The raw text is used by cells with comments switched off, by the type-ahead search and
         * by the second comparison in getSelectionAsString.
         */
        public String toString()
        {
            return i_text;
        }
    }

    //=========================================================================================================================
    // INTERFACE FOR LISTENERS
    //=========================================================================================================================
    public interface IListener
    {
        /**
         * Called on a value update while the popup is showing, and only when the control is
         * enabled.
         */
        public void reactOnValueChanging();

        /**
         * Called when focus is lost or the popup closes with a selection different from
         * m_valueWhenFocused. It is also called immediately on a value update of a non-editable
         * box whose popup is closed.
         */
        public void reactOnValueChanged();

        /**
         * Called when focus is lost or the popup closes and the selection equals
         * m_valueWhenFocused.
         */
        public void reactOnValueUnchanged();
    }

    //=========================================================================================================================
    // PRIVATE STRUCTURES
    //=========================================================================================================================
    MyCellFactory m_cellFactory = new MyCellFactory();

    /**
     * True only while setSelectionAsString runs. It makes the value listener return early, so
     * programmatic changes neither remove the extra value nor raise a value update event.
     */
    boolean m_justBlocked = false;

    IListener m_listener;

    /**
     * Baseline selection id. It is recorded on focus gain, popup close, focus loss, a programmatic
     * set, and a final value update. A later selection is reported as changed or unchanged against
     * it.
     */
    private String m_valueWhenFocused = "inittini";

    /**
     * Defaults to true, so cells show the formatted text plus comment and image unless this is
     * switched off.
     */
    private boolean m_withValueComment = true;

    boolean m_touchsupport = false;

    /**
     * Layout name passed to the touch field. The same default is used in createTouchField when
     * this is null.
     */
    protected String m_touchlayout = "qwert";
    
    /**
     * Width forced on each cell created after it is set; 0 means no forced width.
     */
    private double m_comboPopupWidth = 0;
    
    /**
     * Popup list view captured by the cell factory. It stays null until the popup has created its
     * first cell.
     */
    ListView m_listView;
    
    /**
     * Template for display text. null means plain text; otherwise the markers VALUE and TEXT are
     * substituted in calculateValueText.
     */
    String m_valueTextMode = null;

    //=========================================================================================================================
    // CONSTRUCTION AND LIFECYCLE HANDLING
    //=========================================================================================================================

    //-------------------------------------------------------------------------------------------------------------------------
    // Constructors
    //-------------------------------------------------------------------------------------------------------------------------
    public CC_ComboBox(IImageLoader imageLoader)
    {
        super(new ComboBox(), imageLoader);
        // Runs after the superclass holds the new ComboBox, because every step in construct goes
        // through getNode().
        construct();
    }

    //-------------------------------------------------------------------------------------------------------------------------
    // During construction: prepare and adapt new combo box component
    //-------------------------------------------------------------------------------------------------------------------------
    private void construct()
    {
        m_usePrefWidthForMinWidthCalculation = false;
        // One factory instance is used for the popup and, below, for the button cell, so both
        // share alignment, width and minimum height rules.
        getNode().setCellFactory(m_cellFactory);
        
        // register for drag and drop events
        try
        {
        	// Drag-and-drop support is attached to the editor; any failure is swallowed so
        	// construction still completes.
        	registerTransferEventHandlers(getNode().getEditor());
        }
        catch (Throwable t)
        {
        	// Do nothing
        }

        getNode().valueProperty().addListener(new ChangeListener()
        {

            @Override
            public void changed(ObservableValue observable, Object oldValue, Object newValue)
            {
                // Programmatic changes from setSelectionAsString stop here.
                if (m_justBlocked)
                    return;

                CLog.L.log(CLog.LL_INF, "Combobox value update");
                CLog.L.log(CLog.LL_INF, "    From: " + oldValue);
                CLog.L.log(CLog.LL_INF, "    To  : " + newValue);
                // if extra added -> remove extra value if the user has
                // selected another value
                if (m_extraComboBoxValue != null && newValue != m_extraComboBoxValue)
                {
                    getNode().getItems().remove(m_extraComboBoxValue);
                    m_extraComboBoxValue = null;
                }
                // value changing event
                transferEvent(null, EVENT_valueUpdate);
            }

        });
        
        // react on showing property change
        getNode().showingProperty().addListener(new ChangeListener()
        {

			@Override
            public void changed(ObservableValue observable, Object oldValue, Object newValue)
            {
    			// The listener fires on both transitions, so the current showing state decides
    			// which event is raised.
    			if (!getNode().isShowing())
    			{
    				// popup hidden
    				transferEvent(null, EVENT_comboClosed);
    			}
    			else
    			{
    				// popup shown
    				transferEvent(null, EVENT_comboOpened);
    				
    				// correct cell alignment in popup ListView by 
    				// applying translate/scale changes once the pop up
    				// is actually shown
    				CCFxUtil.invokeLater(new Runnable()
    				{
						
						@Override
						public void run()
						{
			                // Runs after the popup is laid out, so the list view has its real
			                // width and height. Nothing is done at scale 1 or before a list view
			                // has been captured.
			                if (CCScalePane.getScale() != 1 && m_listView != null)
			                {
			                    m_listView.setScaleX(CCScalePane.getScale());
			                    m_listView.setScaleY(CCScalePane.getScale());
			                    // Scaling works around the node's center, so shifting by (scale -
			                    // 1) / 2 of the size keeps the top-left corner in place. For
			                    // example, width 200 at scale 1.5 gives delta 0.25 and translateX
			                    // 50, which is exactly the 50 pixels the scaled list grows to the
			                    // left.
			                    double delta = (CCScalePane.getScale() - 1) / 2;
			                    m_listView.setTranslateX(m_listView.getWidth() * delta);
			                    m_listView.setTranslateY(m_listView.getHeight() * delta);
			                }
						}
					});
    			}
            }

        });
    
        // and define cell factory also for button
        getNode().setButtonCell( m_cellFactory.call(null));

        suppressRightMouserButtonCombobox();
    }
    
    //-------------------------------------------------------------------------------------------------------------------------
    // Right mouse button should close the pop up
    //-------------------------------------------------------------------------------------------------------------------------
    private void suppressRightMouserButtonCombobox()
    {
    	try
    	{
			// Listens to every mouse event type. Any event carrying the secondary button closes an
			// open popup; other buttons and a closed popup are left alone.
			getNode().addEventHandler(MouseEvent.ANY, new EventHandler<MouseEvent>()
			{
				
				@Override
				public void handle(MouseEvent event)
				{
					if (   event.getButton() == MouseButton.SECONDARY
					    && getNode().isShowing())
					{
						getNode().hide();
					}
					
				}
				
			});

    	}
    	catch (Throwable t)
    	{
    		//ignore
    	}
    }

    protected boolean checkIfControlSupportsRollover()
    {
        return true;
    }
    
    protected boolean checkIfControlSupportsMouseOrKeyAction()
    {
        return true;
    }

    @Override
    public ICCConstants.USERHINTDIRECTION getUserHintDirection()
    {
        return ICCConstants.USERHINTDIRECTION.TOP;
    }

    public double getComboPopupWidth()
    {
        return m_comboPopupWidth;
    }

    public void setComboPopupWidth(double comboPopupWidth)
    {
        // Only cells created afterwards pick up the new width, since it is applied inside the
        // factory's call method.
        m_comboPopupWidth = comboPopupWidth;
    }

    public boolean getTouchsupport()
    {
        return m_touchsupport;
    }

    public void setTouchsupport(boolean touchsupport)
    {
        m_touchsupport = touchsupport;
    }

    public String getTouchlayout()
    {
        return m_touchlayout;
    }

    public void setTouchlayout(String touchlayout)
    {
        m_touchlayout = touchlayout;
    }

    public boolean getWithValueComment()
    {
        return m_withValueComment;
    }

    public void setWithValueComment(boolean withValueComment)
    {
        // Read on every cell update, so existing cells switch on their next refresh.
        m_withValueComment = withValueComment;
    }

    public IListener getListener()
    {
        return m_listener;
    }

    public void setListener(IListener listener)
    {
        m_listener = listener;
    }

    public void setMaximumRowCount(int value)
    {
        // The maximum row count maps directly to the ComboBox's visible row count in the popup.
        getNode().setVisibleRowCount(value);
    }

    public int getMaximumRowCount()
    {
        return getNode().getVisibleRowCount();
    }

    //=========================================================================================================================
    // HANDLING OF COMBOBOX SPECIFIC PROPERTIES
    //=========================================================================================================================

    //-------------------------------------------------------------------------------------------------------------------------
    // "editable"
    //-------------------------------------------------------------------------------------------------------------------------
    public void setEditable(boolean value)
    {
        getNode().setEditable(value);
    }

    public boolean getEditable()
    {
        return getNode().isEditable();
    }
    
    public String getValueTextMode()
	{
		return m_valueTextMode;
	}

	public void setValueTextMode(String valueTextMode)
	{
		m_valueTextMode = valueTextMode;
	}

    //-------------------------------------------------------------------------------------------------------------------------
    // Content
    //-------------------------------------------------------------------------------------------------------------------------
    public String getControlContent()
    {
        // Content is the id-based selection, not the displayed text.
        return getSelectionAsString();
    }

    public String getTextContent()
    {
        // Returns the editor text whether or not the box is editable.
        return getNode().getEditor().getText();
    }
    
    public boolean getCCFocused()
    {
        return CCFocusSetter.checkIfNodeOrSubNodeIsFocused(getNode());
    }
    
    /**
     * A non-editable box returns the selected item's id or null. An editable box checks whether
     * the editor text still matches the selected value. For an item with id "DE" and text
     * "Germany", editor text "Germany" returns "DE", while "Germ" returns "Germ" as free text.
     */
    public String getSelectionAsString()
    {
        if (!getEditable())
        {
            if (getNode().getValue() == null)
                return null;
            return ((ComboBoxValue) getNode().getValue()).getId();
        }
        String s = getNode().getEditor().getText();
        Object o = getNode().getValue();
        CLog.L.log(CLog.LL_INF, "getSelectionAsString - s = " + s);
        CLog.L.log(CLog.LL_INF, "getSelectionAsString - o = " + o);
        // With no value the editor text is returned as it is, which may be null or empty.
        if( o == null )
        {
            CLog.L.log(CLog.LL_INF, "getSelectionAsString - result = " + o );
        	return s;
        }
        String os;
        os = null;
        if (o != null)
        {
            if (o instanceof ComboBoxValue)
                os = ((ComboBoxValue) o).getText();
            else
                os = o.toString();
        }
        // The editor counts as matching if it equals either the formatted getText or the raw
        // toString text. Any other text is treated as free input.
        if (!ValueManager.checkIfStringsAreEqual(s, os) && !(o instanceof ComboBoxValue && ValueManager.checkIfStringsAreEqual(s, o.toString())))
        {
            // free text entered: return the text
            CLog.L.log(CLog.LL_INF, "getSelectionAsString - result = " + s);
            return s;
        }
        if (o instanceof ComboBoxValue)
        {
            CLog.L.log(CLog.LL_INF, "getSelectionAsString - result (id) = " + ((ComboBoxValue) o).getId());
            return ((ComboBoxValue) o).getId();
        }
        CLog.L.log(CLog.LL_INF, "getSelectionAsString - result = " + s);
        // Reached when the value is a plain string (set at 561) and the editor text equals it.
        return s;
    }

    /**
     * Temporary item for an id not found among the items of a non-editable box. The code keeps at
     * most one, replacing or removing the previous one.
     */
    ComboBoxValue m_extraComboBoxValue = null;

    private CCPopup m_touchPopup;

    private CC_TouchFieldGeneric m_touchField;
	private String m_touchLayoutURL;

    public void setSelectionAsString(String value)
    {
        // Blocks the value listener for the whole update. The flag is reset before the baseline is
        // recomputed below.
        m_justBlocked = true;
        boolean foundItem = false;
        // The first item with a matching id wins, so duplicate ids select the earliest. Every item
        // is cast to ComboBoxValue.
        for (Object itemObject : getNode().getItems())
        {
            ComboBoxValue item = (ComboBoxValue) itemObject;
            if (ValueManager.checkIfStringsAreEqual(value, item.getId()))
            {
                getNode().setValue(item);
                foundItem = true;
                break;
            }
        }
        if (!foundItem)
        {
            if (getEditable())
            {
                // An editable box accepts an unknown id as a plain string value, which
                // getSelectionAsString later returns via the editor text.
                getNode().setValue(value);
                if (value == null)
                {
                	// handling unknown field / trying to set a null value
                	// to the JavaFX component internally (otherwise it is not updated!)
                	try
                	{
                		getNode().valueProperty().set(null);
                		getNode().getEditor().setText(null);
                		getNode().getButtonCell().setText("");
                		getNode().getButtonCell().setItem(null);
                	}
                	catch (Throwable e)
                	{
                		
                	}
                }
            }

            else if (value != null)
            {
                // Setting the same unknown id twice reuses the existing extra item. A different
                // unknown id replaces it, so only one extra entry exists at a time.
                if (m_extraComboBoxValue == null || !ValueManager.checkIfStringsAreEqual(value, m_extraComboBoxValue.getId()))
                {
                    if (m_extraComboBoxValue != null)
                    {
                        getNode().getItems().remove(m_extraComboBoxValue);
                        m_extraComboBoxValue = null;
                    }
                    m_extraComboBoxValue = new ComboBoxValue(value, value, null, null);
                    getNode().getItems().add(m_extraComboBoxValue);
                    // The owner is set so the extra item's display text follows the value text
                    // mode.
                    m_extraComboBoxValue.setOwner(this);
                    
                    getNode().setValue(m_extraComboBoxValue);
                }
            }
            else
            {
                // A null selection on a non-editable box also drops any extra item before clearing
                // the value.
                if (m_extraComboBoxValue != null)
                {
                    getNode().getItems().remove(m_extraComboBoxValue);
                    m_extraComboBoxValue = null;
                }
                getNode().setValue(null);
            	// handling unknown field / trying to set a null value
            	// to the JavaFX component internally (otherwise it is not updated!)
            	try
            	{
            		getNode().valueProperty().set(null);
            		getNode().getEditor().setText(null);
            		getNode().getButtonCell().setText("");
            		getNode().getButtonCell().setItem(null);
            	}
            	catch (Throwable e)
            	{
            		
            	}
            }
        }
        m_justBlocked = false;
        // Resets the baseline so a programmatic change is not reported as a user change at the
        // next focus loss or popup close.
        m_valueWhenFocused = getSelectionAsString();
        // Repaints the background only if one already exists; none is created here.
        if (getBgpaintWithoutCreation() != null)
            getBgpaintWithoutCreation().repaint();
    }

    public void setEditorText(String s)
    {
        getNode().getEditor().setText(s);
    }

    //-------------------------------------------------------------------------------------------------------------------------
    // Handling items
    //-------------------------------------------------------------------------------------------------------------------------
    public void clearAllItems()
    {
        getNode().getItems().clear();
    }

    public void addItem(ComboBoxValue item)
    {
        getNode().getItems().add(item);
        // The owner link makes getText apply the value text mode for this item.
        item.setOwner(this);
    }

    //=========================================================================================================================
    // SIZE CALCULATION
    //=========================================================================================================================

    //-------------------------------------------------------------------------------------------------------------------------
    // Minimum size
    //-------------------------------------------------------------------------------------------------------------------------
    @Override
    protected CCDimension calculateMinimumSize()
    {
        CCDimension result = super.calculateMinimumSize();

        return result;
    }

    //=========================================================================================================================
    // REACTING ON CHANGES
    // - focus listener
    // - onchange bubbling and key listener
    //=========================================================================================================================

    //-------------------------------------------------------------------------------------------------------------------------
    // Reaction on events
    //-------------------------------------------------------------------------------------------------------------------------

    @Override
    protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack)
    {
        // The superclass handles the event first. Everything below is skipped while global event
        // handling is blocked.
        super.reactOnEvent(ccEvent, controlStack);
        
        if ( GlobalEventHandler.isBlocked() )
            return;
        
        switch (ccEvent.getId())
        {
        // focus gained
        case EVENT_focusGained:
            if (!getCCEnabled())
                return;
            CLog.L.log(CLog.LL_INF, "COMBOBOX: gained focus ==> " + m_valueWhenFocused );
            // Captures the selection at focus gain as the baseline for the next comparison.
            m_valueWhenFocused = getSelectionAsString();
            break;
        // focus lost / popup hidden
        case EVENT_focusLost:
        case EVENT_comboClosed:
            if (!getCCEnabled())
                return;
            // Focus loss and popup close share one rule, and the baseline moves to the current
            // value each time. For example, with focus at "A", picking "B" and closing the popup
            // reports changed; the focus loss that follows finds "B" equal to the baseline and
            // reports unchanged.
            String valueNow = getSelectionAsString();
            CLog.L.log(CLog.LL_INF, "COMBOBOX: lost focus ==> " + m_valueWhenFocused + "/" + valueNow );
            if (!ValueManager.checkIfStringsAreEqual(valueNow, m_valueWhenFocused))
            {
                if (m_listener != null)
                    m_listener.reactOnValueChanged();
            }
            else
            {
                if (m_listener != null)
                    m_listener.reactOnValueUnchanged();
            }
            m_valueWhenFocused = valueNow;
            break;
        // key event
        case EVENT_keyPressed:
            // Key events drive the type-ahead search.
            processKeyEvent(ccEvent);
            break;
        // value changing
        case EVENT_valueUpdate:
            if (!getCCEnabled())
                return;
            if (m_listener != null)
            {
                // While the popup is open, selection changes are only provisional and are reported
                // as changing.
                if (getNode().isShowing())
                {
                    m_listener.reactOnValueChanging();
                }
                else if (!getEditable())
                {
                    // not editable and popup not showing: the value change
                    // is final, so directly issue an onchange event
                    m_listener.reactOnValueChanged();
                    // The baseline is updated so the focus loss that follows does not report the
                    // same change a second time.
                    m_valueWhenFocused = getSelectionAsString();
                }
            }
            break;
        }

    }

    @Override
    protected boolean checkIfToAddDisabledBackground()
    {
        return true;
    }

    protected void openTouchPopupIfTouchActive()
    {
        // Does nothing unless touch support is on and the control is enabled.
        if (!m_touchsupport)
            return;
        if (!getCCEnabled())
            return;
        // The touch field and its listener are created once and reused on later openings.
        if (m_touchField == null)
        {
            // create touch field

            m_touchField = createTouchField();
            m_touchField.setListener(new CC_TouchFieldGeneric.IListener()
            {

                @Override
                public void reactOnOKPressed()
                {
                    // OK writes the typed text as the combo value and closes the popup.
                    getNode().setValue(m_touchField.getValue());
                    m_touchPopup.close();
                }

                public void reactOnKeyPressed()
                {
                    // Each key press updates the combo value live with the touch field text.
                    getNode().setValue(m_touchField.getValue());
                }

            });
        }
        
        // Prefills the touch field with the current editor text.
        m_touchField.setValue(getNode().getEditor().getText());
        // The reference is cast to PageElement; its page supplies the style and root URL for the
        // dialog.
        PageElement pe = (PageElement) getReference();
        Page pg = pe.getPage();
        // A new popup is shown on each call and replaces the stored reference.
        m_touchPopup = CCFxUtil.showModelessDialog(getScene().getWindow(), m_touchField, this, pg.getStyle(), pg.getFullRootUrlNS());
        // Make it possible to close by click also outside
        m_touchPopup.setCloseOnClickOutside(true);
        m_touchPopup.setListener(new CCPopup.IListener()
        {
            @Override
            public void reactOnRequestClose()
            {
                m_touchPopup.close();
            }

			@Override
			public void reactOnClosed()
			{
				
			}

        });

    }

    protected CC_TouchFieldGeneric createTouchField()
    {
        CC_TouchFieldGeneric result = new CC_TouchFieldGeneric(getImageLoader(), "touch screen dialog", true, m_touchLayoutURL, false, false, null);
        // Falls back to the default layout name when m_touchlayout is null.
        String layout = "qwert";
        if (m_touchlayout != null)
            layout = m_touchlayout;
        result.displayLayout(layout);
        return result;
    }

    /**
     * An editable box focuses its editor so typed text goes there directly.
     */
    public void requestFocus()
    {
        if (!getNode().isEditable())
        {
            super.requestFocus();
        }
        else
        {
            getNode().getEditor().requestFocus();
        }
    }

    /**
     * Time of the last type-ahead change in milliseconds. A gap longer than 1000 ms starts a new
     * search string.
     */
    long m_collectedTextLastChange = 0;

    String m_collectedText = null;

    /**
     * Type-ahead applies only to enabled, non-editable boxes; editable boxes type into their
     * editor instead.
     */
    private void processKeyEvent(CC_Event ccEvent)
    {
        if (getEditable())
            return;
        if (!getCCEnabled())
            return;
        KeyEvent ke = ccEvent.getKeyEvent();
        KeyCode kc = ke.getCode();
        String keyString = ke.getText();

        // Letter keys extend the search within one second of the last change. For example, "b"
        // then "e" in quick succession searches for "be", while a pause of more than a second
        // before "c" restarts with "c".
        if (kc.isLetterKey() && keyString != null)
        {
            // accumulate text key input (but reset if distance between two key presses is too long)
            if (System.currentTimeMillis() > m_collectedTextLastChange + 1000)
                m_collectedText = keyString;
            else
            {
                if (m_collectedText == null)
                    m_collectedText = "";
                m_collectedText += keyString;
            }
            processCollectedTextChange();
        }
        else
        {
            // all keys that are no letter keys will cause the text to be cleared ...
            // the complete text field will thereby not be used anymore for searching
            m_collectedText = null;
            // A non-letter key clears the search string but still refreshes the timestamp.
            processCollectedTextChange();
        }
    }

    private void processCollectedTextChange()
    {
        // The timestamp is updated before the null check, so even a cleared search resets the
        // one-second window.
        m_collectedTextLastChange = System.currentTimeMillis();
        CLog.L.log(CLog.LL_INF, "Change in collected text: " + m_collectedText);
        if (m_collectedText == null)
            return;
        // Both the search string and the item texts are lower-cased, so matching ignores case.
        m_collectedText = m_collectedText.toLowerCase();
        for (Object item : getNode().getItems())
        {
            try
            {
                // Matches against the raw toString text, not the formatted display text; the first
                // item with a matching prefix is selected.
                String itemText = item.toString().toLowerCase();
                if (itemText.startsWith(m_collectedText))
                {
                    getNode().setValue(item);
                    break;
                }
            }
            catch (Throwable t)
            {
            	// A failing item is logged and skipped so the search goes on.
            	CLog.L.log(CLog.LL_INF, "", t);
            }
        }
        // The popup is shown even when no item matched.
        getNode().show();
    }
    
    /**
     * Without a template, text is preferred and the id is the fallback. With a template, VALUE and
     * TEXT are replaced, null parts becoming empty. For example, "VALUE - TEXT" with id "DE" and
     * text "Germany" gives "DE - Germany".
     */
    private String calculateValueText( String value, String text )
    {
		if (m_valueTextMode == null)
		{
			if (text != null)
				return text;
			return value;
		}
        else
        {
        	StringBuffer temp = new StringBuffer();
            if (value != null)
            	temp.append( value );
            if (text != null)
            	temp.append( text );
            // When id and text are both null or empty, the result is "" and the template is not
            // applied.
            if (temp.length() == 0)
            	return "";

            String result = m_valueTextMode;
            if (value != null)
            {
            	// VALUE is substituted first, so a "TEXT" marker occurring inside the id is
            	// replaced in the next step as well.
            	result = result.replace("VALUE", value);
            }
            else
            {
            	result = result.replace("VALUE", "");
            }
            if (text != null)
            {
            	result = result.replace("TEXT", text);
            }
            else
            {
            	result = result.replace("TEXT", "");
            }
            return result;
        }
    }
}
