/*
 * A JavaFX Menu that accepts CC-style background, foreground and font settings. Styling goes
 * through a hidden PseudoControl that owns a CC_ControlStyle; the setters pass their values to
 * that style object. Whenever the pseudo control's style property changes, its listener copies the
 * new style string onto this menu with setStyle. destroy clears the menu and releases the pseudo
 * control and the style object, so the setters must not be used afterwards.
 */
package org.daltenia.fxclient.cccontrols.impl;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.Menu;

import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_ControlStyle;
import org.daltenia.fxclient.controls.IImageLoader;

public class CC_Menu extends Menu
{
    /**
     * A CC_Control with zero sizes and no-op layout, child, transfer handler and size notification
     * methods; it only holds the style that CC_ControlStyle manages.
     */
    class PseudoControl extends CC_Control
    {
        public PseudoControl(IImageLoader imageLoader)
        {
            super(imageLoader);
            // The field initializer of i_listener has already run when this constructor body runs,
            // so the listener is non-null here.
            styleProperty().addListener(i_listener);
        }

        @Override
        public void destroy()
        {
            super.destroy();
            // Removed after the base destroy, then dropped so the listener's reference to the menu
            // is released.
            styleProperty().removeListener(i_listener);
            i_listener = null;
        }

        ChangeListener<String> i_listener = new ChangeListener<String>()
        {
            @Override
            public void changed(ObservableValue<? extends String> prop, String from, String to)
            {
                // Copies every style change of the pseudo control onto the menu itself, through
                // the outer reference m_this.
                m_this.setStyle(to);
            }
        };

        @Override
        protected CCDimension calculateMinimumSize()
        {
            return new CCDimension(0, 0);
        }

        @Override
        protected CCDimension calculatePreferredSize()
        {
            return new CCDimension(0, 0);
        }

        @Override
        protected void registerTransferEventHandlers(Node node)
        {
        }

        @Override
        public void notifyChangeOfControlSize()
        {
        }

        @Override
        public void drillDownChangeOfControlSize()
        {
        }

        @Override
        protected void layoutCCChildren(int width, int height)
        {
        }

        @Override
        public void addCCControl(CC_Control child)
        {
        }

        @Override
        public void addCCControl(int position, CC_Control child)
        {
        }

        @Override
        public void removeAllCCControls()
        {
        }

        @Override
        public void removeCCControl(CC_Control child)
        {
        }
    }

    /**
     * Outer reference used by the pseudo control's listener; cleared in destroy only after that
     * listener has been removed.
     */
    CC_Menu m_this = this;

    CC_Control m_pseudoOwner;

    CC_ControlStyle m_styleMgmt;

    String m_ccBackground;

    String m_ccForeground;

    /**
     * Name of font (out of STYLE-CCSTYLE)
     */
    protected String m_ccFont = null;

    public CC_Menu(IImageLoader imageLoader)
    {
        // The pseudo owner has to exist first, because CC_ControlStyle is built around it.
        m_pseudoOwner = new PseudoControl(imageLoader);
        m_styleMgmt = new CC_ControlStyle(m_pseudoOwner);
    }

    public String getCCBackground()
    {
        return m_ccBackground;
    }

    public void setCCBackground(String ccBackground)
    {
        m_ccBackground = ccBackground;
        passCCBackground(m_ccBackground);
    }

    public String getCCForeground()
    {
        return m_ccForeground;
    }

    public void setCCForeground(String ccForeground)
    {
        m_ccForeground = ccForeground;
        passCCForeground(m_ccForeground);
    }

    public void setCCFont(String ccFont)
    {
        m_ccFont = ccFont;
        applyCCFont();
    }

    /**
     * The pseudo owner is destroyed, which removes its style listener, before m_this is cleared,
     * so no later style change reaches a null menu. Afterwards m_styleMgmt is null and the setters
     * can no longer be used.
     */
    public void destroy()
    {
        getItems().clear();
        setGraphic(null);
        if (m_pseudoOwner != null)
        {
            m_pseudoOwner.destroy();
        }
        m_pseudoOwner = null;
        m_styleMgmt = null;
        m_this = null;
    }

    protected void applyCCFont()
    {
        m_styleMgmt.setStyleFontCCSTYLE(m_ccFont);
    }

    protected void passCCForeground(String ccForeground)
    {
        // A null value clears the foreground style; otherwise, for example, "red" becomes
        // "-fx-text-fill:red".
        String foregroundStyle = null;
        if (ccForeground != null)
        {
            // style for pseudo owner menu
            foregroundStyle = "-fx-text-fill:" + ccForeground;
            m_styleMgmt.setStyleForeground(foregroundStyle);
        } else
        {
            m_styleMgmt.setStyleForeground(null);
        }
    }

    protected void passCCBackground(String ccBackground)
    {
        // A null value clears the background style; otherwise, for example, "blue" becomes
        // "-fx-background-color:blue".
        String backgroundStyle = null;
        if (ccBackground != null)
        {
            backgroundStyle = "-fx-background-color:" + ccBackground;
            m_styleMgmt.setStyleBackground(backgroundStyle);
        } else
        {
            m_styleMgmt.setStyleBackground(null);
        }
    }

    
}
