/*
 * Drives a single tree node control from string attributes: each setter stores a value (decoding
 * some of them) and usually raises a change flag, and applyComponentData later pushes the flagged
 * values into the CC_SingleTreeNode built by createComponent. Opened, closed and end-node status
 * images are shared statically, loaded through the class loader, and each instance can replace
 * them with fixed status images of its own. A toggle on the node is sent to the server as a
 * "toggle(...)" call, but only while a status is set. Child column elements go into the node as
 * its between component. createComponent must run before applyComponentData, registerChild or
 * removeChild, since these use m_treeNode without a null check.
 */
package org.daltenia.fxclient.elements.impl;

import javafx.scene.image.Image;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.clientfx.util.file.FXClassLoaderReader;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_SingleTreeNode;
import org.daltenia.fxclient.controls.ComponentOrientator;
import org.daltenia.fxclient.elements.PageElement;
import org.daltenia.fxclient.elements.PageElementColumn;

public class TREENODEElement extends PageElementColumn
{
    // change the following if needed before ICE client is used
    static private String IMAGE_TREEOPENED = "org/daltenia/client/resources/tree_opened.png&mirrorrtl";
    static private String IMAGE_TREECLOSED = "org/daltenia/client/resources/tree_closed.png&mirrorrtl";
    static private String IMAGE_TREEENDNODE = "org/daltenia/client/resources/tree_endnode.png";

    /**
     * Replaces the path and reloads the shared image at once; existing instances pick it up only
     * when a fixed status image change is next applied.
     */
    static public void setIMAGE_TREEENDNODE(String x)
    {
        IMAGE_TREEENDNODE = x;
        s_treeEndnode = new FXClassLoaderReader().readFXImage(IMAGE_TREEENDNODE, true);
    }

    static public void setIMAGE_TREEOPENED(String x)
    {
        IMAGE_TREEOPENED = x;
        s_treeOpened = new FXClassLoaderReader().readFXImage(IMAGE_TREEOPENED, true);
    }

    static public void setIMAGE_TREECLOSED(String x)
    {
        IMAGE_TREECLOSED = x;
        s_treeClosed = new FXClassLoaderReader().readFXImage(IMAGE_TREECLOSED, true);
    }

    /**
     * Declared after the path fields so that, in textual static initialization order, the paths
     * are already assigned when these images load.
     */
    static Image s_treeOpened = new FXClassLoaderReader().readFXImage(IMAGE_TREEOPENED, true);
    static Image s_treeClosed = new FXClassLoaderReader().readFXImage(IMAGE_TREECLOSED, true);
    static Image s_treeEndnode = new FXClassLoaderReader().readFXImage(IMAGE_TREEENDNODE, true);

    // reloads the default tree images
    static public void init()
    {
        s_treeOpened = new FXClassLoaderReader().readFXImage("org/daltenia/client/resources/tree_opened.png&mirrorrtl", true);
        s_treeClosed = new FXClassLoaderReader().readFXImage("org/daltenia/client/resources/tree_closed.png&mirrorrtl", true);
        s_treeEndnode = new FXClassLoaderReader().readFXImage("org/daltenia/client/resources/tree_endnode.png", true);
    }

    CC_SingleTreeNode m_treeNode;

    String m_text;
    String m_image;
    String m_level;
    String m_status;
    /**
     * Zero means no width is pushed to the node, because applyComponentData sets the level width
     * only when it is positive.
     */
    int m_levelwidth = 0;
    boolean m_usesmartlabel = false;
    String m_statusimage;
    boolean m_suppressiconfocus = true;
    String m_fixstatusimageopened = null;
    String m_fixstatusimageclosed = null;
    String m_fixstatusimageendnode = null;
    boolean m_onlyshowsubcomponent = false;

    /**
     * Each flag is raised by its setter and cleared in applyComponentData once the value has been
     * pushed, so unchanged values are not re-sent.
     */
    boolean m_changeText = false;
    boolean m_changeImage = false;
    boolean m_changeLevel = false;
    boolean m_changeStatus = false;
    boolean m_changeLevelwidth = false;
    boolean m_changeStatusimage = false;
    boolean m_changeSuppressiconfocus = true;
    boolean m_changeFixstatusimage = false;
    boolean m_changeOnlyShowsubcomponent = false;

    /**
     * These instance copies are taken at construction and are refreshed from the shared images
     * only inside the fixed status image branch of applyComponentData.
     */
    Image m_treeOpened = s_treeOpened;
    Image m_treeClosed = s_treeClosed;
    Image m_treeEndnode = s_treeEndnode;

    public TREENODEElement()
    {

    }

    public void setOnlyshowsubcomponent(String elementValue)
    {
        // Decoded with the fallback false.
        m_onlyshowsubcomponent = ValueManager.decodeBoolean(elementValue, false);
        m_changeOnlyShowsubcomponent = true;
    }

    public String getOnlyshowsubcomponent()
    {
        return m_onlyshowsubcomponent + "";
    }

    public void setFixstatusimageopened(String fixstatusimageopened)
    {
        m_fixstatusimageopened = fixstatusimageopened;
        m_changeFixstatusimage = true;
    }

    public String getFixstatusimageopened()
    {
        return m_fixstatusimageopened;
    }

    public void setFixstatusimageclosed(String fixstatusimageclosed)
    {
        m_fixstatusimageclosed = fixstatusimageclosed;
        m_changeFixstatusimage = true;
    }

    public String getFixstatusimageclosed()
    {
        return m_fixstatusimageclosed;
    }

    public void setFixstatusimageendnode(String fixstatusimageendnode)
    {
        m_fixstatusimageendnode = fixstatusimageendnode;
        m_changeFixstatusimage = true;
    }

    public String getFixstatusimageendnode()
    {
        return m_fixstatusimageendnode;
    }

    public void setSuppressiconfocus(String suppressiconfocus)
    {
        // This value gets no change flag and is only stored and returned.
        m_suppressiconfocus = ValueManager.decodeBoolean(suppressiconfocus, false);
    }

    public String getSuppressiconfocus()
    {
        return m_suppressiconfocus + "";
    }

    public void setText(String text)
    {
        m_text = text;
        m_changeText = true;
    }

    public String getText()
    {
        return m_text;
    }

    public void setImage(String image)
    {
        m_image = image;
        m_changeImage = true;
    }

    public String getImage()
    {
        return m_image;
    }

    public void setLevel(String level)
    {
        m_level = level;
        m_changeLevel = true;
    }

    public String getLevel()
    {
        return m_level;
    }

    public void setStatus(String status)
    {
        m_status = status;
        m_changeStatus = true;
    }

    public String getStatus()
    {
        return m_status;
    }

    public void setLevelwidth(String levelwidth)
    {
        // The second argument, 20, is the fallback passed to decodeSize.
        m_levelwidth = ValueManager.decodeSize(levelwidth, 20);
        m_changeLevelwidth = true;
    }

    public String getLevelwidth()
    {
        return m_levelwidth + "";
    }

    /**
     * There is no change flag: the value is read only by the single construct call in the first
     * applyComponentData, so later changes have no effect on the node.
     */
    public void setUsesmartlabel(String usesmartlabel)
    {
        m_usesmartlabel = ValueManager.decodeBoolean(usesmartlabel, false);
    }

    public String getUsesmartlabel()
    {
        return m_usesmartlabel + "";
    }

    public void setStatusimage(String statusimage)
    {
        m_statusimage = statusimage;
        m_changeStatusimage = true;
    }

    public String getStatusimage()
    {
        return m_statusimage;
    }

    public CC_Control getComponent()
    {
        return m_treeNode;
    }

    class MyListener implements CC_SingleTreeNode.IListener
    {
        /**
         * A node with no status is treated as not toggleable, so its toggles never reach the
         * server.
         */
        public void reactOnAction(String p_toggle)
        {
            if (m_status == null)
            {
                return;
            }
            triggerServerToggle(p_toggle);
        }

    }

    public void createComponent()
    {
        m_treeNode = new CC_SingleTreeNode(getPage());
        ComponentOrientator.orientate(m_treeNode);
        m_treeNode.addToggleActionListener(new MyListener());
    }

    public void destroyElement()
    {
        super.destroyElement();
        m_treeNode = null;
    }

    /**
     * Guarantees construct runs once, on the first apply, after the subcomponent mode and fixed
     * images have been handled.
     */
    boolean m_constructCalled = false;

    public void applyComponentData()
    {
        if (m_changeOnlyShowsubcomponent)
        {
            m_changeOnlyShowsubcomponent = false;
            m_treeNode.setOnlyShowSubComponent(m_onlyshowsubcomponent);
        }

        // The flag is not cleared here, so once any fixed image is set this block reloads on every
        // apply. Example: with only a closed image given, opened and end-node fall back to the
        // shared images.
        if (m_changeFixstatusimage)
        {
            m_treeOpened = s_treeOpened;
            m_treeClosed = s_treeClosed;
            m_treeEndnode = s_treeEndnode;
            if (m_fixstatusimageopened != null)
            {
                m_treeOpened = getPage().loadImageIcon(m_fixstatusimageopened);
            }
            if (m_fixstatusimageclosed != null)
            {
                m_treeClosed = getPage().loadImageIcon(m_fixstatusimageclosed);
            }
            if (m_fixstatusimageendnode != null)
            {
                m_treeEndnode = getPage().loadImageIcon(m_fixstatusimageendnode);
            }
        }

        if (!m_constructCalled)
        {
            m_constructCalled = true;
            m_treeNode.construct(m_usesmartlabel);
        }

        // A level width of zero still counts as a change below and forces the refresh, but is
        // never sent to the node.
        if (m_changeLevelwidth && m_levelwidth > 0)
        {
            m_treeNode.setLevelWidth(m_levelwidth);
        }

        // Any single change refreshes image, status image, text and level together, because they
        // are all re-applied as one group.
        if (m_changeImage || m_changeText || m_changeLevel || m_changeStatus || m_changeLevelwidth || m_changeStatusimage)
        {
            m_changeImage = false;
            m_changeText = false;
            m_changeLevel = false;
            m_changeStatus = false;
            m_changeLevelwidth = false;
            m_changeStatusimage = false;
            if (m_image != null)
            {
                Image imageIcon = getPage().loadImageIcon(m_image);
                m_treeNode.setImage(imageIcon);
            }
            else
            {
                m_treeNode.setImage(null);
            }
            if (m_status != null)
            {
                // A non-empty explicit status image takes precedence over the numeric status.
                if (m_statusimage != null && m_statusimage.length() != 0)
                {
                    Image icon = getPage().loadImageIcon(m_statusimage);
                    m_treeNode.setStatusImage(icon);
                }
                else
                {
                    // Decoded with fallback 0. For example "0" shows the opened image, "1" the
                    // closed image, and any other number such as "2" or "-1" the end-node image.
                    int status = ValueManager.decodeInt(m_status, 0);
                    if (status == 0)
                    {
                        m_treeNode.setStatusImage(m_treeOpened);
                    }
                    else if (status == 1)
                    {
                        m_treeNode.setStatusImage(m_treeClosed);
                    }
                    else
                    {
                        m_treeNode.setStatusImage(m_treeEndnode);
                    }
                }
            }
            else
            {
                m_treeNode.setStatusImage(null);
            }
            m_treeNode.setText(m_text);
            // The level is decoded with fallback 0.
            m_treeNode.setLevel(ValueManager.decodeInt(m_level, 0));
            m_treeNode.requestLayout();
            // The text becomes the tooltip only when no tooltip was set and the text is non-empty.
            if (getTooltip() == null && getText() != null && getText().length() > 0)
            {
                m_treeNode.setTooltip(m_text);
            }
        }
        // The base class applies its own data after the node has been updated.
        super.applyComponentData();
    }

    public void registerChild(PageElement element)
    {
        // Only column children with a component are handed to the node; other children are just
        // registered with the base class.
        if (element instanceof PageElementColumn)
        {
            CC_Control c = element.getComponent();
            if (c != null)
            {
                m_treeNode.setBetweenComponent(c);
            }
        }
        super.registerChild(element);
    }

    public void removeChild(PageElement element)
    {
        // The between component is removed whichever child is being removed.
        m_treeNode.removeBetweenComponent();
        super.removeChild(element);
    }

    private void triggerServerToggle(String p_toggle)
    {
        // trigger toggle on server
        getPage().callServerWhenPossible(this, getId() + ".action", new StringBuilder().append("toggle(").append(p_toggle).append(")").toString(), null);
    }

    public String toString()
    {
        // The node text is appended after the base description.
        return super.toString() + " // " + m_text;
    }
}
