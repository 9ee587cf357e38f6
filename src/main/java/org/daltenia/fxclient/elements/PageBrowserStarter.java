/*
 * Starts the JavaFX client and carries it from launch to a shown page. start() collects launch
 * arguments into m_paramMap plus a server URL and a page path, resolves the style, works out the
 * first window bounds from the last saved position or from parameters, initialises the client
 * services, and shows the splash image in the outest pane. A short-lived thread then hands control
 * back to the FX thread, which builds the PageBrowser, swaps it in for the splash and sizes the
 * stage. The steps share the static m_url and m_page and the start coordinates, so
 * takeOverLastWindowPosition must run before initialize, and updateURLStyle must run before the
 * browser is created.
 */
package org.daltenia.fxclient.elements;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.daltenia.client.asynch.ClientMessageGenerator;
import org.daltenia.client.comm.http.DataTransfer;
import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.context.LocalClientConfigurationWindowPosition;
import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.resources.ClientLiteralsFromServer;
import org.daltenia.client.util.directupdate.FXDirectUpdateClient;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.client.version.Version;
import org.daltenia.clientfx.util.file.FXClassLoaderReader;
import org.daltenia.clientfx.util.valuemgmt.RectangleData;
import org.daltenia.fxclient.cccontrols.impl.BRUTEFORCE_UpdateTooltip;
import org.daltenia.fxclient.cccontrols.impl.CC_OKDialog;
import org.daltenia.fxclient.cccontrols.impl.CC_PageBrowser;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.CCPopupManager;
import org.daltenia.fxclient.controls.CCScalePane;
import org.daltenia.fxclient.controls.CCStyleExtensionManager;
import org.daltenia.fxclient.elements.util.SessionDefaultsReader;
import org.daltenia.fxclient.page.Page;

/**
 * JavaFX Application entry point, launched either through its own main or by the JavaFX launcher;
 * which path was taken changes where arguments come from and how the stage is sized.
 */
public class PageBrowserStarter extends Application {

    /**
     * Loaded from the classpath when the class initialises; updateSplashImage may replace it, and
     * the first scene takes its size.
     */
    static Image          s_splash      = new FXClassLoaderReader().readFXImage("org/daltenia/client/resources/splash.png", true);

    static String[]       s_args;

    /**
     * Set only by initArgs; when false, start() takes its arguments from getParameters() and does
     * not apply the computed bounds to the stage.
     */
    static boolean        s_startedThroughOwnMain = false;

    class DummyClass {

    };

    //------------------------------------------------------------------
    // parameter management
    //------------------------------------------------------------------
    Map<String, String>   m_paramMap      = new HashMap<String, String>();

    //------------------------------------------------------------------
    // screen controls
    //------------------------------------------------------------------
    Scene                 m_scene;
    /**
     * Stays null until startPageBrowser runs on the FX thread; the startmaximized retry loop
     * checks for that.
     */
    PageBrowser           m_pageBrowser;
    ImageView             m_imageView;
    /**
     * Stays null until start() reaches the pane setup, so getOutestPane returns null before then.
     */
    StackPane             m_outestPane;

    //-----------------------------------------------
    // ui settings
    //-----------------------------------------------
    String                m_title         = "CaptainCasa Enterprise Client FX";
    String                m_style         = "defaultfx";

    /**
     * Static server part of the start URL, e.g. scheme and host without a trailing slash; together
     * with m_page it is the key for session defaults, saved window position and literals.
     */
    static String         m_url           = null;
    /**
     * Page path with a leading slash; updateURLStyle may append a ccstyle query parameter.
     */
    static String         m_page          = null;

    //------------------------------------------------------------------
    // start window position
    //------------------------------------------------------------------
    boolean               m_startUseLastWindowPosition = false;
    int                   m_startWidth    = 1200;
    int                   m_startHeight   = 800;
    /**
     * Null means no x chosen yet; initialize then centres the window on the primary screen.
     */
    Integer               m_startX        = null;
    Integer               m_startY        = null;
    /**
     * Set by takeOverLastWindowPosition when a saved position exists; read by initialize to decide
     * whether to recompute the bounds.
     */
    boolean               m_startCoordinatesTakenOverFromLastPosition =
        false;

    /**
     * main methode 
     */
    public static void main(String[] args) {
        // initArgs must come before launch so that s_startedThroughOwnMain is already true when
        // start() runs.
        initArgs(args);
        launch(args);
    }

    /**
     * Stores the arguments and marks the application as started through its own main.
     */
    static public void initArgs(String[] args) {
        // Callable before Application.launch, so start() uses these arguments and the positioning
        // of the own-main path.
        s_args = args;
        s_startedThroughOwnMain = true;
    }

    /**
     * Outest pane, containing the splash image first and the page browser then.
     */
    public StackPane getOutestPane() {
        return m_outestPane;
    }

    public void start(final Stage primaryStage) {

        BRUTEFORCE_UpdateTooltip.updateCustomTooltipBehavior(750, 100000, 200);

        CCPopupManager.registerPrimaryStage(primaryStage);

        //------------------------------------------------------------------
        // gather start parameters
        //------------------------------------------------------------------
        addLaunchArguments();
        // After addLaunchArguments, s_args is null only when main itself received null; in that
        // case m_url and m_page stay unset.
        if (s_args != null)
            parseStartParams();

        // update parameter map for value-external parameters
        ValueManager.updateParameterMap(m_paramMap);
        
        //------------------------------------------------------------------
        // resolve style
        //
        // Order of application (later ones override earlier ones):
        //    1st: Server definitions from root page
        //    2nd: Client parameter
        //    3rd: Parameter in URL for page
        //------------------------------------------------------------------
        String style = SessionDefaultsReader.getInstance (m_url + m_page).getStyle ();
        // Example: a server default of style A and a client parameter style=B give B, unless the
        // page URL itself names a style.
        if ( style != null )
            m_style = style;
        String style2 = m_paramMap.get ( "style" );
           if ( style2 != null )
            m_style = style2;
        String style3 = CC_PageBrowser.findStyleFromURL (m_page);
        if ( style3 != null )
            m_style = style3;

        //------------------------------------------------------------------
        // put last window position as initial start values
        //------------------------------------------------------------------
        takeOverLastWindowPosition(primaryStage);

        //------------------------------------------------------------------
        // make sure style information is put into URL
        //------------------------------------------------------------------
        updateURLStyle();

        //------------------------------------------------------------------
        // initialize style extensions
        //------------------------------------------------------------------
        CCStyleExtensionManager.getInstance(m_style, Page.findFullRootUrlNS(m_url, m_page));

        //------------------------------------------------------------------
        // initiaize CCFX and start related services fomr ClientFX library 
        //------------------------------------------------------------------
        CCFxUtil.initialize();
        LocalClientConfiguration.initialize();
        LocalClientConfiguration.initClientParameters(m_paramMap);
        ClientMessageGenerator.initialize();
        FXDirectUpdateClient.initialize();

        //------------------------------------------------------------------
        // do the reset of the initializtions
        //------------------------------------------------------------------
        initialize(primaryStage, m_paramMap);
        Version.logVersion();

        // Runs before the scene is built, because the scene takes its size from s_splash.
        updateSplashImage(m_url, m_page, m_paramMap);

        //------------------------------------------------------------------
        // re-position stage
        //------------------------------------------------------------------
        if (s_startedThroughOwnMain) {
            // Stage style was fixed in initialize; an undecorated stage is left at its default
            // position here.
            if (primaryStage.getStyle() == StageStyle.DECORATED) {
                primaryStage.setX(m_startX);
                primaryStage.setY(m_startY);
                primaryStage.setWidth(m_startWidth);
                primaryStage.setHeight(m_startHeight);
            }
        }

        //------------------------------------------------------------------
        // title
        //------------------------------------------------------------------
        primaryStage.setTitle(m_title);

        //------------------------------------------------------------------
        // set up outest pane (containing the splash screen initially and 
        // containing page browser then
        //------------------------------------------------------------------
        m_outestPane = new StackPane();
        m_outestPane.getStyleClass().add("cc_outest");
        CCFxUtil.initializeStyle(m_outestPane, m_style, Page.findFullRootUrlNS(m_url, m_page));
        // The scene starts at the splash image size; startPageBrowser2 sets the real bounds later.
        m_scene = new Scene(m_outestPane, s_splash.getWidth(), s_splash.getHeight());

        //------------------------------------------------------------------
        // SHOW SPLASH IMAGE
        //------------------------------------------------------------------
        primaryStage.setScene(m_scene);
        primaryStage.show();

        //------------------------------------------------------------------
        // display first the splash image
        //------------------------------------------------------------------
        m_imageView = new ImageView();
        m_imageView.setImage(s_splash);
        m_outestPane.getChildren().add(m_imageView);

        //------------------------------------------------------------------
        // set up the runnable that is executed plainly with "this"
        //------------------------------------------------------------------
        Runnable spb = new Runnable() {
            @Override
            public void run() {
                // Runs on the FX thread through CCFxUtil.invokeLater in spbInThrea.
                startPageBrowser(primaryStage);
            }

        };

        //------------------------------------------------------------------
        // start executing runnable "plainly" asynchronously to component visualisation above
        // without making use of task approach in service of Application class !!!
        //------------------------------------------------------------------
        Runnable spbInThrea = new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits 100 ms off the FX thread before queuing the browser build, so the
                    // splash stage shown above comes first; an interruption is ignored and the
                    // build is still queued.
                    Thread.sleep(100);
                } catch (Throwable t) {

                }
                CCFxUtil.invokeLater(spb);
            }

        };
        new Thread(spbInThrea).start();

    }

    private void startPageBrowser(final Stage primaryStage) {
        m_pageBrowser = new PageBrowser(primaryStage);
        // Uses m_page, which by now carries the ccstyle parameter.
        ClientLiteralsFromServer.init(m_url + m_page);
        m_pageBrowser.init(primaryStage, m_url, m_page, m_style, true, false);
        // The swap from splash to browser is deferred through invokeMuchLater rather than done in
        // this call.
        CCFxUtil.invokeMuchLater(new Runnable() {
            public void run() {
                startPageBrowser2(primaryStage);
            }
        });
    }

    private void startPageBrowser2(final Stage primaryStage) {
        // Removes the splash ImageView, so the outest pane holds only the page browser.
        m_outestPane.getChildren().clear();
        m_outestPane.getChildren().add(m_pageBrowser);

        // Own main: re-applies the computed bounds, which the splash-sized scene set aside;
        // otherwise the pane is fitted to the stage's current size on a later FX pulse and the
        // sizes are logged.
        if (s_startedThroughOwnMain) {
            primaryStage.setX(m_startX);
            primaryStage.setY(m_startY);
            primaryStage.setWidth(m_startWidth);
            primaryStage.setHeight(m_startHeight);
        } else {
            CCFxUtil.invokeLater(new Runnable() {
                public void run() {
                    CLog.L.log(CLog.LL_INF, "Stage width : " + primaryStage.getWidth());
                    CLog.L.log(CLog.LL_INF, "Stage height: " + primaryStage.getHeight());

                    CLog.L.log(CLog.LL_INF, "Scene width : " + m_scene.getWidth());
                    CLog.L.log(CLog.LL_INF, "Scene height: " + m_scene.getHeight());

                    m_outestPane.resizeRelocate(0, 0, primaryStage.getWidth(), primaryStage.getHeight());
                }
            });
        }

        // A failure to set the icon is logged at info level and does not stop startup.
        try {
            CCFxUtil.applyStageIcon(primaryStage, m_pageBrowser.getPageContainer().getPage());
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_INF, "Problem when setting stage icon: " + t.toString(), t);
        }
    }

    /**
     * Fills m_url, m_page and m_paramMap from s_args in one of two forms: a url= argument, or the
     * server and the page as the first two arguments; any exception is logged and the fields keep
     * what was set so far.
     */
    private void parseStartParams() {
        try {
            //------------------------------------------------------------------
            // parse URL argument
            //------------------------------------------------------------------
            if (s_args != null) {
                try {
                    for (String arg : s_args) {
                        if (arg.startsWith("url=")) {
                            String url = arg.substring("url=".length());
                            int index = 0;
                            index = url.indexOf('/', index);
                            index = url.indexOf('/', index + 1);
                            index = url.indexOf('/', index + 1);
                            m_url = url.substring(0, index);
                            m_page = url.substring(index);
                            break;
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            //------------------------------------------------------------------
            // treat params given directly as command line arguments
            //------------------------------------------------------------------
            if (m_url == null) {
                if (s_args != null && s_args.length >= 2) {
                    m_url = s_args[0];
                    if ( m_url.endsWith ( "/" ))
                        m_url = m_url.substring ( 0, m_url.length()-1 );
                    m_page = s_args[1];
                    if (!m_page.startsWith("/"))
                        m_page = "/" + m_page;
                    for (int i = 2; i < s_args.length; i++) {
                        String arg = s_args[i];
                        int indexEQ = arg.indexOf('=');
                        // Only arguments whose first '=' sits after at least one character become
                        // parameters; a later duplicate key overwrites an earlier one.
                        if (indexEQ > 0) {
                            String key = arg.substring(0, indexEQ);
                            String value = arg.substring(indexEQ + 1);
                            m_paramMap.put(key, value);
                            CLog.L.log(CLog.LL_INF, "Page parameter: " + key + " / " + value);
                        }
                    }
                }
            } else {
                if (s_args != null) {
                    // In the url= form every argument is scanned, so the url= argument itself also
                    // ends up in the map under the key url.
                    for (int i = 0; i < s_args.length; i++) {
                        String arg = s_args[i];
                        int indexEQ = arg.indexOf('=');
                        if (indexEQ > 0) {
                            String key = arg.substring(0, indexEQ);
                            String value = arg.substring(indexEQ + 1);
                            m_paramMap.put(key, value);
                            CLog.L.log(CLog.LL_INF, "Page parameter: " + key + " / " + value);
                        }
                    }
                }
            }

            //------------------------------------------------------------------
            // analyze page for client parameters
            //------------------------------------------------------------------
            CLog.L.log(CLog.LL_INF, "Analyzing page for client parameters: " + m_page);
            // Runs after the command-line parameters are in the map.
            ValueManager.addURLClientParametersToParameterMap(m_page, m_paramMap);

        } catch (Throwable t) {
            CLog.L.log(CLog.LL_ERR, "Error when starting PageBrowserStarter", t);
        }
    }

    /**
     * Appends the resolved style to m_page as ccstyle. Example: /app/p with defaultfx becomes
     * /app/p?ccstyle=defaultfx, and /app/p?a=1 becomes /app/p?a=1&ccstyle=defaultfx.
     */
    private void updateURLStyle() {
        if (m_style == null)
            return;
        // A ccstyle already in the page is left alone, so the style is never appended twice.
        if (m_page.contains("ccstyle="))
            return;

        if (m_page.indexOf('?') > 0)
            m_page += "&ccstyle=" + m_style;
        else
            m_page += "?ccstyle=" + m_style;
    }

    /**
     * Applies client parameters to the stage and the start fields: log level, decoration, start
     * bounds, delayed maximising, scale, title and the client log file handler.
     */
    private void initialize(Stage primaryStage, Map<String, String> paramMap) {
        //-----------------------------------------------
        // logging level
        //-----------------------------------------------
        String logLevelValue = paramMap.get("loglevel");
        if (logLevelValue != null) {
            try {
                // Level.parse accepts level names or integer values; an unparsable value prints
                // its stack trace and leaves the level unchanged.
                CLog.setLevel(Level.parse(logLevelValue));
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        //-----------------------------------------------
        // decoration
        //-----------------------------------------------
        String undecoratedValue = paramMap.get("undecorated");
        // Only the exact value "true" gives an undecorated stage; anything else, or no value,
        // gives a decorated one.
        if (undecoratedValue != null && "true".equals(undecoratedValue)) {
            primaryStage.initStyle(StageStyle.UNDECORATED);
        } else {
            primaryStage.initStyle(StageStyle.DECORATED);
        }

        //-----------------------------------------------
        // calculate centered window size and position 
        //-----------------------------------------------
        String useLastPositionValue = paramMap.get("startuselastwindowposition");
        if ("true".equals(useLastPositionValue))
            m_startUseLastWindowPosition = true;
        // Bounds are recomputed unless a saved position was taken over and
        // startuselastwindowposition is true. When only a saved position exists, its x and y stay
        // in place because the centring below fills only null coordinates, though the parameters
        // can still override them.
        if (!m_startCoordinatesTakenOverFromLastPosition || !m_startUseLastWindowPosition) {
            RectangleData screenRect = CCFxUtil.findPrimaryScreen();
            String startValue;
            startValue = paramMap.get("startwidth");
            if (startValue != null) {
                // "max" takes the primary screen's width and its x, so the window spans that
                // screen horizontally; a startx given as well still wins because it is read
                // afterwards.
                if (!"max".equals(startValue)) {
                    // The second argument matches the field's initial width.
                    m_startWidth = ValueManager.decodeInt(startValue, 1200);
                } else {
                    m_startWidth = screenRect.width;
                    m_startX = screenRect.x;
                }
            }
            startValue = paramMap.get("startheight");
            if (startValue != null) {
                if (!"max".equals(startValue)) {
                    m_startHeight = ValueManager.decodeInt(startValue, 800);
                } else {
                    m_startHeight = screenRect.height;
                    m_startY = screenRect.y;
                }
            }
            startValue = paramMap.get("startx");
            if (startValue != null)
                m_startX = ValueManager.decodeInt(startValue, 0);
            startValue = paramMap.get("starty");
            if (startValue != null)
                m_startY = ValueManager.decodeInt(startValue, 0);
            // Centres on the primary screen. Example: screen x 0 and width 1920 with a width of
            // 1200 give x = 0 + 960 - 600 = 360; height 1080 with 800 gives y = 540 - 400 = 140.
            if (m_startX == null)
                m_startX = screenRect.x + screenRect.width / 2 - m_startWidth / 2;
            if (m_startY == null)
                m_startY = screenRect.y + screenRect.height / 2 - m_startHeight / 2;
        }

        //-----------------------------------------------
        // startmaximized
        //-----------------------------------------------
        String startMaximizedValue = paramMap.get("startmaximized");
        if ("true".equals(startMaximizedValue)) {

            // First try after 100 ms, then retries every 50 ms, with no upper limit, until the
            // page browser's glass pane is in a scene and maximizeStage reports success.
            CCFxUtil.invokeWithDelay(new Runnable() {
                public void run() {
                    if (m_pageBrowser != null && m_pageBrowser.getGlassPane() != null && m_pageBrowser.getGlassPane().getScene() != null) {
                        boolean success = m_pageBrowser.getGlassPane().maximizeStage();
                        if (!success) {
                            CCFxUtil.invokeWithDelay(this, 50);
                        }
                    } else {
                        CCFxUtil.invokeWithDelay(this, 50);
                    }
                }
            }, 100);

        }

        //-----------------------------------------------
        // scale
        //-----------------------------------------------
        String scaleValue = paramMap.get("scale");
        if (scaleValue != null) {
            double d = ValueManager.decodeDouble(scaleValue, 1d);
            // A value of exactly 1 leaves the scale untouched.
            if (d != 1)
                CCScalePane.updateScale(d);
        }

        //-----------------------------------------------
        // title
        //-----------------------------------------------
        String titleValue = paramMap.get("title");
        if (titleValue != null)
            m_title = titleValue;

        //-----------------------------------------------
        // add client log file handler (logs written to client file system)
        //-----------------------------------------------
        CLog.addCLientLogFileHandler(paramMap);
    }

    /**
     * Replaces s_splash first from a classpath resource named by splashimage, then from an HTTP
     * download named by splashimagehttp, so the HTTP image wins when both load; each failure is
     * logged and keeps the previous image.
     */
    private void updateSplashImage(String urlServer, String urlAddress, Map<String, String> paramMap) {
        //-----------------------------------------------
        // treat splash image parameters
        //-----------------------------------------------
        try {
            String splashScreenName = paramMap.get("splashimage");
            if (splashScreenName != null) {
                CLog.L.log(CLog.LL_INF, "Splash image is overridden by splashimage: " + splashScreenName);
                Image splashImage = new FXClassLoaderReader().readFXImage(splashScreenName, true);
                if (splashImage == null)
                    CLog.L.log(CLog.LL_WAR, "Splash image is not available: " + splashScreenName);
                else
                    s_splash = splashImage;
            }
        } catch (Throwable th) {
            CLog.L.log(CLog.LL_INF, "Problems loading splash image: " + paramMap.get("splashimage"));
        }

        try {
            String splashImageHttp = paramMap.get("splashimagehttp");
            if (splashImageHttp != null) {
                CLog.L.log(CLog.LL_INF, "Splash image is overridden by splashimagehttp: " + splashImageHttp);
                // The image is read relative to the first path segment of the page. Example: page
                // /app/p?ccstyle=x has its second slash at 4, so the URL is server + /app/ + name;
                // with no second slash, indexSecSlash is -1 and the name follows the server
                // directly.
                int indexSecSlash = urlAddress.indexOf('/', 1);
                String url = urlServer + urlAddress.substring(0, indexSecSlash + 1) + splashImageHttp;
                CLog.L.log(CLog.LL_INF, "Reading splash image from URL: " + url);
                DataTransfer dt = new DataTransfer(null, null, null);
                dt.readBytesFromURL(url);
                byte[] imageBytes = dt.getResponseBytes();
                // A null or empty response keeps the current splash image.
                if (imageBytes != null && imageBytes.length != 0) {
                    s_splash = new Image(new ByteArrayInputStream(imageBytes));
                }
            }
        } catch (Throwable th) {
            CLog.L.log(CLog.LL_INF, "Problems loading splash image via http", th);
        }
    }

    private void addLaunchArguments() {

        // Under the JavaFX launcher the unnamed parameters become s_args; named ones of the form
        // --key=value are not included by getUnnamed().
        if (!s_startedThroughOwnMain) {
            List<String> args = getParameters().getUnnamed();
            s_args = new String[args.size()];
            args.toArray(s_args);
        }

    }

    private void informUserDebugLevel() {
        // Shows the warning dialog only when the debug log level is loggable.
        if (CLog.L.isLoggable(CLog.LL_DBG))
            infomrUserDebugLevelExecute();
    }

    private void infomrUserDebugLevelExecute() {
        CC_OKDialog.showAndWait(null, ClientLiterals.getLit("debugleveluserwarning"), null, null);
    }

    private void takeOverLastWindowPosition(Window w) {
        // Keyed by m_url + m_page before updateURLStyle runs, so the key holds ccstyle only if the
        // start URL already had it.
        LocalClientConfigurationWindowPosition.WindowPosition wp = LocalClientConfigurationWindowPosition.readWindowPosition(m_url + m_page, "CCPRIMARYSTAGE");
        if (wp != null) {
            //---------------------------------------------
            // if window is maximized, reset it to smaller position (on width and height)
            //---------------------------------------------
            if (wp.maximized) {
                // The startmaximized entry is read later by initialize, so a window saved while
                // maximized opens maximized again.
                m_paramMap.put("startmaximized", "true");
                // Shrinks the saved maximized bounds so the window has a smaller restore size.
                // Example: 0,0 at 1920x1080 becomes 100,100 at 1720x880; a width or height that
                // drops to zero or below becomes 200.
                wp.left += 100;
                wp.width -= 200;
                wp.top += 100;
                wp.height -= 200;
                if (wp.width <= 0)
                    wp.width = 200;
                if (wp.height <= 0)
                    wp.height = 200;
            }

            //---------------------------------------------
            // keep position and size within the screen
            //---------------------------------------------
            RectangleData gdRect = CCFxUtil.findScreen(wp.left, wp.top);

            m_startX = wp.left;
            m_startY = wp.top;
            m_startWidth = wp.width;
            m_startHeight = wp.height;

            if (m_startWidth > gdRect.getWidth())
                m_startWidth = gdRect.getWidth();
            if (m_startHeight > gdRect.getHeight())
                m_startHeight = gdRect.getHeight();

            if (m_startX < gdRect.x)
                m_startX = gdRect.x;
            if (m_startY < gdRect.y)
                m_startY = gdRect.y;

            // Pushes the window back inside the right and bottom edges. Example: x 1800 and width
            // 400 on a screen spanning 0 to 1920 give x = 1920 - 400 = 1520.
            if (m_startX + m_startWidth > gdRect.x + gdRect.width)
                m_startX = gdRect.x + gdRect.width - m_startWidth;
            if (m_startY + m_startHeight > gdRect.y + gdRect.height)
                m_startY = gdRect.y + gdRect.height - m_startHeight;

            // Also set when the saved window was maximized, so initialize keeps these bounds
            // whenever startuselastwindowposition is true.
            m_startCoordinatesTakenOverFromLastPosition = true;
        }
    }
}
