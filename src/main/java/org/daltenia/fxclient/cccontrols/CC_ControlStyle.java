/*
 * Keeps a control's inline CSS as separate fragments for each aspect (border, padding, background,
 * font and so on) and rebuilds the whole style whenever one changes. Each setter stores its
 * fragment and calls applyStyle, and setters for aspects that affect size also call the owner's
 * notifyChangeOfControlSize. applyStyle divides the fragments into a node part, applied to the
 * owner's style node, and a background part, applied to the owner itself, or joins both when the
 * two are the same node. blockStyleApply defers rebuilding until unblockStyleApply, which rebuilds
 * once if an apply was attempted in the meantime.
 */
package org.daltenia.fxclient.cccontrols;

import javafx.scene.Node;

import org.daltenia.client.util.valuemgmt.Padding;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.clientfx.util.valuemgmt.CCBorder;
import org.daltenia.clientfx.util.valuemgmt.FXValueManager;
import org.daltenia.clientfx.util.valuemgmt.FontValueManager;
import org.daltenia.fxclient.controls.CCFxUtil;

public class CC_ControlStyle {

    CC_Control m_owner;

    String m_styleOpacity = null;

    String m_styleContentAreaFilled = null;

    String m_styleBorder = null;

    String m_stylePadding = null;

    String m_styleBackground = null;

    String m_styleRadius = null;

    String m_styleContentDisplay = null;

    String m_styleWrap = null;

    String m_styleForeground = null;

    String m_styleFont = null;

    String m_styleAlign = null;

    /**
     * While set, setStyleBorder ignores new borders, so the transparent border stays.
     */
    boolean m_noBorder = false;

    boolean m_blockStyleApply = false;

    /**
     * Records that applyStyle was skipped while blocked, so unblocking knows it must rebuild.
     */
    boolean m_styleApplyWasBlocked = false;

    public CC_ControlStyle(CC_Control owner) {
        m_owner = owner;
    }

    public void destroy() {
        m_owner = null;
    }

    public void blockStyleApply() {
        m_blockStyleApply = true;
    }

    public void unblockStyleApply() {
        m_blockStyleApply = false;
        if (m_styleApplyWasBlocked) {
            applyStyle();
        }
    }

    public void setStyleWrap(String value) {
        m_styleWrap = value;
        applyStyle();
        m_owner.notifyChangeOfControlSize();
    }

    public void setStyleContentDisplay(String value) {
        m_styleContentDisplay = value;
        applyStyle();
        m_owner.notifyChangeOfControlSize();
    }

    public void setStyleFontCCSTYLE(String value) {
        String style = null;
        // The owner decides between full and compact font style output, and either result goes
        // through setStyleFont.
        if (!m_owner.getCompactFontStyleIsUsed()) {
            style = FontValueManager.decodeFontIntoStyle(value);
        } else {
            style = FontValueManager.decodeFontIntoCompactStyle(value);
        }
        setStyleFont(style);
    }

    public void setStyleAlign(String style) {
        m_styleAlign = style;
        applyStyle();
        m_owner.notifyChangeOfControlSize();
    }

    public void setStyleFont(String style) {
        m_styleFont = style;
        applyStyle();
        m_owner.notifyChangeOfControlSize();
    }

    public void setStyleContentAreaFilled(String spStyle, String nodeStyle) {
        // spStyle goes into the background part. A non-null spStyle hides the visible border and
        // uses nodeStyle as the node's padding, while null restores both. The nested setters each
        // rebuild, and the final applyStyle rebuilds with all the changes in place.
        m_styleContentAreaFilled = spStyle;
        if (spStyle != null) {
            setStyleBorderNoBorder(true);
            // set padding of the inner node (i.e. button)
            setStylePadding(nodeStyle);
        } else {
            setStyleBorderNoBorder(false);
            setStylePadding(null);
        }
        applyStyle();
        m_owner.notifyChangeOfControlSize();
    }

    public void setStyleBorderNoBorder() {
        setStyleBorderNoBorder(true);
    }

    public void setStyleBorderNoBorder(boolean noBorder) {
        if (noBorder) {
            // The transparent border is stored before m_noBorder is set, because setStyleBorder
            // returns early once the flag is true.
            setStyleBorder("-fx-border-color: transparent");
        } else {
            setStyleBorder(null);
        }
        m_noBorder = noBorder;
    }

    public void setStyleBorder(String styleBorder) {
        if (m_noBorder) {
            return;
        }
        m_styleBorder = styleBorder;
        applyStyle();
        m_owner.notifyChangeOfControlSize();
    }

    public void setStyleBorderCCSTYLE(String value) {
        String styleBorder = null;
        if (value != null) {
            CCBorder ccb = FXValueManager.decodeBorder(value);
            styleBorder = ccb.exportToStyleString();
        } else {
            // Null becomes an explicit zero-width border rather than no border fragment, so the
            // inline style overrides a border coming from a stylesheet.
            styleBorder = "-fx-border-width: 0 0 0 0;";
        }
        setStyleBorder(styleBorder);
    }

    public void setStylePaddingCCSTYLE(String value) {
        String stylePadding = null;
        if (value != null) {
            Padding padding = ValueManager.decodePadding(value);
            // CSS padding order is top, right, bottom, left: padding 2, 4, 6, 8 in that order
            // gives "-fx-padding: 2 4 6 8". A null value removes the padding fragment.
            stylePadding = "-fx-padding: " + padding.getTop() + " " + padding.getRight() + " " + padding.getBottom() + " "
                    + padding.getLeft();
        }
        setStylePadding(stylePadding);
    }

    public void setStylePadding(String stylePadding) {
        m_stylePadding = stylePadding;
        applyStyle();
        m_owner.notifyChangeOfControlSize();
    }

    public void setStyleBackground(String styleBackground) {
        m_styleBackground = styleBackground;
        applyStyle();
    }

    public void setStyleBackgroundColor(String color) {
        if (color != null) {
            setStyleBackground("-fx-background-color:" + color);
        } else {
            // The eight-digit hex colour has alpha 00, so null gives a fully transparent
            // background rather than no background fragment.
            setStyleBackground("-fx-background-color:#FFFFFF00");
        }
    }

    public void setStyleRadius(String styleRadius) {
        m_styleRadius = styleRadius;
        applyStyle();
    }

    public void setStyleOpacity(double opacity) {
        // For example, 0.5 becomes "-fx-opacity:0.5".
        setStyleOpacity("-fx-opacity:" + opacity);
    }

    public void setStyleOpacity(String styleOpacity) {
        m_styleOpacity = styleOpacity;
        applyStyle();
    }

    public void setStyleForeground(String styleForeground) {
        m_styleForeground = styleForeground;
        applyStyle();
    }

    public void setStyleForegroundColor(String color) {
        if (color != null) {
            setStyleForeground("-fx-text-fill: " + color);
        } else {
            setStyleForeground(null);
        }
    }

    public void reapplyCurrentStyle() {
        applyStyle();
    }

    private void applyStyle() {
        // While blocked, only the flag is set and no style is built.
        if (m_blockStyleApply) {
            m_styleApplyWasBlocked = true;
            return;
        }
        m_styleApplyWasBlocked = false;
        StringBuffer sbBack = new StringBuffer();
        StringBuffer sbNode = new StringBuffer();
        Node controlNode = m_owner.getStyleNode();
        Node borderNode = m_owner.getBorderNode();
        // The content-area style always starts the background part.
        if (m_styleContentAreaFilled != null) {
            sbBack.append(m_styleContentAreaFilled);
        }
        if (m_styleBorder != null) {
            // When the border node is the style node, the border joins the node part. Otherwise
            // the border is applied directly to the border node with the radius appended, so the
            // border's corners match.
            if (borderNode == controlNode) {
                if (sbNode.length() > 0) {
                    sbNode.append(";");
                }
                sbNode.append(m_styleBorder);
            } else {
                CCFxUtil.applyStyleToControl(borderNode, m_styleBorder + (m_styleRadius != null ? ";" + m_styleRadius : ""));
            }
        }
        if (m_stylePadding != null) {
            // Each fragment is preceded by ";" only when its buffer already holds text, so neither
            // string starts with a separator.
            if (sbNode.length() > 0) {
                sbNode.append(";");
            }
            sbNode.append(m_stylePadding);
        }
        if (m_styleBackground != null) {
            if (sbBack.length() > 0) {
                sbBack.append(";");
            }
            sbBack.append(m_styleBackground);
        }
        // The radius goes into both parts so that the background and node corners agree, and
        // opacity is treated the same way.
        if (m_styleRadius != null) {
            if (sbBack.length() > 0) {
                sbBack.append(";");
            }
            if (sbNode.length() > 0) {
                sbNode.append(";");
            }
            sbBack.append(m_styleRadius);
            sbNode.append(m_styleRadius);
        }
        if (m_styleOpacity != null) {
            if (sbBack.length() > 0) {
                sbBack.append(";");
            }
            sbBack.append(m_styleOpacity);
            if (sbNode.length() > 0) {
                sbNode.append(";");
            }
            sbNode.append(m_styleOpacity);
        }
        if (m_styleFont != null) {
            if (sbNode.length() > 0) {
                sbNode.append(";");
            }
            sbNode.append(m_styleFont);
        }
        if (m_styleAlign != null) {
            if (sbNode.length() > 0) {
                sbNode.append(";");
            }
            sbNode.append(m_styleAlign);
        }
        if (m_styleForeground != null) {
            if (sbNode.length() > 0) {
                sbNode.append(";");
            }
            sbNode.append(m_styleForeground);
        }
        if (m_styleContentDisplay != null) {
            if (sbNode.length() > 0) {
                sbNode.append(";");
            }
            sbNode.append(m_styleContentDisplay);
        }
        if (m_styleWrap != null) {
            if (sbNode.length() > 0) {
                sbNode.append(";");
            }
            sbNode.append(m_styleWrap);
        }

        // apply styling
        if (controlNode != m_owner) {
            // Here the style node is separate from the owner, so each receives its own part.
            CCFxUtil.applyStyleToControl(controlNode, sbNode.toString());
            CCFxUtil.applyStyleToControl(m_owner, sbBack.toString());
        } else {
            // When the owner is its own style node, both parts go into one style string with the
            // node part first.
            CCFxUtil.applyStyleToControl(controlNode, sbNode.toString() + ";" + sbBack.toString());
        }
    }

}
