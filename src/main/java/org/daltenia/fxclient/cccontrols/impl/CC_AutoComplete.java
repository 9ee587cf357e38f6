package org.daltenia.fxclient.cccontrols.impl;

import java.util.List;
import java.util.Stack;

import javafx.animation.PauseTransition;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.util.Duration;
import javafx.util.StringConverter;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Editable combo box that proposes values: when the user has stopped typing for the auto complete
 * time, the provider is asked for proposals to the current text, and these fill the drop-down.
 */
public class CC_AutoComplete extends CC_ComboBox
{
    /**
     * Asked for proposals each time the timer runs out.
     */
    IAutoCompleteProvider m_provider;

    /**
     * Restarted by each change of the text; when it runs out the proposals are read.
     */
    PauseTransition m_timer = new PauseTransition(Duration.millis(1000));

    /**
     * Text at the last key release, to tell typing from keys that change nothing.
     */
    String m_lastText = null;

    public CC_AutoComplete(IImageLoader imageLoader, IAutoCompleteProvider provider)
    {
        super(imageLoader);
        m_provider = provider;
        // The transition finishes on the JavaFX application thread, so readProposals may change
        // the combo box directly.
        m_timer.setOnFinished(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent event)
            {
                readProposals();
            }
        });
        // The editor's text is committed (Enter, focus lost) through the converter: a text equal
        // to a proposal's text stands for that proposal, so its id becomes the value.
        getNode().setConverter(new StringConverter<Object>()
        {
            @Override
            public String toString(Object object)
            {
                // A null value shows as null text.
                return object == null ? null : object.toString();
            }

            @Override
            public Object fromString(String string)
            {
                // The first item with an equal text wins, so of two proposals with the same text
                // the first is committed. Text that matches no item is committed as a plain
                // string.
                for (Object item : getNode().getItems())
                {
                    if (item.toString().equals(string))
                        return item;
                }
                return string;
            }
        });
    }

    @Override
    public void destroy()
    {
        // Stopping the timer keeps a pending lookup from running on the destroyed control.
        m_timer.stop();
        super.destroy();
    }

    /**
     * Milliseconds without typing before the proposals are read.
     */
    public void setAutoCompleteTimer(int ms)
    {
        m_timer.setDuration(Duration.millis(ms));
    }

    @Override
    protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack)
    {
        super.reactOnEvent(ccEvent, controlStack);
        // key released: navigating through the proposals changes the text too, but is no typing
        if (ccEvent.getId() == EVENT_keyReleased && getCCEnabled())
        {
            KeyCode kc = ccEvent.getKeyEvent().getCode();
            // Enter, Escape and Tab commit, cancel or leave the editor; like the navigation keys,
            // they never restart the timer.
            if (kc.isNavigationKey() || kc == KeyCode.ENTER || kc == KeyCode.ESCAPE || kc == KeyCode.TAB)
                return;
            String text = getTextContent();
            // Only a real change of the text restarts the wait. A key that changes nothing, e.g.
            // Shift, does not delay a pending lookup.
            if (!ValueManager.checkIfStringsAreEqual(text, m_lastText))
            {
                m_lastText = text;
                // playFromStart also restarts a running timer, so proposals are read only after a
                // pause of the whole duration.
                m_timer.playFromStart();
            }
        }
    }

    /**
     * Replaces the items by the proposals for the current text and opens the drop-down if there
     * are any.
     */
    private void readProposals()
    {
        String text = getTextContent();
        // The provider is called on the application thread and blocks it until it returns. The
        // list must not be null, since its size is read.
        List<IAutoCompleteProvider.TextId> proposals = m_provider.readProposals(text);
        CLog.L.log(CLog.LL_INF, "AUTOCOMPLETE: " + proposals.size() + " proposals for: " + text);
        // The items are rebuilt from scratch for every lookup.
        clearAllItems();
        for (IAutoCompleteProvider.TextId proposal : proposals)
        {
            // as in COMBOBOX: a missing text falls back to the id
            String proposalText = proposal.getText();
            if (proposalText == null)
                proposalText = proposal.getId();
            addItem(new ComboBoxValue(proposal.getId(), proposalText, proposal.getComment(), proposal.getImage()));
        }
        // Clearing the items also clears a selected value and with it the editor: the typed text
        // is put back.
        if (text != null && !text.equals(getTextContent()))
        {
            setEditorText(text);
            // The caret goes to the end so that further typing appends.
            getNode().getEditor().positionCaret(text.length());
        }
        // An empty result closes a drop-down that is still open from an earlier lookup.
        if (proposals.size() > 0)
            getNode().show();
        else
            getNode().hide();
    }
}
