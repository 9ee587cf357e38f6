package org.daltenia.fxclient.elements.impl;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.log.CLog;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.elements.PageElement;

/**
 * Container for menu items
 */
public class POPUPMENUElement extends PageElement {

    /**
     * Static, so it holds the menu shown last by any instance; it is set only once a menu has
     * actually been shown and is never cleared when hidden, so it may point to a menu that is
     * already closed.
     */
    static ContextMenu s_currentContextMenu = null;

    ContextMenu m_popupMenu;

    String m_popupborder;

    boolean m_changePopupborder = false;

    /**
     * Id of the element that called the popup menu
     */
    String m_callingElementId = null;

    double m_callingScreenX;

    double m_callingScreenY;

    PageElement m_callingElement;

    PopupMenuShower m_popupMenuShowerAfterUpdate = null;

    /**
     * Hides the currently shown popup menu.
     */
    public static void notifyUserActivity(CC_Control control) {
        // Hiding errors are swallowed so that user activity never fails just because the last menu
        // is already gone or was destroyed.
        if (s_currentContextMenu != null) {
            try {
                s_currentContextMenu.hide();
            } catch (Throwable ignore) {
            }
        }
    }

    public void setPopupborder(String value) {
        m_popupborder = value;
        m_changePopupborder = true;
    }

    public String getPopupborder() {
        return m_popupborder;
    }

    public ContextMenu getPopupMenu() {
        return m_popupMenu;
    }

    @Override
    public void createComponent() {
        m_popupMenu = new ContextMenu();
        // Registered for page updates so that notifyPageUpdate can show a menu that was waiting
        // for a server roundtrip.
        getPage().addNotifiedByPageUpdateElements(this);
    }

    @Override
    public void destroyElement() {
        super.destroyElement();
        // Items are cleared before the reference is dropped; destroyElement must run after
        // createComponent, otherwise m_popupMenu is null here.
        m_popupMenu.getItems().clear();
        m_popupMenu = null;
        m_callingElement = null;
        m_popupMenuShowerAfterUpdate = null;
    }

    @Override
    public CC_Control getComponent() {
        return null;
    }

    @Override
    public void moveChildElement(PageElement child, int toIndex) {
        super.moveChildElement(child, toIndex);
    }

    /**
     * If configured, adds a menu item at the end of the menu that copies the text of the clicked control to the
     * clipboard.
     * 
     * The additional separator is added only if the menu has other content.
     */
    public void addCopyTextMenuIfRequired(CC_Event mouseCCEvent) {
        if (LocalClientConfiguration.getPopupmenucopyclipboard() == false) {
            return;
        }
        // remove copy items of a previous showing, so that they are not listed twice
        for (int i = m_popupMenu.getItems().size() - 1; i >= 0; i--) {
            Object item = m_popupMenu.getItems().get(i);
            if (item instanceof MenuItemTextCopy || item instanceof MenuItemSeparatorCopy) {
                m_popupMenu.getItems().remove(i);
            }
        }
        CC_Control componentWithText = CCFxUtil.findFirstCCControlWithVisibleTextContent(mouseCCEvent.getSource());
        if (componentWithText != null) {
            // The separator is added only when other items stay after the cleanup, so a menu
            // holding just the copy item has no leading separator.
            if (m_popupMenu.getItems().size() > 0) {
                m_popupMenu.getItems().add(new MenuItemSeparatorCopy());
            }
            m_popupMenu.getItems().add(new MenuItemTextCopy(componentWithText.getControlVisibleTextContent()));
        }
    }

    /**
     * Adds a menu or menu item to the popup menu
     */
    public void registerMenuItem(MenuItem menuItem) {
        // The guard checks the debug level but the message is written at info level, so it appears
        // only when debug logging is enabled.
        if (CLog.L.isLoggable(CLog.LL_DBG)) {
            CLog.L.log(CLog.LL_INF, "POPUPMENU: Registering menu/item");
        }
        m_popupMenu.getItems().add(menuItem);
    }

    /**
     * Unregisters a menu or menu item 
     */
    public void unregisterMenuItem(MenuItem menuItem) {
        m_popupMenu.getItems().remove(menuItem);
        // An empty menu is replaced by a fresh ContextMenu; callers that kept the old instance
        // from getPopupMenu no longer see later registrations.
        if (m_popupMenu.getItems().size() == 0) {
            m_popupMenu = new ContextMenu();
        }
    }

    @Override
    public void notifyPageUpdate() {
        super.notifyPageUpdate();
        if (m_popupMenuShowerAfterUpdate != null) {
            // Copied into a local so the field can be cleared right away while the queued runnable
            // still shows this menu.
            PopupMenuShower pms = m_popupMenuShowerAfterUpdate;
            CCFxUtil.invokeLater(new Runnable() {
                @Override
                public void run() {
                    pms.run();
                }
            });
            // Cleared so the menu is shown only after the first page update following the request,
            // not after every later one.
            m_popupMenuShowerAfterUpdate = null;
        }
    }

    /**
     * Shows the popup menu - directly or, if the calling element requires a roundtrip, after the next page update
     */

    public void showPopup(PageElement fromPageElement, final CC_Event mouseCCEvent) {

        // Only one popup menu is open at a time: any menu shown before, even by another element,
        // is closed first.
        if (s_currentContextMenu != null) {
            try {
                s_currentContextMenu.hide();
            } catch (Throwable ignore) {
            }
        }
        // the popup menu must not reset the caret
        getPage().ignoreNextCaretReset();

        MouseEvent originalEvent = mouseCCEvent.getMouseEvent();
        // Screen coordinates are kept so sendCommand can later compute the click position relative
        // to the calling component.
        m_callingScreenX = originalEvent.getScreenX();
        m_callingScreenY = originalEvent.getScreenY();
        m_callingElementId = fromPageElement.getId();
        m_callingElement = fromPageElement;

        CC_Control originalControl = CCFxUtil.findNextCCControl((Node) originalEvent.getSource());
        // If no CC control is found from the event source, the calling element's own component is
        // used as the anchor.
        if (originalControl == null) {
            originalControl = fromPageElement.getComponent();
        }
        PopupMenuShower pms = new PopupMenuShower(mouseCCEvent, originalEvent.getScreenX(), originalEvent.getScreenY(), originalControl, getPage()
            .getCallServerRequestCounter());
        // Without a roundtrip the menu is shown on the next UI cycle; with one it waits until
        // notifyPageUpdate runs.
        if (fromPageElement.getPopupmenuloadroundtripBoolean() == false) {
            // Any menu still waiting from an earlier roundtrip request is dropped, so it does not
            // open later.
            m_popupMenuShowerAfterUpdate = null;
            CCFxUtil.invokeLater(pms);
        } else {
            m_popupMenuShowerAfterUpdate = pms;
        }
    }

    /**
     * Sends command while using current calling context
     */
    public void sendCommand(String command) {
        sendCommand(command, m_callingElement);
    }

    /**
     * Sends command while taking the calling element as parameter
     */
    public void sendCommand(String command, PageElement callingElement) {

        float percX = -1;
        float percY = -1;
        int pixelX = -1;
        int pixelY = -1;

        CC_Control callingComponent = callingElement.getComponent();
        if (callingComponent != null) {
            Point2D p2d = CCFxUtil.getScreenPosition(callingComponent);
            // Pixel offset of the click inside the calling component, for example screen x 350
            // minus component x 300 gives 50.
            pixelX = (int) (m_callingScreenX - p2d.getX());
            pixelY = (int) (m_callingScreenY - p2d.getY());
            // Percentage of the component size, for example 50 pixels in a 200 pixel wide
            // component gives 25.0; a component with zero width gives infinity or NaN.
            percX = ((float) pixelX) / ((float) callingComponent.getWidth()) * 100;
            percY = ((float) pixelY) / ((float) callingComponent.getHeight()) * 100;
        }

        // support of grid rows: the row index is passed as parameter
        String gridIndex = "-1";
        if (callingElement instanceof FIXGRIDROWElement) {
            FIXGRIDROWElement fgrElement = (FIXGRIDROWElement) callingElement;
            gridIndex = fgrElement.getIndex();
            // The row index was read above, before switching to the grid, because the command has
            // to be addressed to the grid element.
            callingElement = callingElement.getParent(); // so that command goes to the grid
        }

        // commands with a parameter list get the additional parameters appended, commands without get a default one
        String sendCommand = null;
        if (command != null && command.indexOf('(') >= 0) {
            sendCommand = command;
            // Every ")" is replaced, so a command with more than one closing bracket gets the
            // extra parameters appended more than once.
            sendCommand = sendCommand.replace(")", "," + percX + "," + percY + "," + pixelX + "," + pixelY + "," + gridIndex + ")");
        } else {
            // A null command becomes "null(eclntpopupmenu,...)" here, because string concatenation
            // turns null into the text "null".
            sendCommand = command + "(eclntpopupmenu,"+ percX + "," + percY + "," + pixelX + "," + pixelY + "," + gridIndex + ")";
        }

        getPage().callServerWhenPossible(this, callingElement.getId() + ".action", sendCommand, null);
    }

    /**
     * Processes hotkey by a element that is child of this popup menu
     */
    public boolean processHotkey(PageElement fromPageElement, KeyEvent originalEvent) {
        for (int i = 0; i < getChildren().size(); i++) {
            PageElement pe = getChildren().get(i);
            if (pe instanceof MENUITEMElement) {
                ((MENUITEMElement) pe).processHotkey(fromPageElement, originalEvent);
            }
        }
        // Always returns false, whatever the menu items do with the key event.
        return false;
    }

    /**
     * Hides separators that are directly followed by another separator, shows the other separators
     */
    private void changeUnusedSeparatorsToInvisible() {
        // Stops before the last child because each step also reads the next one; the last child
        // keeps its current visibility.
        for (int i = 0; i < getChildren().size() - 1; i++) {
            PageElement pe = getChildren().get(i);
            PageElement nextPe = getChildren().get(i + 1);
            if (pe instanceof MENUSEPARATORElement && nextPe instanceof MENUSEPARATORElement) {
                MenuItem menuItem = ((MENUSEPARATORElement) pe).getMenuItem();
                menuItem.setVisible(false);
            } else if (pe instanceof MENUSEPARATORElement) {
                MenuItem menuItem = ((MENUSEPARATORElement) pe).getMenuItem();
                menuItem.setVisible(true);
            }
        }
    }

    /**
     * Shows the popup menu at the given screen position, if it contains visible items
     */
    class PopupMenuShower implements Runnable {

        Node i_originalComponent;

        double i_x;

        double i_y;

        int i_pageCallServerRequestCounter;

        CC_Event i_mouseCCEvent;

        public PopupMenuShower(CC_Event mouseCCEvent, double x, double y, Node node, int pageCallServerRequestCounter) {
            i_mouseCCEvent = mouseCCEvent;
            i_x = x;
            i_y = y;
            i_originalComponent = node;
            i_pageCallServerRequestCounter = pageCallServerRequestCounter;
        }

        @Override
        public void run() {

            changeUnusedSeparatorsToInvisible();
            addCopyTextMenuIfRequired(i_mouseCCEvent);

            int counter = 0;
            // Only visible items are counted, so a menu holding just hidden separators is not
            // opened.
            for (MenuItem item : m_popupMenu.getItems()) {
                if (item.isVisible()) {
                    counter++;
                }
            }

            if (counter == 0) {
                CLog.L.log(CLog.LL_INF, "Popup menu was not opened - no items within the menu");
                return;
            }
            m_popupMenu.setAutoHide(true);
            m_popupMenu.show(i_originalComponent, i_x, i_y);
            // Escape handling is enabled after show; it applies to later key presses while the
            // menu is open.
            m_popupMenu.setHideOnEscape(true);
            s_currentContextMenu = m_popupMenu;
        }

    }

    /**
     * Special class used to copy the text value of a control into the clipboard
     */
    public class MenuItemTextCopy extends MenuItem {

        String i_text;

        public MenuItemTextCopy(String text) {
            i_text = text;
            String displayText = ClientLiterals.getLit("CopyTextMenuItem") + " " + text;
            // Cut after 100 characters, label text included, to keep the menu narrow; the
            // clipboard still receives the full i_text.
            if (displayText.length() > 100) {
                displayText = displayText.substring(0, 100) + "...";
            }
            // Line breaks are replaced after truncating, so the label stays on one line; the
            // replacement does not change its length.
            displayText = displayText.replace("\n", " ");
            setText(displayText);
            addEventHandler(ActionEvent.ACTION, new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    Clipboard cb = Clipboard.getSystemClipboard();
                    ClipboardContent cc = new ClipboardContent();
                    cc.putString(i_text);
                    cb.setContent(cc);
                }
            });
        }

    }

    /**
     * Used to separate the copy-button from the "original" content of the menu
     */
    public class MenuItemSeparatorCopy extends SeparatorMenuItem {

    }

}
