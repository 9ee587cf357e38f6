/*
 * Shows a media player made of a two-row flex table: the upper row holds a CC_MediaView and the
 * lower row holds a play/pause button and a stop button between two spacers. Button clicks call
 * play, pause or stop on the media view. The media view's status callback refreshes the button
 * icons and, only when playback has ended or failed, passes a status string to this pane's own
 * listener. Icon paths and the button style sequence are read from the style extension manager,
 * with bundled resource paths as defaults. The public content methods hand straight through to the
 * media view, so content must be given with showMediaContent before play, pause or stop have a
 * player to act on.
 */
package org.daltenia.fxclient.cccontrols.impl;

import javafx.scene.image.Image;

import org.daltenia.client.util.log.CLog;
import org.daltenia.clientfx.util.file.FXClassLoaderReader;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTable;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTableRow;
import org.daltenia.fxclient.controls.CCImageViewWrapper;
import org.daltenia.fxclient.controls.CCStyleExtensionManager;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Control is leveraging CC_MediaView and offering it within a pane with control icons for
 * PLAY / PAUSE, STOP
 */
public class CC_MediaPlayerPane extends CC_FlexTable
{

    /**
     * Receives "ENDED" with a null comment, or "ERROR" with the media view's error message as
     * comment; it is not called for playing, paused or stopped changes.
     */
    public static interface IListener
    {

        public void reactOnStatusChange(String status, String comment);
    }

    /**
     * When null, status changes still update the button icons but nothing is forwarded.
     */
    IListener m_listener;

    CC_MediaView m_mediaView;

    CC_Button m_btnStart;

    CC_Button m_btnStop;

    /**
     * Each configurable value names a style key and the value used when that key is not
     * configured; all are read once, when the instance is created.
     */
    String m_buttonStyleSeq = CCStyleExtensionManager.getOneInstance().getStyleValue(
        "mediaplayer_button_fxstyleseq",
        "cc_button");

    String m_imagePlay = CCStyleExtensionManager.getOneInstance().getStyleValue(
        "mediaplayer_imageplay",
        "org/daltenia/client/resources/control_play.png");

    String m_imagePause = CCStyleExtensionManager.getOneInstance().getStyleValue(
        "mediaplayer_imagepause",
        "org/daltenia/client/resources/control_pause.png");

    String m_imageStop = CCStyleExtensionManager.getOneInstance().getStyleValue(
        "mediaplayer_imagestop",
        "org/daltenia/client/resources/control_stop.png");

    public CC_MediaPlayerPane(IImageLoader imageLoader)
    {
        super(imageLoader);
        setRowdistance(5);
        setCCPadding("10");

        // The media row is created before the control row, and m_mediaView is added to it further
        // down.
        CC_FlexTableRow mediaRow = createRow("pdf");

        /**************
         * Row for media display
         */
        m_mediaView = new CC_MediaView(imageLoader);
        m_mediaView.setPreferredSizeHeight(-100);
        m_mediaView.setPreferredSizeWidth(-100);
        m_mediaView.setListener(new CC_MediaView.IListener()
        {

            @Override
            public void onMediaStautsChange()
            {
                // Icons are refreshed on every status change, before the listener check, so the
                // buttons follow the player even when no listener is set.
                updateIcons();
                if (m_listener != null)
                {
                    String status = null;
                    String comment = null;
                    // Ended is tested before error. Playing, paused and stopped leave status null,
                    // so no call is made; for example, a pause sets every flag false and nothing
                    // is forwarded.
                    if (m_mediaView.isEnded())
                    {
                        status = "ENDED";
                    } else if (m_mediaView.isError())
                    {
                        status = "ERROR";
                        comment = m_mediaView.getErrorMessage();
                    }
                    if (status != null)
                    {
                        m_listener.reactOnStatusChange(status, comment);
                    }
                }
            }

        });
        mediaRow.addCCControl(m_mediaView);

        /*******
         * Row for control icons
         */
        CC_FlexTableRow controlRow = createRow("pdf");
        controlRow.setColdistance(10);

        // Spacers with the same preferred width on both sides of the buttons.
        CC_Pane leftSpacer = new CC_Pane(getImageLoader());
        leftSpacer.setPreferredSizeWidth(-50);
        controlRow.addCCControl(leftSpacer);

        m_btnStart = new CC_Button(imageLoader);
        m_btnStart.applyStyleSequence(m_buttonStyleSeq);
        CCImageViewWrapper startIcon = new CCImageViewWrapper();
        // Initial play icon; updateIcons at the end of the constructor replaces it with a fresh
        // icon.
        startIcon.setImage(readImagePlay());
        m_btnStart.setGraphic(startIcon);
        controlRow.addCCControl(m_btnStart);

        m_btnStop = new CC_Button(imageLoader);
        m_btnStop.applyStyleSequence(m_buttonStyleSeq);
        CCImageViewWrapper stopIcon = new CCImageViewWrapper();
        stopIcon.setImage(readImageStop());
        m_btnStop.setGraphic(stopIcon);
        controlRow.addCCControl(m_btnStop);

        CC_Pane rightSpacer = new CC_Pane(getImageLoader());
        rightSpacer.setPreferredSizeWidth(-50);
        controlRow.addCCControl(rightSpacer);

        /******
         * Hook behavior of buttons
         */
        m_btnStart.setListener(new CC_Button.IListener()
        {

            @Override
            public void reactOnAction(CC_Event event)
            {
                // The toggle reads the media view's playing flag, which changes only when the
                // player reports playing or paused, not at the moment of the click.
                if (m_mediaView.isPlaying())
                {
                    m_mediaView.pause();
                } else
                {
                    m_mediaView.play();
                }

            }

        });
        m_btnStop.setListener(new CC_Button.IListener()
        {

            @Override
            public void reactOnAction(CC_Event event)
            {
                m_mediaView.stop();
            }
        });
        // Runs after both buttons exist, because updateIcons uses both; with no content loaded,
        // isPlaying is false, so the play icon shows and stop is disabled.
        updateIcons();
    }

    public IListener getListener()
    {
        return m_listener;
    }

    public void setListener(IListener listener)
    {
        m_listener = listener;
    }

    /**
     * Passes the media content to the mediaplayer. To unload the mediaplayer pass null.
     * 
     * URL is e.g. file:/C:\TEMP\hallo.mp4
     */
    public void showMediaContent(String contentUrl)
    {
        m_mediaView.showMediaContent(contentUrl);
    }

    public void playMediaContent()
    {
        m_mediaView.play();
    }

    public void stopMediaContent()
    {
        m_mediaView.stop();
    }

    public void pauseMediaContent()
    {
        m_mediaView.pause();
    }

    @Override
    public void setBounds(int left, int top, int width, int height)
    {
        // Only hands on to the flex table; layout is unchanged.
        super.setBounds(left, top, width, height);
    }

    /**
     * Both buttons are enabled first and stop is disabled again when not playing. While playing,
     * the start button shows the pause icon and stop is usable; otherwise it shows the play icon.
     * A new image wrapper is built on each call.
     */
    private void updateIcons()
    {
        m_btnStart.setDisable(false);
        m_btnStop.setDisable(false);
        if (m_mediaView.isPlaying())
        {
            CCImageViewWrapper icon = new CCImageViewWrapper();
            icon.setImage(readImagePause());
            m_btnStart.setGraphic(icon);
        } else
        {
            CCImageViewWrapper icon = new CCImageViewWrapper();
            icon.setImage(readImagePlay());
            m_btnStart.setGraphic(icon);
            m_btnStop.setDisable(true);
        }
    }

    /**
     * Reads the configured path; any Throwable is logged at info level and the bundled play image
     * is read instead. If that read also fails, the failure leaves this method.
     */
    private Image readImagePlay()
    {
        try
        {
            return new FXClassLoaderReader().readFXImage(m_imagePlay, true);
        } catch (Throwable t)
        {
            CLog.L.log(
                CLog.LL_INF,
                "Problem when reading image " + m_imagePlay + ". Using normal image instead.",
                t);
            return new FXClassLoaderReader().readFXImage("org/daltenia/client/resources/control_play.png", true);
        }
    }

    /**
     * Same fallback pattern as readImagePlay, with the bundled pause image.
     */
    private Image readImagePause()
    {
        try
        {
            return new FXClassLoaderReader().readFXImage(m_imagePause, true);
        } catch (Throwable t)
        {
            CLog.L.log(
                CLog.LL_INF,
                "Problem when reading image " + m_imagePause + ". Using normal image instead.",
                t);
            return new FXClassLoaderReader().readFXImage("org/daltenia/client/resources/control_pause.png", true);
        }

    }

    /**
     * Same fallback pattern as readImagePlay, with the bundled stop image.
     */
    private Image readImageStop()
    {
        try
        {
            return new FXClassLoaderReader().readFXImage(m_imageStop, true);
        } catch (Throwable t)
        {
            CLog.L.log(
                CLog.LL_INF,
                "Problem when reading image " + m_imageStop + ". Using normal image instead.",
                t);
            return new FXClassLoaderReader().readFXImage("org/daltenia/client/resources/control_stop.png", true);
        }
    }
}
