/*
 * Wraps a JavaFX MediaView in a CC control and owns the MediaPlayer for the content currently
 * shown. showMediaContent disposes any earlier player, builds a new Media and MediaPlayer, and
 * registers player callbacks that set the playing, ended and error flags and then notify the
 * single listener. These flags are what isPlaying, isEnded and isError report. layoutCCChildren
 * scales the video to fit the control while keeping its aspect ratio, and centers it. play, pause
 * and stop act on the current player and only log failures, including a call made before any
 * content was shown.
 */
package org.daltenia.fxclient.cccontrols.impl;

import javafx.scene.media.Media;
import javafx.scene.media.MediaException;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.fxclient.cccontrols.CC_ControlHoldingInnerControl;
import org.daltenia.fxclient.controls.IImageLoader;

public class CC_MediaView extends CC_ControlHoldingInnerControl<MediaView>
{

    /**
     * Called without arguments; the receiver reads the state through isPlaying, isEnded, isError
     * and getErrorMessage.
     */
    public interface IListener
    {

        public void onMediaStautsChange();
    }

    IListener m_listener;

    Media m_media;

    MediaPlayer m_mediaPlayer;

    /**
     * The three flags are written only by the player callbacks and by showMediaContent.
     */
    boolean m_isPlaying = false;

    boolean m_isEnded = false;

    boolean m_isError = false;

    /**
     * Set only by the error callback and by the failure branch of showMediaContent.
     */
    String m_errorMessage = null;

    /**
     * Inner MediaView is sized within layoutCCChildren
     */
    public CC_MediaView(IImageLoader imageLoader)
    {
        super(new MediaView(), imageLoader);
        m_avoidNodeSizeing = true;

    }

    public CC_MediaView.IListener getListener()
    {
        return m_listener;
    }

    public void setListener(IListener listener)
    {
        m_listener = listener;
    }

    @Override
    protected CCDimension calculateMinimumSize()
    {
        // Fixed minimum of 20 by 20, whatever the media size.
        return new CCDimension(20, 20);
    }

    public void showMediaContent(String contentUrl)
    {
        try
        {
            // Playing and ended are reset before anything else, so a load failure further down
            // starts from these values.
            m_isPlaying = false;
            m_isEnded = false;
            if (m_mediaPlayer != null)
            {
                // The player is detached from the view before it is disposed, so the view never
                // holds a disposed player.
                getNode().setMediaPlayer(null);
                m_mediaPlayer.dispose();
                m_mediaPlayer = null;
            }
            m_media = null;
            // A null URL unloads: the view has no player and m_media stays null, so layout fills
            // the whole area. The finally block still relayouts.
            if (contentUrl == null)
            {
                getNode().setMediaPlayer(null);
                return;
            }
            // An unusable URL makes the Media or MediaPlayer constructor throw, which lands in the
            // catch block below.
            m_media = new Media(contentUrl);
            m_mediaPlayer = new MediaPlayer(m_media);
            // JavaFX reports media width and height only once the media is ready, so layout is run
            // again at that point.
            m_mediaPlayer.setOnReady(new Runnable()
            {
                @Override
                public void run()
                {
                    relayoutCCChildren();
                }
            });
            // The listener is notified before stop() is called, so it sees ended set to true.
            m_mediaPlayer.setOnEndOfMedia(new Runnable()
            {
                @Override
                public void run()
                {
                    m_isPlaying = false;
                    m_isEnded = true;
                    m_isError = false;
                    if (m_listener != null)
                        m_listener.onMediaStautsChange();
                    m_mediaPlayer.stop();
                }
            });
            m_mediaPlayer.setOnPaused(new Runnable()
            {
                @Override
                public void run()
                {
                    m_isPlaying = false;
                    m_isEnded = false;
                    m_isError = false;
                    if (m_listener != null)
                        m_listener.onMediaStautsChange();
                }
            });
            // The only callback that sets the playing flag to true.
            m_mediaPlayer.setOnPlaying(new Runnable()
            {
                @Override
                public void run()
                {
                    m_isPlaying = true;
                    m_isEnded = false;
                    m_isError = false;
                    if (m_listener != null)
                        m_listener.onMediaStautsChange();
                }
            });
            m_mediaPlayer.setOnStopped(new Runnable()
            {
                @Override
                public void run()
                {
                    m_isPlaying = false;
                    m_isEnded = false;
                    m_isError = false;
                    if (m_listener != null)
                        m_listener.onMediaStautsChange();
                }
            });
            // The message comes from the player's error if there is one; relayout follows so the
            // view is resized after the failure.
            m_mediaPlayer.setOnError(new Runnable()
            {
                @Override
                public void run()
                {
                    m_isPlaying = false;
                    m_isEnded = false;
                    m_isError = true;
                    if (m_mediaPlayer.getError() != null)
                    {
                        m_errorMessage = m_mediaPlayer.getError().toString();
                    } else
                    {
                        m_errorMessage = null;
                    }
                    if (m_listener != null)
                    {
                        m_listener.onMediaStautsChange();
                    }
                    relayoutCCChildren();
                }
            });
            // The player is attached last, after every callback has been registered.
            getNode().setMediaPlayer(m_mediaPlayer);
        } catch (Throwable t)
        {
            // a MediaException is reported to the listener only, other problems are logged too
            if (!(t instanceof MediaException))
                CLog.L.log(CLog.LL_INF, "Problem loading media content: " + t);
            // A failed load is reported like a player error: error flag set and the Throwable's
            // text kept as message.
            m_isPlaying = false;
            m_isEnded = false;
            m_isError = true;
            m_errorMessage = t.toString();
            if (m_listener != null)
                m_listener.onMediaStautsChange();
            return;
        } finally
        {
            // Runs on every path, including the null-URL return and the return in the catch block.
            relayoutCCChildren();
        }
    }

    public boolean isPlaying()
    {
        return m_isPlaying;
    }

    public boolean isEnded()
    {
        return m_isEnded;
    }

    public boolean isError()
    {
        return m_isError;
    }

    public String getErrorMessage()
    {
        return m_errorMessage;
    }

    public void play()
    {
        try
        {
            // Before any content is shown, m_mediaPlayer is null; the resulting exception is
            // caught and logged like any other failure.
            m_mediaPlayer.play();
        } catch (Throwable t)
        {
            CLog.L.log(CLog.LL_INF, "Problem loading media content: " + t);
        }
    }

    public void pause()
    {
        try
        {
            m_mediaPlayer.pause();
        } catch (Throwable t)
        {
            CLog.L.log(CLog.LL_INF, "Problem loading media content: " + t);
        }
    }

    public void stop()
    {
        try
        {
            m_mediaPlayer.stop();
        } catch (Throwable t)
        {
            CLog.L.log(CLog.LL_INF, "Problem loading media content: " + t);
        }
    }

    /**
     * Fit width and height are set to the full area; the aspect fit below chooses the actual size.
     */
    @Override
    protected void layoutCCChildren(int width, int height)
    {
        super.layoutCCChildren(width, height);

        getNode().setFitWidth(width);
        getNode().setFitHeight(height);
        if (m_media == null)
        {
            getNode().resizeRelocate(0, 0, width, height);
        } else
        {
            // scale media proportionally and center it
            int mediaWidth = m_media.getWidth();
            int mediaHeight = m_media.getHeight();
            double heightFactor = (double) height / (double) mediaHeight;
            double widthFactor = (double) width / (double) mediaWidth;
            double factor = widthFactor;
            if (heightFactor < widthFactor)
            {
                factor = heightFactor;
            }
            double factoredMediaWidth = mediaWidth * factor;
            double factoredMediaHeight = mediaHeight * factor;
            double x = (width - factoredMediaWidth) / 2.0;
            double y = (height - factoredMediaHeight) / 2.0;
            getNode().resizeRelocate(x, y, factoredMediaWidth, factoredMediaHeight);
        }

    }

}
