/*
 * A JavaFX MenuItem that accepts CC-style background, foreground and font settings through a
 * hidden PseudoControl owning a CC_ControlStyle. The setters pass values to that style object, and
 * when the pseudo control's style property changes, its listener copies the string onto this item
 * with setStyle. Setting a background also sets zero padding on all four sides. destroy takes the
 * item out of its parent menu and popup, then releases the pseudo control, the style object and
 * the graphic, with each step guarded so that one failure does not stop the rest.
 */
package org.daltenia.fxclient.cccontrols.impl;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.MenuItem;

import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_ControlStyle;
import org.daltenia.fxclient.controls.IImageLoader;

public class CC_MenuItem extends MenuItem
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
            // A failure in the base destroy is swallowed, so the style listener is still removed
            // below.
            try
            {
                super.destroy();
            } catch (Throwable t)
            {
            }
            styleProperty().removeListener(i_listener);
            i_listener = null;
        }

        ChangeListener<String> i_listener = new ChangeListener<String>()
        {
            @Override
            public void changed(ObservableValue<? extends String> prop, String from, String to)
            {

                // Copies every style change of the pseudo control onto this menu item, through the
                // outer reference m_this.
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
    CC_MenuItem m_this = this;

    CC_Control m_pseudoOwner;

    CC_ControlStyle m_styleMgmt;

    String m_ccBackground;

    String m_ccForeground;

    /**
     * Name of font (out of STYLE-CCSTYLE)
     */
    protected String m_ccFont = null;

    public CC_MenuItem(IImageLoader imageLoader)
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
     * Each step has its own try, so a failure while leaving the parent menu or popup does not stop
     * the remaining cleanup. The pseudo owner, and with it the style listener, is destroyed before
     * m_this is cleared; after this the setters can no longer be used.
     */
    public void destroy()
    {
        try
        {
            if (getParentMenu() != null)
            {
                getParentMenu().getItems().remove(this);
            }
        } catch (Throwable t)
        {
        }
        try
        {
            if (getParentPopup() != null)
            {
                getParentPopup().getItems().remove(this);
            }
        } catch (Throwable t)
        {
        }
        try
        {
            if (m_pseudoOwner != null)
            {
                m_pseudoOwner.destroy();
            }
        } catch (Throwable t)
        {
        }
        try
        {
            m_styleMgmt.destroy();
        } catch (Throwable t)
        {
        }
        try
        {
            setGraphic(null);
        } catch (Throwable t)
        {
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
        // A null value clears only the background style and leaves the padding as it was.
        String backgroundStyle = null;
        if (ccBackground != null)
        {
            backgroundStyle = "-fx-background-color:" + ccBackground;
            m_styleMgmt.setStyleBackground(backgroundStyle);
            // With a background set, the item also gets zero padding on all four sides.
            m_styleMgmt.setStylePaddingCCSTYLE("left:0;right:0;bottom:0;top:0");
        } else
        {
            m_styleMgmt.setStyleBackground(null);
        }
    }

    
}
