/*
 * Turns a comma-separated paint description into JavaFX shape, text, image and grid nodes that
 * form the background layer of an owning CC_Control. Each command is split into a method name,
 * optional underscore condition suffixes (parsed into cached DrawConditions) and parameters, and
 * paintCommand maps it to one node, a list of nodes, or nothing. The children list is kept in four
 * stacked bands (pre, normal, post, final). Keyed pre and post commands added from outside
 * therefore survive each rebuild of the base paint, while normal and final nodes are replaced.
 * Each node keeps its coordinates as strings and resolves them against the owner's current size in
 * its own repaint, hiding itself when its conditions fail.
 */
package org.daltenia.fxclient.cccontrols;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.clientfx.util.valuemgmt.FXValueManager;
import org.daltenia.clientfx.util.valuemgmt.FontValueManager;
import org.daltenia.clientfx.util.valuemgmt.RectangleData;
import org.daltenia.fxclient.cccontrols.impl.CC_ComboBox;
import org.daltenia.fxclient.cccontrols.impl.CC_ComboField;
import org.daltenia.fxclient.cccontrols.impl.CC_ComboFormattedField;
import org.daltenia.fxclient.cccontrols.impl.CC_PasswordField;
import org.daltenia.fxclient.cccontrols.impl.CC_Spinner;
import org.daltenia.fxclient.cccontrols.impl.CC_TextToggleBase;
import org.daltenia.fxclient.cccontrols.impl.CC_TextToggleComboField;
import org.daltenia.fxclient.controls.CCImageViewWrapper;
import org.daltenia.fxclient.controls.CCStyleExtensionManager;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Static fields (condition cache, sort image width, anchor names) are shared by every instance,
 * while instance fields hold one owner's paint strings and built nodes. Every child added to this
 * pane must implement IRepaint, because the rebuild and removal loops cast each child to it.
 */
public class CC_Bgpaint extends Pane implements ICCConstants
{
    /**
     * Stacking bands of children: later bands sit later in the children list and are drawn over
     * earlier ones, so the bottom-to-top order is PRE, NORMAL, POST, FINAL.
     */
    public static enum PHASE
    {
        PRE, NORMAL, POST, FINAL
    };

    /**
     * Carries the possibly rewritten method name and parameter array out of convertBGCommand in a
     * single return value.
     */
    private static class MethodAndParams
    {
        String i_method;

        String[] i_params;
    }

    /**
     * Cached sort image width in pixels; -1 means not measured yet, and findSortImageWidth fills
     * it on first use with an even value.
     */
    public static int IMAGE_SORT_WIDTH = -1;

    /**
     * Resource names handed to the image loader by paintSort; the down image is also the one
     * measured by findSortImageWidth.
     */
    public static String IMAGE_SORT_UP = "/eclntjsfserver/images/sort_up.png";

    public static String IMAGE_SORT_DOWN = "/eclntjsfserver/images/sort_down.png";

    /**
     * Anchor names understood by shiftByAnchor and findRotationPoint: each names which point of an
     * item's box is placed on the given x/y, and convertBGPos produces them from position
     * keywords.
     */
    public static String ANCHOR_LEFTTOP = "lefttop";

    public static String ANCHOR_LEFTMIDDLE = "leftmiddle";

    public static String ANCHOR_LEFTBOTTOM = "leftbottom";

    public static String ANCHOR_CENTERTOP = "centertop";

    public static String ANCHOR_CENTERMIDDLE = "centermiddle";

    public static String ANCHOR_CENTERBOTTOM = "centerbottom";

    public static String ANCHOR_RIGHTTOP = "righttop";

    public static String ANCHOR_RIGHTMIDDLE = "rightmiddle";

    public static String ANCHOR_RIGHTBOTTOM = "rightbottom";

    private static String SELECTION_BGPAINT = null;

    /**
     * Per-instance gradient colors read from the style extension manager in the constructor;
     * select() and rollover() without parameters fill the whole area with them as a vertical
     * gradient.
     */
    private String COLOR_SELECT1;

    private String COLOR_SELECT2;

    private String COLOR_ROLLOVER1;

    private String COLOR_ROLLOVER2;

    private static int s_lastSelectGradientPaintHeight = -1;

    private static String s_lastSelectGradientPaintSelectionColor1 = null;

    private static String s_lastSelectGradientPaintSelectionColor2 = null;

    private static Color COL_ROLLOVER1;

    private static Color COL_ROLLOVER2;

    private static int s_lastRolloverGradientPaintHeight = -1;

    /**
     * Public colors decoded once when the class is loaded.
     */
    public static Color COL_DISABLED = FXValueManager.decodeColor("#00000010");

    public static Color COL_FOCUSBORDER = FXValueManager.decodeColor("#00000040");

    public static Color COL_TRANSPARENT = FXValueManager.decodeColor("#FFFFFF00");

    public static Color COL_ODDBACKGROUND = FXValueManager.decodeColor("#00000008");

    /**
     * Nodes built from m_bgpaint for the normal phase, in command order; an entry is an IRepaint
     * node, a list of nodes (sort markers) or null for commands that draw nothing, and insertion
     * skips nulls. Set back to null at the start of every rebuild.
     */
    List<Object> m_normalBgpaintCommandObjects = null;

    /**
     * Nodes built for _final commands whose conditions held at rebuild time, in command order;
     * same entry rules as the normal list.
     */
    List<Object> m_finalBgpaintCommandObjects = null;

    /**
     * Raw, unexpanded pre-phase command strings by caller key; the same key is stored on every
     * node built from the string, which is how removal finds those nodes again.
     */
    Map<String, String> m_preBgpaintCommandStrings = null;

    /**
     * Raw post-phase command strings by caller key, used the same way as the pre map.
     */
    Map<String, String> m_postBgpaintCommandStrings = null;

    /**
     * Parsed condition suffixes keyed by the full method name such as rectangle_focus; static, so
     * all instances share these DrawConditions objects, which are not changed after construction,
     * and entries are never removed.
     */
    static Map<String, DrawConditions> s_drawConditions = new HashMap<String, DrawConditions>();

    /**
     * Loader used to fetch images for image commands and to reach the style extension manager.
     */
    IImageLoader m_imageLoader;

    /**
     * Control whose size, focus, enabled state, mouse position and content decide where and
     * whether each node is drawn.
     */
    CC_Control m_owningComponent;

    /**
     * Needs both arguments: the style lookups below already go through the loader, and node
     * constructors later use the owner. The four colors are looked up once and kept in fields for
     * the life of this instance.
     */
    public CC_Bgpaint( IImageLoader imageLoader, CC_Control owningComponent )
    {
        m_imageLoader = imageLoader;
        m_owningComponent = owningComponent;
        COLOR_SELECT1 = getStyleExtensionManager().getStyleValue( "gridselectioncolor1", "#FFC00020" );
        COLOR_SELECT2 = getStyleExtensionManager().getStyleValue( "gridselectioncolor2", "#FFC00040" );
        COLOR_ROLLOVER1 = getStyleExtensionManager().getStyleValue( "SV_gridrollovercolor1", "#C0C0D050" );
        COLOR_ROLLOVER2 = getStyleExtensionManager().getStyleValue( "SV_gridrollovercolor2", "#C0C0D008" );
    }

    /**
     * Releases the owner, the loader and every node. repaintExecute and the node constructors
     * dereference the owner, so no layout or new paint may reach this pane afterwards.
     */
    public void destroy()
    {
        m_owningComponent = null;
        m_imageLoader = null;
        getChildren().clear();
    }

    /**
     * Replaces Pane's own layout: children are not sized by the pane but place themselves in their
     * repaint methods, which every layout pass triggers here.
     */
    @Override
    protected void layoutChildren()
    {
        repaintExecute();
    }

    /**
     * True once a norollover() command was processed while building the base paint; cleared only
     * when a different base string arrives through updateBgpaint(String).
     */
    public boolean getBgpaintContainsNorollover()
    {
        return m_bgpaintContainsNorollover;
    }

    public String getBgpaint()
    {
        return m_bgpaint;
    }

    /**
     * Corner radius used by background, disabled and focuscolors to switch to rounded rectangles,
     * and by border for its arc; zero means square corners.
     */
    public int getBackgroundRadius()
    {
        return m_backgroundRadius;
    }

    /**
     * Rebuilds the normal and final bands on every call, even when the value is unchanged, because
     * the radius is baked into the nodes when they are created.
     */
    public void setBackgroundRadius( int backgroundRadius )
    {
        m_backgroundRadius = backgroundRadius;
        updateBgpaint();
    }

    /**
     * Only schedules a layout pass; the positioning itself runs in layoutChildren. With no
     * children there is nothing to place, so no layout is requested.
     */
    public void repaint()
    {
        if ( getChildren().size() > 0 )
        {
            requestLayout();
        }
    }

    /**
     * Does nothing until the owner reports its bounds set, since every node resolves percentages
     * against the owner's width and height.
     */
    private void repaintExecute()
    {
        if ( !m_owningComponent.getBoundsSet() )
            return;
        for ( Node child : getChildrenUnmodifiable() )
        {
            // Grids are stretched to this pane first because BGPGrid.repaint reads its own width
            // and height for line lengths; the resize must precede the repaint call below.
            if ( child instanceof BGPGrid )
                child.resizeRelocate( 0, 0, getWidth(), getHeight() );
            if ( child instanceof IRepaint )
            {
                ((IRepaint)child).repaint();
            }
        }
        // When the owner sits inside a CC_TextToggleBase, that parent's background is laid out
        // again too, so the parent's drawing reflects the owner's new state.
        if ( m_owningComponent.getCCParent() != null && (m_owningComponent.getCCParent() instanceof CC_TextToggleBase ) )
            m_owningComponent.getCCParent().getBgpaint().repaint();
    }

    //
    // m_bgpaint string is the base paint
    //
    String m_bgpaint;

    /**
     * Read when nodes are built, not at repaint, so changing it requires the rebuild that
     * setBackgroundRadius performs.
     */
    private int m_backgroundRadius = 0;

    /**
     * Flags set by the nohighlighttext, nodisabled and norollover commands while the base paint is
     * built, and reset together before each new base string is painted.
     */
    private boolean m_bgpaintContainsNohighlighttext = false;

    private boolean m_bgpaintContainsNodisabled = false;

    private boolean m_bgpaintContainsNorollover = false;

    /**
     * An equal string is ignored, so repeated identical calls cost nothing and keep existing
     * nodes.
     */
    public void updateBgpaint( String bgpaint )
    {
        if ( ValueManager.checkIfStringsAreEqual( m_bgpaint, bgpaint ) )
            return;
        m_bgpaint = bgpaint;
        if ( m_bgpaint != null )
        {
            // Rewrites shorthand into conditional forms handled by DrawConditions: writeifempty(
            // becomes write_empty(, drawn only while the owner's content is empty, and
            // focuscolors( becomes focuscolors_focus(, drawn only while the owner has focus.
            m_bgpaint = m_bgpaint.replace( "writeifempty(", "write_empty(" );
        }
        if ( m_bgpaint != null )
        {
            m_bgpaint = m_bgpaint.replace( "focuscolors(", "focuscolors_focus(" );
        }
        // Reset before the rebuild so the flags describe only the new string; paintCommand sets
        // them again for commands it finds.
        m_bgpaintContainsNohighlighttext = false;
        m_bgpaintContainsNodisabled = false;
        m_bgpaintContainsNorollover = false;
        updateBgpaint();
    }

    /**
     * Rebuilds the normal and final bands while leaving pre and post nodes in place. The order
     * matters: old nodes are removed, new ones are built by paintBackground, then insert positions
     * are taken from the pre and post nodes still present.
     */
    private void updateBgpaint()
    {
        //
        // take out all children objects that have been added in normal or final phase
        //
        for ( int i = getChildren().size() - 1; i >= 0; i-- )
        {
            // The loop runs backwards so removals do not shift indexes still to be visited; the
            // cast assumes every child implements IRepaint.
            IRepaint r = (IRepaint)getChildren().get( i );

            if ( r.getPhase() == PHASE.NORMAL || r.getPhase() == PHASE.FINAL )
                getChildren().remove( i );
        }

        // Cleared so paintBackground starts new lists; if it fails before building anything they
        // stay null and nothing is inserted.
        m_normalBgpaintCommandObjects = null;
        m_finalBgpaintCommandObjects = null;

        paintBackground();

        //
        // determine insert index for normal and final phase
        // by checking if pre.. or post... objects exist
        //
        int insertIndexNormal = -1;
        int insertIndexFinal = -1;
        // Example: children PRE, PRE, POST. Index 0 sets both indexes to 1, index 1 sets both to
        // 2, index 2 is POST so the normal index stays 2 and the final index becomes 3. Normal
        // nodes then go between the pre and post nodes, final nodes after the post node. With no
        // pre or post nodes both stay -1 and become 0.
        for ( int i = 0; i < getChildren().size(); i++ )
        {
            IRepaint r = (IRepaint)getChildren().get( i );

            if ( r.getPhase() == PHASE.PRE )
            {
                insertIndexNormal = i + 1;
                insertIndexFinal = i + 1;
            }
            if ( r.getPhase() == PHASE.POST )
            {
                // Only the first POST node fixes the normal index, so later post nodes cannot push
                // normal nodes above earlier post nodes.
                if ( insertIndexNormal == -1 )
                    insertIndexNormal = i;
                insertIndexFinal = i + 1;
            }
        }
        if ( insertIndexNormal < 0 )
            insertIndexNormal = 0;
        if ( insertIndexFinal < 0 )
            insertIndexFinal = 0;

        //
        // important to add the objects in the correct sequence
        //
        if ( m_finalBgpaintCommandObjects != null )
        {
            // Final nodes are inserted before normal ones because their index lies at or after the
            // normal index; inserting normal nodes first would shift the post nodes right and
            // leave the final index pointing inside the post band. Walking each list backwards
            // while inserting at one fixed index keeps the nodes in their original order.
            for ( int i = m_finalBgpaintCommandObjects.size() - 1; i >= 0; i-- )
            {
                insertBgpaintObject( m_finalBgpaintCommandObjects.get( i ), insertIndexFinal );
            }
        }

        //
        // important to add the objects in the correct sequence
        //
        if ( m_normalBgpaintCommandObjects != null )
        {
            for ( int i = m_normalBgpaintCommandObjects.size() - 1; i >= 0; i-- )
            {
                insertBgpaintObject( m_normalBgpaintCommandObjects.get( i ), insertIndexNormal );
            }
        }

        // Requests layout so the new nodes get their positions from the owner's current size.
        repaint();
    }

    /**
     * Adds a single node at index or, for a list, recurses through it backwards so its members
     * keep their order at that position; null and any other object are skipped without error.
     */
    private void insertBgpaintObject( Object bgpaintObject, int index )
    {
        if ( bgpaintObject instanceof IRepaint )
        {
            getChildren().add( index, (Node)bgpaintObject );
        }
        else if ( bgpaintObject instanceof List )
        {
            for ( int i = ((List)bgpaintObject).size() - 1; i >= 0; i-- )
            {
                insertBgpaintObject( ((List)bgpaintObject).get( i ), index );
            }
            return;
        }
    }

    /**
     * Registers a keyed command string drawn beneath all other bands. Re-adding an equal string
     * for a key does nothing, while a different one first removes the key's old nodes. On the very
     * first call the map is created and no comparison is made. This method neither rebuilds the
     * other bands nor requests layout.
     */
    public void addPreBgpaintCommand( String key, String c )
    {
        if ( m_preBgpaintCommandStrings == null )
        {
            m_preBgpaintCommandStrings = new HashMap<String, String>();
        }
        else
        {
            String existingC = m_preBgpaintCommandStrings.get( key );
            if ( ValueManager.checkIfStringsAreEqual( c, existingC ) )
                return;
            removePreBgpaintCommand( key );
        }
        m_preBgpaintCommandStrings.put( key, c );
        // error(), mandatory() and mandatoryalways() are expanded before splitting, so the map
        // keeps the unexpanded text while the nodes reflect the expansion.
        c = enrichBgpaint( c );
        String[] commands = ValueManager.decodeCSV( c );
        for ( String command : commands )
        {
            String method = ValueManager.decodeMethodName( command );
            // Strips condition suffixes: for example rectangle_focus gives the method rectangle
            // plus a focus-only condition.
            DrawConditions drawConditions = analyzeCommand( method );
            method = drawConditions.getCommand();
            String[] ps = ValueManager.decodeMethodParams( command );
            Object repaintObject = paintCommand( drawConditions, method, ps );
            // Marks the nodes PRE with the caller's key, so updateBgpaint leaves them in place and
            // removal by key finds them.
            updateRepaintObj( repaintObject, PHASE.PRE, key );
            // Each command goes to index 0, so within one string a later command ends up below an
            // earlier one, and a newly added key lies below keys added before.
            insertBgpaintObject( repaintObject, 0 );
        }
    }

    /**
     * Same bookkeeping as the pre variant, but the nodes are appended at the end of the children
     * list. Appending puts them above existing final nodes, so updateBgpaint runs afterwards to
     * rebuild the normal and final bands and place the final band after the new post nodes.
     */
    public void addPostBgpaintCommand( String key, String c )
    {
        if ( m_postBgpaintCommandStrings == null )
        {
            m_postBgpaintCommandStrings = new HashMap<String, String>();
        }
        else
        {
            String existingC = m_postBgpaintCommandStrings.get( key );
            if ( ValueManager.checkIfStringsAreEqual( c, existingC ) )
                return;
            removePostBgpaintCommand( key );
        }
        m_postBgpaintCommandStrings.put( key, c );
        c = enrichBgpaint( c );
        String[] commands = ValueManager.decodeCSV( c );
        for ( String command : commands )
        {
            String method = ValueManager.decodeMethodName( command );
            DrawConditions drawConditions = analyzeCommand( method );
            method = drawConditions.getCommand();
            String[] ps = ValueManager.decodeMethodParams( command );
            Object repaintObject = paintCommand( drawConditions, method, ps );
            updateRepaintObj( repaintObject, PHASE.POST, key );
            insertBgpaintObject( repaintObject, getChildren().size() );
        }
        updateBgpaint();
    }

    /**
     * Tags a node, or recursively every node in a list, with its band and key; null results from
     * commands that draw nothing are ignored.
     */
    private void updateRepaintObj( Object repaintObject, PHASE phase, String key )
    {
        if ( repaintObject == null )
            return;
        if ( repaintObject instanceof IRepaint )
        {
            ((IRepaint)repaintObject).setPhase( phase );
            ((IRepaint)repaintObject).setKey( key );
        }
        else if ( repaintObject instanceof List )
        {

            for ( Object obj : (List<Object>)repaintObject )
            {
                updateRepaintObj( obj, phase, key );
            }
            return;
        }
    }

    /**
     * Forgets the string for the key and removes its nodes. Removal matches only the key, so a
     * post command registered under the same key loses its nodes too while its string stays in the
     * post map; keys should therefore differ between the two maps.
     */
    public void removePreBgpaintCommand( String key )
    {
        if ( m_preBgpaintCommandStrings == null )
        {
            return;
        }
        m_preBgpaintCommandStrings.remove( key );
        removeRepaintObjectsFromChildren( key );
    }

    /**
     * Runs backwards so removals do not skip entries; as elsewhere, every child must implement
     * IRepaint for the cast.
     */
    private void removeRepaintObjectsFromChildren( String key )
    {
        for ( int i = getChildren().size() - 1; i >= 0; i-- )
        {
            if ( ValueManager.checkIfStringsAreEqual( key, ((IRepaint)getChildren().get( i )).getKey() ) )
            {
                getChildren().remove( i );
            }
        }
    }

    /**
     * Counterpart of removePreBgpaintCommand for the post map; nodes of a pre command stored under
     * the same key are removed as well.
     */
    public void removePostBgpaintCommand( String key )
    {
        if ( m_postBgpaintCommandStrings == null )
        {
            return;
        }
        m_postBgpaintCommandStrings.remove( key );
        removeRepaintObjectsFromChildren( key );
    }

    /**
     * Answers only whether a pre command is registered under key; false before any pre command was
     * ever added.
     */
    public boolean checkIfPreBgpaintCommandsContainsMethod( String key )
    {
        if ( m_preBgpaintCommandStrings == null )
            return false;
        return m_preBgpaintCommandStrings.containsKey( key );
    }

    public boolean checkIfPostBgpaintCommandsContainsMethod( String key )
    {
        if ( m_postBgpaintCommandStrings == null )
            return false;
        return m_postBgpaintCommandStrings.containsKey( key );
    }

    /**
     * Returns the stored string as the caller gave it, before error() or mandatory() expansion, or
     * null when absent.
     */
    public String getPreBgpaintCommandString( String key )
    {
        if ( m_preBgpaintCommandStrings == null )
            return null;
        return m_preBgpaintCommandStrings.get( key );
    }

    public String getPostBgpaintCommandString( String key )
    {
        if ( m_postBgpaintCommandStrings == null )
            return null;
        return m_postBgpaintCommandStrings.get( key );
    }

    /**
     * Builds nodes for m_bgpaint in two passes. Commands without _final become nodes at once;
     * their conditions are checked again on every repaint. Commands with _final are collected and
     * built after all others, and only if their conditions hold right now, so a final command
     * whose condition is false at rebuild time gets no node until the next rebuild. Any failure is
     * logged and leaves the lists holding what was built so far.
     */
    private void paintBackground()
    {
        try
        {
            String[] commands;
            List<String> commandsForFinalPhase = null;
            List<DrawConditions> drawConditionsForFinalPhase = null;
            if ( m_bgpaint != null )
            {
                String enrichedBgpaint = enrichBgpaint( m_bgpaint );
                commands = ValueManager.decodeStraightCSV( enrichedBgpaint );
            }
            else
            {
                commands = new String[0];
            }
            for ( int i = 0; i < commands.length; i++ )
            {
                String command = commands[i];

                String method = ValueManager.decodeMethodName( command );
                // Entries from which no method name can be read are skipped silently.
                if ( method != null )
                {
                    DrawConditions drawConditions = analyzeCommand( method );
                    if ( drawConditions.getDrawInFinalPhase() )
                    {
                        if ( commandsForFinalPhase == null )
                        {
                            commandsForFinalPhase = new ArrayList<String>();
                            drawConditionsForFinalPhase = new ArrayList<DrawConditions>();
                        }
                        commandsForFinalPhase.add( command );
                        drawConditionsForFinalPhase.add( drawConditions );
                    }
                    else
                    {
                        method = drawConditions.getCommand();
                        String[] ps = ValueManager.decodeMethodParams( command );
                        Object repaintObject = paintCommand( drawConditions, method, ps );
                        // Normal nodes carry no key because they belong to the base string, not to
                        // a caller-registered command.
                        updateRepaintObj( repaintObject, PHASE.NORMAL, null );
                        if ( m_normalBgpaintCommandObjects == null )
                        {
                            m_normalBgpaintCommandObjects = new ArrayList<Object>();
                        }
                        // A null result, such as from nodisabled(), is still added;
                        // insertBgpaintObject skips it.
                        m_normalBgpaintCommandObjects.add( repaintObject );
                    }
                }
            }
            if ( commandsForFinalPhase != null )
            {
                for ( int i = 0; i < commandsForFinalPhase.size(); i++ )
                {
                    String command = commandsForFinalPhase.get( i );
                    DrawConditions drawConditions = drawConditionsForFinalPhase.get( i );
                    // Example: rectangle_focus_final is built only if the owner has focus during
                    // this rebuild; the node's repaint then checks the same conditions again at
                    // each layout.
                    if ( drawConditions.checkIfDrawingToBeApplied( m_owningComponent ) )
                    {
                        String method = drawConditions.getCommand();
                        String[] ps = ValueManager.decodeMethodParams( command );
                        Object repaintObject = paintCommand( drawConditions, method, ps );
                        updateRepaintObj( repaintObject, PHASE.FINAL, null );
                        if ( m_finalBgpaintCommandObjects == null )
                        {
                            m_finalBgpaintCommandObjects = new ArrayList<>();
                        }
                        m_finalBgpaintCommandObjects.add( repaintObject );
                    }
                }
            }
        }
        catch ( Throwable t )
        {
            CLog.L.log( CLog.LL_ERR, "Error when painting background", t );
        }
    }

    /**
     * Dispatches on method name and parameter count. A name with an unlisted count falls through
     * to the logging branch and draws nothing. Returns one IRepaint, a List for sortup and
     * sortdown, or null. Names starting with bg are first translated into their plain equivalents
     * by convertBGCommand.
     */
    private Object paintCommand( DrawConditions drawConditions, String method, String[] ps )
    {
        if ( method.startsWith( "bg" ) )
        {
            // Example: bgbackground(c) becomes rectangle(0,0,100%,100%,c) and is then handled by
            // the five-parameter rectangle branch below.
            MethodAndParams mps = convertBGCommand( method, ps );
            method = mps.i_method;
            ps = mps.i_params;
        }

        if ( method.equals( "rectangle" ) && ps.length == 5 )
        {
            return paintRectangle( drawConditions, ps[0], ps[1], ps[2], ps[3], ps[4] );
        }
        else if ( method.equals( "background" ) && ps.length == 0 )
        {
            // background() without a color draws nothing.
            return null;
        }
        else if ( method.equals( "background" ) && ps.length == 1 )
        {
            // With a radius, the full-area fill uses it for both arcs: radius 4 gives arc width
            // and height 4.
            if ( m_backgroundRadius == 0 )
            {
                return paintRectangle( drawConditions, "0", "0", "100%", "100%", ps[0] );
            }
            else
            {
                return paintRoundedRectangle( drawConditions, "0", "0", "100%", "100%", "" + m_backgroundRadius, "" + m_backgroundRadius, ps[0] );
            }
        }
        else if ( method.equals( "disabled" ) )
        {
            // Checks the raw base string rather than m_bgpaintContainsNodisabled, so the result
            // does not depend on whether nodisabled() comes before or after disabled() in the
            // list; for pre and post commands this also consults the base string.
            if ( m_bgpaint != null && m_bgpaint.contains( "nodisabled()" ) )
            {
                // we do not draw - not wanted
                return null;
            }

            // The style value disabledbackground replaces the built-in fill when it is set.
            String color = getStyleExtensionManager().getStyleValue( "disabledbackground", "#00000018" );
            if ( m_backgroundRadius == 0 )
            {
                return paintRectangle( drawConditions, "0", "0", "100%", "100%", color );
            }
            else
            {
                return paintRoundedRectangle( drawConditions, "0", "0", "100%", "100%", "" + m_backgroundRadius, "" + m_backgroundRadius, color );
            }
        }
        else if ( method.equals( "rectangle" ) && ps.length == 7 )
        {
            return paintRectangle( drawConditions, ps[0], ps[1], ps[2], ps[3], ps[4], ps[5], ps[6] );
        }
        else if ( method.equals( "oval" ) && ps.length == 5 )
        {
            return paintOval( drawConditions, ps[0], ps[1], ps[2], ps[3], ps[4] );
        }
        else if ( method.equals( "oval" ) && ps.length == 7 )
        {
            return paintOval( drawConditions, ps[0], ps[1], ps[2], ps[3], ps[4], ps[5], ps[6] );
        }
        else if ( method.equals( "roundedrectangle" ) && ps.length == 7 )
        {
            return paintRoundedRectangle( drawConditions, ps[0], ps[1], ps[2], ps[3], ps[4], ps[5], ps[6] );
        }
        else if ( method.equals( "roundedrectangle" ) && ps.length == 9 )
        {
            return paintRoundedRectangle( drawConditions, ps[0], ps[1], ps[2], ps[3], ps[4], ps[5], ps[6], ps[7], ps[8] );
        }
        else if ( method.equals( "image" ) && ps.length == 4 )
        {
            return paintImage( drawConditions, ps[0], ps[1], null, null, ps[2], ps[3], null );
        }
        else if ( method.equals( "image" ) && ps.length == 6 )
        {
            return paintImage( drawConditions, ps[0], ps[1], ps[2], ps[3], ps[4], ps[5], "false" );
        }
        else if ( method.equals( "image" ) && ps.length == 7 )
        {
            return paintImage( drawConditions, ps[0], ps[1], ps[2], ps[3], ps[4], ps[5], ps[6] );
        }
        else if ( method.equals( "heximage" ) && ps.length == 4 )
        {
            return paintHexImage( drawConditions, ps[0], ps[1], null, null, ps[2], ps[3], null );
        }
        else if ( method.equals( "heximage" ) && ps.length == 6 )
        {
            return paintHexImage( drawConditions, ps[0], ps[1], ps[2], ps[3], ps[4], ps[5], "false" );
        }
        else if ( method.equals( "heximage" ) && ps.length == 7 )
        {
            return paintHexImage( drawConditions, ps[0], ps[1], ps[2], ps[3], ps[4], ps[5], ps[6] );
        }
        else if ( method.equals( "mirroredimage" ) && ps.length == 4 )
        {
            return paintMirroredImage( drawConditions, ps[0], ps[1], null, null, ps[2], ps[3] );
        }
        else if ( method.equals( "mirroredimage" ) && ps.length == 6 )
        {
            return paintMirroredImage( drawConditions, ps[0], ps[1], ps[2], ps[3], ps[4], ps[5] );
        }
        else if ( method.equals( "rollover" ) && ps.length == 0 )
        {
            // rollover() and select() without arguments use the colors read in the constructor;
            // select with two colors uses those instead, always vertically.
            return paintRectangle( drawConditions, "0", "0", "100%", "100%", COLOR_ROLLOVER1, COLOR_ROLLOVER2, "vertical" );
        }
        else if ( method.equals( "select" ) && ps.length == 0 )
        {
            return paintRectangle( drawConditions, "0", "0", "100%", "100%", COLOR_SELECT1, COLOR_SELECT2, "vertical" );
        }
        else if ( method.equals( "select" ) && ps.length == 2 )
        {
            return paintRectangle( drawConditions, "0", "0", "100%", "100%", ps[0], ps[1], "vertical" );
        }
        else if ( method.equals( "line" ) && ps.length == 6 )
        {
            return paintLine( drawConditions, ps[0], ps[1], ps[2], ps[3], ps[4], ps[5] );
        }
        else if ( method.equals( "polygon" ) && ps.length >= 5 )
        {
            return paintPolygon( drawConditions, ps );
        }
        else if ( method.equals( "grid" ) && ps.length == 2 )
        {
            // With two parameters the single distance is used for both the horizontal and the
            // vertical spacing.
            return paintGrid( drawConditions, ps[0], ps[0], ps[1] );
        }
        else if ( method.equals( "grid" ) && ps.length == 3 )
        {
            return paintGrid( drawConditions, ps[0], ps[1], ps[2] );
        }
        else if ( method.equals( "border" ) && ps.length == 6 )
        {
            return paintBorder( drawConditions, ps[0], ps[1], ps[2], ps[3], ps[4], ps[5] );
        }
        else if ( method.equals( "roundedborder" ) && ps.length == 8 )
        {
            return paintRoundedBorder( drawConditions, ps[0], ps[1], ps[2], ps[3], ps[4], ps[5], ps[6], ps[7] );
        }
        else if ( method.equals( "write" ) && ps.length == 4 )
        {
            return paintWrite( drawConditions, ps[0], ps[1], ps[2], null, null, null, ps[3], null, null, null );
        }
        else if ( method.equals( "write" ) && ps.length == 6 )
        {
            return paintWrite( drawConditions, ps[0], ps[1], ps[2], ps[3], ps[4], null, ps[5], null, null, null );
        }
        else if ( method.equals( "write" ) && ps.length == 7 )
        {
            return paintWrite( drawConditions, ps[0], ps[1], ps[2], ps[3], ps[4], ps[5], ps[6], null, null, null );
        }
        else if ( method.equals( "write" ) && ps.length == 8 )
        {
            return paintWrite( drawConditions, ps[0], ps[1], ps[2], ps[3], ps[4], ps[5], ps[6], ps[7], null, null );
        }
        else if ( method.equals( "write" ) && ps.length == 10 )
        {
            return paintWrite( drawConditions, ps[0], ps[1], ps[2], ps[3], ps[4], ps[5], ps[6], ps[7], ps[8], ps[9] );
        }
        else if ( method.equals( "writemultiline" ) && ps.length == 5 )
        {
            return paintWriteML( drawConditions, ps[0], ps[1], ps[2], ps[3], ps[4], null, null, null );
        }
        else if ( method.equals( "writemultiline" ) && ps.length == 8 )
        {
            return paintWriteML( drawConditions, ps[0], ps[1], ps[2], ps[3], ps[4], ps[5], ps[6], ps[7] );
        }
        else if ( method.equals( "nohighlighttext" ) )
        {
            // These three commands only set flags read by callers and produce no node.
            m_bgpaintContainsNohighlighttext = true;
            return null;
        }
        else if ( method.equals( "nodisabled" ) )
        {
            m_bgpaintContainsNodisabled = true;
            return null;
        }
        else if ( method.equals( "norollover" ) )
        {
            m_bgpaintContainsNorollover = true;
            return null;
        }
        else if ( method.equals( "sortup" ) && ps.length == 2 )
        {
            return paintSort( drawConditions, ps[0], ps[1], true );
        }
        else if ( method.equals( "sortdown" ) && ps.length == 2 )
        {
            return paintSort( drawConditions, ps[0], ps[1], false );
        }
        else if ( method.equals( "focuscolors" ) && ps.length == 2 )
        {
            // In the base string this usually arrives as focuscolors_focus after the rename in
            // updateBgpaint, so the gradient shows only while the owner is focused.
            if ( m_backgroundRadius == 0 )
            {
                return paintRectangle( drawConditions, "0", "0", "100%", "100%", ps[0], ps[1], "vertical" );
            }
            else
            {
                return paintRoundedRectangle( drawConditions, "0", "0", "100%", "100%", "" + m_backgroundRadius, "" + m_backgroundRadius, ps[0], ps[1], "vertical" );
            }
        }
        else if ( method.equals( "dummy" ) )
        {
        }
        else
        {
            // Unknown names and unsupported parameter counts are logged at info level together
            // with each parameter; no node is created.
            CLog.L.log( CLog.LL_INF, "MISSING BGPAINT COMMAND IMPLEMENTATION" );
            CLog.L.log( CLog.LL_INF, "MISSING BGPAINT COMMAND IMPLEMENTATION" );
            CLog.L.log( CLog.LL_INF, "MISSING BGPAINT COMMAND IMPLEMENTATION" );
            CLog.L.log( CLog.LL_INF, "Command: " + method );
            for ( String p : ps )
            {
                CLog.L.log( CLog.LL_INF, "       :  " + p );
            }
            CLog.L.log( CLog.LL_INF, "MISSING BGPAINT COMMAND IMPLEMENTATION" );
            CLog.L.log( CLog.LL_INF, "MISSING BGPAINT COMMAND IMPLEMENTATION" );
            CLog.L.log( CLog.LL_INF, "MISSING BGPAINT COMMAND IMPLEMENTATION" );
        }
        // Reached by dummy, which deliberately draws nothing, and by the logging branch.
        return null;
    }

    /**
     * Returns sortSequence + 1 images side by side at y 1, each anchored at its top center;
     * sequence 0 gives one image, a negative sequence none. Example: centered, sequence 2, width 6
     * gives shifts -6, 0 and +6. Left alignment starts at 0%+5 and steps right by the width; right
     * alignment starts at 100%-5 and steps left. On failure the images built so far are returned.
     */
    protected List<IRepaint> paintSort( DrawConditions drawConditions, String sortSequence, String align, boolean up )
    {
        List<IRepaint> result = new ArrayList<IRepaint>();
        try
        {
            int ssInt = ValueManager.decodeInt( sortSequence, 0 );
            int iAlign = ValueManager.decodeAlign( align );
            int imageWidth = findSortImageWidth( m_imageLoader );
            for ( int i = 0; i <= ssInt; i++ )
            {
                String xPos = "50%";
                // The first image starts half the total extra width left of center, so the row
                // stays centered: for sequence 2 and width 6 it starts at 2 * -3 = -6.
                int xShift = ssInt * (-imageWidth / 2) + i * imageWidth;
                // 2: left aligned, 4: right aligned
                if ( iAlign == 2 )
                {
                    xPos = "0%";
                    xShift = 5 + i * imageWidth;
                }
                else if ( iAlign == 4 )
                {
                    xPos = "100%";
                    xShift = -5 - i * imageWidth;
                }
                // The offset is written into the position string, -6 giving "50%-6" and 0 adding
                // nothing, so the final pixel value is resolved at repaint against the owner's
                // width.
                if ( xShift > 0 )
                    xPos += "+" + xShift;
                else if ( xShift < 0 )
                    xPos += "-" + (-1 * xShift);
                if ( up )
                    result.add( paintImage( drawConditions, xPos, "1", null, null, IMAGE_SORT_UP, ANCHOR_CENTERTOP, null ) );
                else
                    result.add( paintImage( drawConditions, xPos, "1", null, null, IMAGE_SORT_DOWN, ANCHOR_CENTERTOP, null ) );
            }
            return result;
        }
        catch ( Throwable t )
        {
            CLog.L.log( CLog.LL_INF, "", t );
        }
        return result;
    }

    /**
     * The image bytes come from the hex parameter itself rather than from the loader. Width,
     * height and keepRatio may be null: BGPImage then uses the image's own size, and keepRatio
     * takes the false default passed to decodeBoolean.
     */
    private IRepaint paintHexImage( DrawConditions drawConditions, String x, String y, String width, String height, String heximage, String anchor, String keepRatio )
    {
        BGPImage im = new BGPImage( x, y, width, height, anchor, drawConditions );
        byte[] imageBytes = ValueManager.decodeHexString( heximage );
        Image img = new Image( new ByteArrayInputStream( imageBytes ) );
        im.setImage( img );
        boolean keepRatioBoolean = ValueManager.decodeBoolean( keepRatio, false );
        im.setKeepRatio( keepRatioBoolean );
        return im;
    }

    /**
     * Loads through the image loader; the zero-size relocate keeps the node empty until its first
     * repaint gives it a real box.
     */
    private IRepaint paintImage( DrawConditions drawConditions, String x, String y, String width, String height, String image, String anchor, String keepRatio )
    {
        BGPImage im = new BGPImage( x, y, width, height, anchor, drawConditions );
        Image img = m_imageLoader.loadImageIcon( image );
        im.setImage( img );
        boolean keepRatioBoolean = ValueManager.decodeBoolean( keepRatio, false );
        im.setKeepRatio( keepRatioBoolean );
        im.resizeRelocate( 0, 0, 0, 0 );
        return im;
    }

    /**
     * Asks the loader for the name prefixed with /mirror: and marks the node mirrored, which
     * doubles the height used in BGPImage.repaint; keep-ratio is always off for this command.
     */
    private IRepaint paintMirroredImage( DrawConditions drawConditions, String x, String y, String width, String height, String image, String anchor )
    {
        BGPImage im = new BGPImage( x, y, width, height, anchor, drawConditions );
        im.setMirrored( true );
        Image img = m_imageLoader.loadImageIcon( "/mirror:" + image );
        im.setImage( img );
        boolean keepRatioBoolean = false; // no keep ratio is supported
        im.setKeepRatio( keepRatioBoolean );
        return im;
    }

    /**
     * The thickness becomes the stroke width; BGPLine.repaint reads it back to decide whether the
     * line needs a half-pixel shift.
     */
    private IRepaint paintLine( DrawConditions drawConditions, String x1, String y1, String x2, String y2, String thickness, String color )
    {
        BGPLine l = new BGPLine( x1, y1, x2, y2, drawConditions );

        int thicknessInt = ValueManager.decodeSize( thickness );

        l.setStroke( FXValueManager.decodeColor( color ) );
        l.setStrokeWidth( thicknessInt );

        return l;
    }

    /**
     * Uses 5 as the fallback passed to decodeInt for each distance and #00000030 as the fallback
     * color; a distance of zero or less suppresses that set of lines in BGPGrid.repaint.
     */
    private IRepaint paintGrid( DrawConditions drawConditions, String gridDistanceH, String gridDistanceV, String color )
    {
        int rasterH = ValueManager.decodeInt( gridDistanceH, 5 );
        int rasterV = ValueManager.decodeInt( gridDistanceV, 5 );

        Color c = FXValueManager.decodeColor( color, "#00000030" );

        BGPGrid l = new BGPGrid( drawConditions, rasterH, rasterV, c );

        return l;
    }

    /**
     * Solid fill; the box strings are resolved at each repaint.
     */
    private IRepaint paintRectangle( DrawConditions drawConditions, String x, String y, String width, String height, String color )
    {
        BGPRectangle rfx = new BGPRectangle( x, y, width, height, drawConditions );
        rfx.setFill( FXValueManager.decodeColor( color ) );
        return rfx;
    }

    /**
     * Solid fill with fixed arc sizes decoded once here; only the box follows the owner's size.
     */
    private IRepaint paintRoundedRectangle( DrawConditions drawConditions, String x, String y, String width, String height, String arcWidth, String arcHeight,
            String color )
    {
        BGPRectangle rfx = new BGPRectangle( x, y, width, height, drawConditions );
        rfx.setArcWidth( ValueManager.decodeSize( arcWidth ) );
        rfx.setArcHeight( ValueManager.decodeSize( arcHeight ) );
        rfx.setFill( FXValueManager.decodeColor( color ) );
        return rfx;
    }

    /**
     * Two-stop gradient in proportional coordinates, so it spans the rectangle whatever its size.
     * Only "horizontal" runs left to right; any other value, including null, runs top to bottom.
     */
    private IRepaint paintRectangle( DrawConditions drawConditions, String x, String y, String width, String height, String color1, String color2, String direction )
    {
        BGPRectangle rfx = new BGPRectangle( x, y, width, height, drawConditions );
        Color c1 = FXValueManager.decodeColor( color1 );
        Color c2 = FXValueManager.decodeColor( color2 );
        Stop[] stops = new Stop[] { new Stop( 0, c1 ), new Stop( 1, c2 ) };
        if ( "horizontal".equals( direction ) )
        {
            LinearGradient lg = new LinearGradient( 0, 0, 1, 0, true, CycleMethod.NO_CYCLE, stops );
            rfx.setFill( lg );
        }
        else
        {
            LinearGradient lg = new LinearGradient( 0, 0, 0, 1, true, CycleMethod.NO_CYCLE, stops );
            rfx.setFill( lg );
        }
        return rfx;
    }

    /**
     * Solid ellipse fitted into the resolved box by BGPOval.repaint.
     */
    private IRepaint paintOval( DrawConditions drawConditions, String x, String y, String width, String height, String color )
    {
        BGPOval rfx = new BGPOval( x, y, width, height, drawConditions );
        rfx.setFill( FXValueManager.decodeColor( color ) );
        return rfx;
    }

    /**
     * Gradient ellipse with the same direction rule as the gradient rectangle: only "horizontal"
     * runs sideways.
     */
    private IRepaint paintOval( DrawConditions drawConditions, String x, String y, String width, String height, String color1, String color2, String direction )
    {
        BGPOval rfx = new BGPOval( x, y, width, height, drawConditions );
        Color c1 = FXValueManager.decodeColor( color1 );
        Color c2 = FXValueManager.decodeColor( color2 );
        Stop[] stops = new Stop[] { new Stop( 0, c1 ), new Stop( 1, c2 ) };
        if ( "horizontal".equals( direction ) )
        {
            LinearGradient lg = new LinearGradient( 0, 0, 1, 0, true, CycleMethod.NO_CYCLE, stops );
            rfx.setFill( lg );
        }
        else
        {
            LinearGradient lg = new LinearGradient( 0, 0, 0, 1, true, CycleMethod.NO_CYCLE, stops );
            rfx.setFill( lg );
        }
        return rfx;
    }

    /**
     * Transparent rectangle with a stroke. When a background radius is set the arc is one less,
     * for example radius 6 gives arc 5. Thickness falls back to 1 and color to #000000 when they
     * cannot be decoded.
     */
    private IRepaint paintBorder( DrawConditions drawConditions, String x, String y, String width, String height, String color, String thickness )
    {
        BGPRectangle rfx = new BGPRectangle( x, y, width, height, drawConditions );
        if ( m_backgroundRadius > 0 )
        {
            int arc = m_backgroundRadius - 1;
            rfx.setArcWidth( arc );
            rfx.setArcHeight( arc );
        }
        rfx.setFill( Color.TRANSPARENT );
        rfx.setStrokeWidth( ValueManager.decodeDouble( thickness, 1 ) );
        rfx.setStroke( FXValueManager.decodeColor( color, "#000000" ) );
        return rfx;
    }

    /**
     * Like paintBorder but with caller-given arcs that ignore m_backgroundRadius.
     */
    private IRepaint paintRoundedBorder( DrawConditions drawConditions, String x, String y, String width, String height, String arcWidth, String arcHeight,
            String color, String thickness )
    {
        BGPRectangle rfx = new BGPRectangle( x, y, width, height, drawConditions );
        rfx.setArcWidth( ValueManager.decodeSize( arcWidth ) );
        rfx.setArcHeight( ValueManager.decodeSize( arcHeight ) );
        rfx.setFill( Color.TRANSPARENT );
        rfx.setStrokeWidth( ValueManager.decodeDouble( thickness, 1 ) );
        rfx.setStroke( FXValueManager.decodeColor( color, "#000000" ) );
        return rfx;
    }

    /**
     * Wrapping label sized to the resolved box. Font parts are gathered as CSV, for example
     * size:12, weight:bold and -fx-text-color:c, then turned into one style. fontWeight accepts
     * only bold or italic and ignores anything else. Here the color goes into the style, whereas
     * paintWrite sets the fill.
     */
    private IRepaint paintWriteML( DrawConditions drawConditions, String x, String y, String width, String height, String text, String fontSize, String fontColor,
            String fontWeight )
    {
        BGPLabel lfx = new BGPLabel( x, y, width, height, drawConditions );
        lfx.setText( text );
        lfx.setWrapText( true );
        List<String> ccFont = new ArrayList<String>();

        if ( fontSize != null )
        {
            ccFont.add( "size:" + fontSize );
        }
        if ( fontWeight != null )
        {
            if ( "bold".equals( fontWeight ) )
            {
                ccFont.add( "weight:bold" );
            }
            else if ( "italic".equals( fontWeight ) )
            {
                ccFont.add( "posture:italic" );
            }
        }
        if ( fontColor != null )
        {
            ccFont.add( "-fx-text-color:" + fontColor );
        }
        if ( ccFont.size() > 0 )
        {
            String ccFontStr = ValueManager.encodeCSV( ccFont );
            lfx.setStyle( FontValueManager.decodeFontIntoStyle( ccFontStr ) );
        }
        return lfx;
    }

    /**
     * Single text placed by anchor at x/y. The fill starts black and is replaced only when a color
     * is given. Rotation is negated, so 90 becomes setRotate(-90), which JavaFX turns
     * counter-clockwise. A rotation of 0 and scales equal to 1 leave those properties untouched.
     */
    private IRepaint paintWrite( DrawConditions drawConditions, String x, String y, String text, String fontSize, String fontColor, String fontWeight, String anchor,
            String rotation, String scaleX, String scaleY )
    {
        BGPText rfx = new BGPText( x, y, anchor, drawConditions );
        rfx.setText( text );
        rfx.setFill( Color.BLACK );

        List<String> ccFont = new ArrayList<String>();

        if ( fontSize != null )
        {
            ccFont.add( "size:" + fontSize );
        }
        if ( fontWeight != null )
        {
            if ( "bold".equals( fontWeight ) )
            {
                ccFont.add( "weight:bold" );
            }
            else if ( "italic".equals( fontWeight ) )
            {
                ccFont.add( "posture:italic" );
            }
        }
        if ( ccFont.size() > 0 )
        {
            String ccFontStr = ValueManager.encodeCSV( ccFont );
            rfx.setStyle( FontValueManager.decodeFontIntoStyle( ccFontStr ) );
        }

        if ( fontColor != null )
        {
            rfx.setFill( FXValueManager.decodeColor( fontColor ) );
        }

        if ( rotation != null )
        {
            int rotationInt = ValueManager.decodeInt( rotation, 0 );
            if ( rotationInt != 0 )
                rfx.setRotate( -rotationInt );
        }

        if ( scaleX != null )
        {
            double scale = ValueManager.decodeDouble( scaleX, 1 );
            if ( scale != 1 )
                rfx.setScaleX( scale );
        }

        if ( scaleY != null )
        {
            double scale = ValueManager.decodeDouble( scaleY, 1 );
            if ( scale != 1 )
                rfx.setScaleY( scale );
        }

        return rfx;
    }

    /**
     * The last three parameters are color1, color2 and direction; all before them are x/y pairs
     * resolved in BGPPolygon.repaint. Example: polygon(0,0,100%,0,50%,100%,c1,c2,vertical) gives a
     * triangle with a top-to-bottom gradient.
     */
    private IRepaint paintPolygon( DrawConditions drawConditions, String[] params )
    {
        BGPPolygon rfx = new BGPPolygon( params, drawConditions );

        String color1 = params[params.length - 3];
        String color2 = params[params.length - 2];
        String direction = params[params.length - 1];

        Color c1 = FXValueManager.decodeColor( color1 );
        Color c2 = FXValueManager.decodeColor( color2 );
        Stop[] stops = new Stop[] { new Stop( 0, c1 ), new Stop( 1, c2 ) };
        if ( "horizontal".equals( direction ) )
        {
            LinearGradient lg = new LinearGradient( 0, 0, 1, 0, true, CycleMethod.NO_CYCLE, stops );
            rfx.setFill( lg );
        }
        else
        {
            LinearGradient lg = new LinearGradient( 0, 0, 0, 1, true, CycleMethod.NO_CYCLE, stops );
            rfx.setFill( lg );
        }

        return rfx;
    }

    /**
     * Gradient rounded rectangle: fixed arcs plus the same direction rule as the other gradient
     * painters.
     */
    private IRepaint paintRoundedRectangle( DrawConditions drawConditions, String x, String y, String width, String height, String arcWidth, String arcHeight,
            String color1, String color2, String direction )
    {
        BGPRectangle rfx = new BGPRectangle( x, y, width, height, drawConditions );
        rfx.setArcWidth( ValueManager.decodeSize( arcWidth ) );
        rfx.setArcHeight( ValueManager.decodeSize( arcHeight ) );
        Color c1 = FXValueManager.decodeColor( color1 );
        Color c2 = FXValueManager.decodeColor( color2 );
        Stop[] stops = new Stop[] { new Stop( 0, c1 ), new Stop( 1, c2 ) };
        if ( "horizontal".equals( direction ) )
        {
            LinearGradient lg = new LinearGradient( 0, 0, 1, 0, true, CycleMethod.NO_CYCLE, stops );
            rfx.setFill( lg );
        }
        else
        {
            LinearGradient lg = new LinearGradient( 0, 0, 0, 1, true, CycleMethod.NO_CYCLE, stops );
            rfx.setFill( lg );
        }
        return rfx;
    }

    /**
     * Returns the cached DrawConditions for the full method name, creating and caching it on first
     * sight, so parsing happens once per distinct name across all instances.
     */
    private static DrawConditions analyzeCommand( String command )
    {
        DrawConditions result = s_drawConditions.get( command );
        if ( result == null )
        {
            result = new DrawConditions( command );
            s_drawConditions.put( command, result );
        }
        return result;
    }

    /**
     * Parses everything after the first underscore as condition flags. Example:
     * rectangle_focus_final gives command rectangle, focus-only and final phase. Flags are found
     * with contains, so suffix order does not matter, and _nofocus does not set the focus flag
     * because the underscore must directly precede focus.
     */
    static class DrawConditions
    {
        boolean i_conditionExists = false;

        boolean i_onlyDrawIfFocus = false;

        boolean i_onlyDrawIfNofocus = false;

        boolean i_onlyDrawIfEnabled = false;

        boolean i_onlyDrawIfDisabled = false;

        boolean i_onlyDrawIfMouseOver = false;

        boolean i_drawInFinalPhase = false;

        boolean i_onlyDrawIfEmpty = false;

        String i_command = null;

        public DrawConditions( String command )
        {
            // Without an underscore the name is used unchanged and no condition exists, so the
            // command always draws.
            int index = command.indexOf( '_' );
            if ( index < 0 )
            {
                i_command = command;
                return;
            }
            i_command = command.substring( 0, index );
            i_conditionExists = true;
            if ( command.contains( "_focus" ) )
                i_onlyDrawIfFocus = true;
            if ( command.contains( "_nofocus" ) )
                i_onlyDrawIfNofocus = true;
            if ( command.contains( "_enabled" ) )
                i_onlyDrawIfEnabled = true;
            if ( command.contains( "_disabled" ) )
                i_onlyDrawIfDisabled = true;
            if ( command.contains( "_final" ) )
                i_drawInFinalPhase = true;
            if ( command.contains( "_mouseover" ) )
                i_onlyDrawIfMouseOver = true;
            if ( command.contains( "_empty" ) )
                i_onlyDrawIfEmpty = true;
        }

        public boolean getOnlyDrawIfFocus()
        {
            return i_onlyDrawIfFocus;
        }

        public boolean getOnlyDrawIfNofocus()
        {
            return i_onlyDrawIfNofocus;
        }

        public boolean getOnlyDrawIfEnabled()
        {
            return i_onlyDrawIfEnabled;
        }

        public boolean getOnlyDrawIfDisabled()
        {
            return i_onlyDrawIfDisabled;
        }

        public boolean getOnlyDrawIfMouseOver()
        {
            return i_onlyDrawIfMouseOver;
        }

        public boolean getDrawInFinalPhase()
        {
            return i_drawInFinalPhase;
        }

        public boolean getOnlyDrawIfEmpty()
        {
            return i_onlyDrawIfEmpty;
        }

        public String getCommand()
        {
            return i_command;
        }

        public boolean getConditionExists()
        {
            return i_conditionExists;
        }

        /**
         * Unconditioned commands always draw, even without an owner; conditioned ones never draw
         * for a null owner. Each set flag must agree with the owner's state. _empty returns true
         * only for null or empty content. Opposite flags such as _focus with _nofocus can never
         * draw. _final alone adds no state check, so such a command draws whenever an owner
         * exists.
         */
        public boolean checkIfDrawingToBeApplied( CC_Control component )
        {
            if ( !i_conditionExists )
                return true;
            if ( component == null )
                return false;
            if ( getOnlyDrawIfDisabled() && component.getCCEnabled() )
                return false;
            if ( getOnlyDrawIfEnabled() && !component.getCCEnabled() )
                return false;
            if ( getOnlyDrawIfNofocus() && component.getCCFocused() )
                return false;
            if ( getOnlyDrawIfFocus() && !component.getCCFocused() )
                return false;
            if ( getOnlyDrawIfMouseOver() && !component.checkIfMouseIsOverComponent() )
                return false;
            if ( getOnlyDrawIfEmpty() && (component instanceof CC_Control) )
            {
                CC_Control ccc = component;
                String value = ccc.getControlContent();
                if ( value == null )
                    return true;
                if ( value.length() == 0 )
                    return true;
                return false;
            }
            return true;
        }
    }

    /**
     * Contract for every child of this pane: repaint recomputes geometry from the owner's current
     * size and shows or hides the node, while phase and key decide how rebuilds and keyed removals
     * treat it.
     */
    interface IRepaint
    {
        public void repaint();

        public void setPhase( PHASE phase );

        public PHASE getPhase();

        public void setKey( String key );

        public String getKey();
    }

    /**
     * Image node whose box is resolved at each repaint; the zero clip set in the constructor hides
     * it until the first repaint.
     */
    class BGPImage extends CCImageViewWrapper implements IRepaint
    {
        PHASE i_phase = PHASE.NORMAL;

        String i_key;

        String i_x;

        String i_y;

        String i_width;

        String i_height;

        DrawConditions i_drawConditions;

        String i_anchor;

        boolean i_mirrored = false;

        public BGPImage( String x, String y, String width, String height, String anchor, DrawConditions drawConditions )
        {
            super( false );
            i_x = x;
            i_y = y;
            i_width = width;
            i_height = height;
            i_anchor = anchor;
            i_drawConditions = drawConditions;
            setClip( new Rectangle( 0, 0, 0, 0 ) );
        }

        @Override
        public void setPhase( PHASE phase )
        {
            i_phase = phase;
        }

        @Override
        public PHASE getPhase()
        {
            return i_phase;
        }

        @Override
        public void setKey( String key )
        {
            i_key = key;
        }

        @Override
        public String getKey()
        {
            return i_key;
        }


        public boolean isMirrored()
        {
            return i_mirrored;
        }

        public void setMirrored( boolean mirrored )
        {
            i_mirrored = mirrored;
        }

        @Override
        public void repaint()
        {
            // A missing width or height falls back to the image's own pixel size, truncated to an
            // int.
            if ( i_drawConditions.checkIfDrawingToBeApplied( m_owningComponent ) )
            {
                setVisible( true );
                String width = i_width;
                String height = i_height;
                if ( width == null )
                    width = "" + (int)getImage().getWidth();
                if ( height == null )
                    height = "" + (int)getImage().getHeight();

                RectangleData r = calculatePixelSize( i_x, i_y, width, height, false );

                // Mirrored images are laid out twice as tall as the resolved height.
                if ( i_mirrored )
                    r.height *= 2;
                
                // The anchor is applied after the doubling, so a mirrored image is anchored by its
                // doubled height.
                r = shiftByAnchor( r, i_anchor );
                
                if ( r.getWidth() > 0 )
                {
                    // only if we have an explicit width setting, we specify it
                    // otherwise the internal size of the image will be taken which may be of different size
                    setExplicitWidth( r.getWidth() );
                }
                if ( r.getHeight() > 0 )
                {
                    // only if we have an explicit height setting, we specify it
                    // otherwise the internal size of the image will be taken which may be of different size
                    setExplicitHeight( r.getHeight() );
                }
                // Clipping to the computed box keeps the image from drawing past it when its
                // natural size is larger.
                setClip( new Rectangle( 0, 0, r.width, r.height ));
                resizeRelocate( r.x, r.y, r.width, r.height );
            }
            else
            {
                setVisible( false );
            }
        }
    }

    /**
     * Keeps the raw parameters and resolves each point against the owner's width for x and height
     * for y at every repaint, so the shape follows resizes.
     */
    class BGPPolygon extends Polygon implements IRepaint
    {
        PHASE i_phase = PHASE.NORMAL;

        String i_key;

        String[] i_params;

        DrawConditions i_drawConditions;

        public BGPPolygon( String[] params, DrawConditions drawConditions )
        {
            i_params = params;
            i_drawConditions = drawConditions;
        }

        @Override
        public void setPhase( PHASE phase )
        {
            i_phase = phase;
        }

        @Override
        public PHASE getPhase()
        {
            return i_phase;
        }

        @Override
        public void setKey( String key )
        {
            i_key = key;
        }

        @Override
        public String getKey()
        {
            return i_key;
        }

        @Override
        public void repaint()
        {
            if ( i_drawConditions.checkIfDrawingToBeApplied( m_owningComponent ) )
            {
                setVisible( true );
                int rawidth = (int)m_owningComponent.getWidth();
                int raheight = (int)m_owningComponent.getHeight();

                // Example with nine parameters: six coordinates remain after the three color and
                // direction entries, so i runs 0, 2, 4 and fills ds[0] to ds[5], giving three
                // points.
                Double[] ds = new Double[i_params.length - 3];
                for ( int i = 0; i < i_params.length - 3; i += 2 )
                {
                    String x = i_params[i];
                    String y = i_params[i + 1];
                    double dx = ValueManager.decodeSizeWithReference( x, rawidth );
                    double dy = ValueManager.decodeSizeWithReference( y, raheight );
                    ds[i] = dx;
                    ds[i + 1] = dy;
                }

                getPoints().clear();
                getPoints().addAll( ds );
            }
            else
            {
                setVisible( false );
            }
        }
    }

    /**
     * Fits the ellipse into the resolved box: the center is the box origin plus half its size and
     * the radii are half the size, so box (10,0,100,40) gives center (60,20) and radii 50 and 20.
     */
    class BGPOval extends Ellipse implements IRepaint
    {
        PHASE i_phase = PHASE.NORMAL;

        String i_key;

        String i_x;

        String i_y;

        String i_width;

        String i_height;

        DrawConditions i_drawConditions;

        public BGPOval( String x, String y, String width, String height, DrawConditions drawConditions )
        {
            i_x = x;
            i_y = y;
            i_width = width;
            i_height = height;
            i_drawConditions = drawConditions;
            m_owningComponent.registerTransferEventHandlersForBgpaint( this );
        }

        @Override
        public void setPhase( PHASE phase )
        {
            i_phase = phase;
        }

        @Override
        public PHASE getPhase()
        {
            return i_phase;
        }

        @Override
        public void setKey( String key )
        {
            i_key = key;
        }

        @Override
        public String getKey()
        {
            return i_key;
        }

        @Override
        public void repaint()
        {
            if ( i_drawConditions.checkIfDrawingToBeApplied( m_owningComponent ) )
            {
                setVisible( true );

                RectangleData r = calculatePixelSize( i_x, i_y, i_width, i_height, false );

                setCenterX( r.width / 2 + r.x );
                setCenterY( r.height / 2 + r.y );
                setRadiusX( r.width / 2 );
                setRadiusY( r.height / 2 );
            }
            else
            {
                setVisible( false );
            }
        }
    }

    /**
     * Wrapping label resized to the resolved box on each repaint.
     */
    class BGPLabel extends Label implements IRepaint
    {
        PHASE i_phase = PHASE.NORMAL;

        String i_key;

        String i_x;

        String i_y;

        String i_width;

        String i_height;

        DrawConditions i_drawConditions;

        public BGPLabel( String x, String y, String width, String height, DrawConditions drawConditions )
        {
            i_x = x;
            i_y = y;
            i_width = width;
            i_height = height;
            i_drawConditions = drawConditions;
            m_owningComponent.registerTransferEventHandlersForBgpaint( this );
        }

        @Override
        public void setPhase( PHASE phase )
        {
            i_phase = phase;
        }

        @Override
        public PHASE getPhase()
        {
            return i_phase;
        }

        @Override
        public void setKey( String key )
        {
            i_key = key;
        }

        @Override
        public String getKey()
        {
            return i_key;
        }

        @Override
        public void repaint()
        {
            if ( i_drawConditions.checkIfDrawingToBeApplied( m_owningComponent ) )
            {
                setVisible( true );

                RectangleData r = calculatePixelSize( i_x, i_y, i_width, i_height, false );

                resizeRelocate( r.getX(), r.getY(), r.getWidth(), r.getHeight() );
            }
            else
            {
                setVisible( false );
            }
        }
    }

    /**
     * Rectangle whose x, y, width and height are re-resolved from the stored strings at each
     * repaint, so percentages follow owner resizes.
     */
    class BGPRectangle extends Rectangle implements IRepaint
    {
        PHASE i_phase = PHASE.NORMAL;

        String i_key;

        String i_x;

        String i_y;

        String i_width;

        String i_height;

        DrawConditions i_drawConditions;

        public BGPRectangle( String x, String y, String width, String height, DrawConditions drawConditions )
        {
            i_x = x;
            i_y = y;
            i_width = width;
            i_height = height;
            i_drawConditions = drawConditions;
            m_owningComponent.registerTransferEventHandlersForBgpaint( this );
        }

        @Override
        public void setPhase( PHASE phase )
        {
            i_phase = phase;
        }

        @Override
        public PHASE getPhase()
        {
            return i_phase;
        }

        @Override
        public void setKey( String key )
        {
            i_key = key;
        }

        @Override
        public String getKey()
        {
            return i_key;
        }

        @Override
        public void repaint()
        {
            if ( i_drawConditions.checkIfDrawingToBeApplied( m_owningComponent ) )
            {
                setVisible( true );
                RectangleData r = calculatePixelSize( i_x, i_y, i_width, i_height, false );
                setX( r.x );
                setY( r.y );
                setWidth( r.width );
                setHeight( r.height );
            }
            else
            {
                setVisible( false );
            }
        }
    }

    /**
     * Text node positioned by its anchor using its own preferred size, and wrapped when it would
     * run past the owner's right edge.
     */
    class BGPText extends Text implements IRepaint
    {
        PHASE i_phase = PHASE.NORMAL;

        String i_key;

        String i_x;

        String i_y;

        String i_anchor;

        DrawConditions i_drawConditions;

        public BGPText( String x, String y, String anchor, DrawConditions drawConditions )
        {
            i_x = x;
            i_y = y;
            i_anchor = anchor;
            i_drawConditions = drawConditions;
            m_owningComponent.registerTransferEventHandlersForBgpaint( this );
        }

        @Override
        public void setPhase( PHASE phase )
        {
            i_phase = phase;
        }

        @Override
        public PHASE getPhase()
        {
            return i_phase;
        }

        @Override
        public void setKey( String key )
        {
            i_key = key;
        }

        @Override
        public String getKey()
        {
            return i_key;
        }

        @Override
        public void repaint()
        {
            if ( i_drawConditions.checkIfDrawingToBeApplied( m_owningComponent ) )
            {
                setVisible( true );
                // reset the wrapping width - set to 0
                setWrappingWidth( 0 );
                
                // Only the position is resolved here; the box size is replaced by the text's
                // preferred size, measured with wrapping off, before the anchor shifts it.
                RectangleData r = calculatePixelSize( i_x, i_y, "1", "1", false );
                r.width = (int)prefWidth( 0 );
                r.height = (int)prefHeight( 0 );
                r = shiftByAnchor( r, i_anchor );
                setX( r.x );
                // JavaFX Text treats y as the baseline by default, so y is moved down from the box
                // top by three quarters of the minimum height.
                setY( r.y + minHeight( 0 ) * 0.75 );
                // if the text would exceed the right margin of the component, it is wrapped
                int rawidth = (int)m_owningComponent.getWidth();
                // Example: owner width 200, x 150, preferred width 80 gives maxWidth 50, which is
                // below 80, so the wrapping width becomes 50.
                int maxWidth = rawidth - r.x;
                if ( maxWidth < r.width )
                    setWrappingWidth( maxWidth );
            }
            else
            {
                setVisible( false );
            }
        }
    }

    /**
     * Line whose end points are resolved at each repaint, with half-pixel alignment for odd stroke
     * widths.
     */
    class BGPLine extends Line implements IRepaint
    {
        PHASE i_phase = PHASE.NORMAL;

        String i_key;

        String i_x1;

        String i_y1;

        String i_x2;

        String i_y2;

        DrawConditions i_drawConditions;

        public BGPLine( String x1, String y1, String x2, String y2, DrawConditions drawConditions )
        {
            i_x1 = x1;
            i_y1 = y1;
            i_x2 = x2;
            i_y2 = y2;
            i_drawConditions = drawConditions;
            m_owningComponent.registerTransferEventHandlersForBgpaint( this );
        }

        @Override
        public void setPhase( PHASE phase )
        {
            i_phase = phase;
        }

        @Override
        public PHASE getPhase()
        {
            return i_phase;
        }

        @Override
        public void setKey( String key )
        {
            i_key = key;
        }

        @Override
        public String getKey()
        {
            return i_key;
        }

        @Override
        public void repaint()
        {
            if ( i_drawConditions.checkIfDrawingToBeApplied( m_owningComponent ) )
            {
                setVisible( true );

                double delta = 0;
                // Odd integer stroke widths (1, 3, and also 1.5 after truncation) get a half-pixel
                // shift so the stroke covers whole pixels; even widths stay on integer
                // coordinates.
                if ( (int)getStrokeWidth() % 2 == 1 )
                    delta = 0.5;

                boolean withCorrection = false;
                if ( delta != 0 )
                    withCorrection = true;

                // With the correction on, the reference size shrinks by one (see
                // calculatePixelSize), so after the half-pixel shift a full-size coordinate stays
                // on the last pixel instead of going past it.
                RectangleData r1 = calculatePixelSize( i_x1, i_y1, "0", "0", withCorrection );
                RectangleData r2 = calculatePixelSize( i_x2, i_y2, "0", "0", withCorrection );

                setStartX( r1.getX() + delta );
                setStartY( r1.getY() + delta );

                setEndX( r2.getX() + delta );
                setEndY( r2.getY() + delta );
            }
            else
            {
                setVisible( false );
            }
        }
    }

    /**
     * Pane that discards and recreates its lines at every repaint, one vertical line per
     * horizontal step and one horizontal line per vertical step.
     */
    class BGPGrid extends Pane implements IRepaint
    {
        PHASE i_phase = PHASE.NORMAL;

        String i_key;

        DrawConditions i_drawConditions;

        int i_rasterV;

        int i_rasterH;

        Color i_color;

        public BGPGrid( DrawConditions drawConditions, int rasterH, int rasterV, Color color )
        {
            i_drawConditions = drawConditions;
            i_rasterV = rasterV;
            i_rasterH = rasterH;
            i_color = color;
            m_owningComponent.registerTransferEventHandlersForBgpaint( this );
        }

        @Override
        public void setPhase( PHASE phase )
        {
            i_phase = phase;
        }

        @Override
        public PHASE getPhase()
        {
            return i_phase;
        }

        @Override
        public void setKey( String key )
        {
            i_key = key;
        }

        @Override
        public String getKey()
        {
            return i_key;
        }

        @Override
        public void repaint()
        {
            if ( i_drawConditions.checkIfDrawingToBeApplied( m_owningComponent ) )
            {
                setVisible( true );
                getChildren().clear();

                if ( i_rasterH > 0 )
                {
                    // The line count uses the outer pane's width, while line lengths use the
                    // grid's own size, which repaintExecute has just set to the outer pane's.
                    // Example: width 23 and distance 5 give x = 0, 5, 10, 15, 20, so five lines at
                    // 0.5 to 20.5.
                    for ( double x = 0; x < CC_Bgpaint.this.getWidth(); x += i_rasterH )
                    {
                        Line l = new Line();
                        // The half-pixel offset makes each one-pixel line fill a single pixel
                        // column instead of blending over two.
                        l.setStartX( x + 0.5 );
                        l.setEndX( x + 0.5 );
                        l.setStartY( 0 );
                        l.setEndY( getHeight() );
                        l.setStrokeWidth( 1 );
                        l.setStroke( i_color );
                        getChildren().add( l );
                    }
                }
                if ( i_rasterV > 0 )
                {
                    for ( double y = 0; y < CC_Bgpaint.this.getHeight(); y += i_rasterV )
                    {
                        Line l = new Line();
                        l.setStartX( 0 );
                        l.setEndX( getWidth() );
                        l.setStartY( y + 0.5 );
                        l.setEndY( y + 0.5 );
                        l.setStroke( i_color );
                        l.setStrokeWidth( 1 );
                        getChildren().add( l );
                    }
                }
            }
            else
            {
                setVisible( false );
            }
        }
    }

    /**
     * Resolves four size strings against the owner's current width (x, width) and height (y,
     * height), then rounds. Width and height absorb the rounding error of the origin so the far
     * edge stays where x + w puts it. Example: x 10.5 and w 20.5 give ix 11 and iw round(20.5 -
     * 0.5) = 20, so the right edge is 31 = 10.5 + 20.5.
     */
    private RectangleData calculatePixelSize( String px, String py, String pw, String ph, boolean withCorrection )
    {
        int rawidth = (int)m_owningComponent.getWidth();
        int raheight = (int)m_owningComponent.getHeight();

        //
        // if we have a correction (used for lines with odd stroke widths),
        // then the reference size for decoding is reduced by one
        //
        if ( withCorrection )
        {
            // Example: owner width 100 gives a reference of 99; sizes are never resolved against a
            // negative reference.
            rawidth--;
            raheight--;
            if ( rawidth < 0 )
                rawidth = 0;
            if ( raheight < 0 )
                raheight = 0;
        }

        float x = ValueManager.decodeSizeWithReference( px, rawidth );
        float y = ValueManager.decodeSizeWithReference( py, raheight );
        float w = ValueManager.decodeSizeWithReference( pw, rawidth );
        float h = ValueManager.decodeSizeWithReference( ph, raheight );

        int ix = Math.round( x );
        int iy = Math.round( y );

        int iw = Math.round( w + (x - ix) );
        int ih = Math.round( h + (y - iy) );

        return new RectangleData( ix, iy, iw, ih );
    }

    /**
     * Moves r in place by its own size and returns the same object. A null, lefttop or unknown
     * anchor leaves it unchanged. Example: centerbottom with box (50,100) of size 20x10 gives
     * (40,90).
     */
    private static RectangleData shiftByAnchor( RectangleData r, String anchor )
    {
        if ( anchor == null )
            return r;

        if ( anchor.equals( ANCHOR_LEFTTOP ) )
        {
            return r;
        }
        else if ( anchor.equals( ANCHOR_LEFTMIDDLE ) )
        {
            r.y -= r.height / 2;
            return r;
        }
        else if ( anchor.equals( ANCHOR_LEFTBOTTOM ) )
        {
            r.y -= r.height;
            return r;
        }
        else if ( anchor.equals( ANCHOR_CENTERTOP ) )
        {
            r.x -= r.width / 2;
            return r;
        }
        else if ( anchor.equals( ANCHOR_CENTERMIDDLE ) )
        {
            r.x -= r.width / 2;
            r.y -= r.height / 2;
            return r;
        }
        else if ( anchor.equals( ANCHOR_CENTERBOTTOM ) )
        {
            r.x -= r.width / 2;
            r.y -= r.height;
            return r;
        }
        else if ( anchor.equals( ANCHOR_RIGHTTOP ) )
        {
            r.x -= r.width;
            return r;
        }
        else if ( anchor.equals( ANCHOR_RIGHTMIDDLE ) )
        {
            r.x -= r.width;
            r.y -= r.height / 2;
            return r;
        }
        else if ( anchor.equals( ANCHOR_RIGHTBOTTOM ) )
        {
            r.x -= r.width;
            r.y -= r.height;
            return r;
        }
        return r;
    }

    /**
     * Replaces error() with the style value bgpaint_error, or bgpaint_errorcombo for combo-type
     * owners, falling back to the configured default. mandatory() gets the mandatory paint with
     * every "(" turned into "_empty_enabled(", so rectangle(...) becomes
     * rectangle_empty_enabled(...) and draws only while enabled and empty. mandatoryalways() gets
     * only "_enabled(". Because this runs on every rebuild, style changes are picked up then.
     */
    private String enrichBgpaint( String bgpaint )
    {
        if ( bgpaint == null )
            return null;
        if ( !checkIfOwningComponentIsComboType() )
        {
            bgpaint = bgpaint.replace( "error()", readExtStyleValue( "bgpaint_error", LocalClientConfiguration.s_errorbgpaint ) );
        }
        else
        {
            bgpaint = bgpaint.replace( "error()", readExtStyleValue( "bgpaint_errorcombo", LocalClientConfiguration.s_errorbgpaintcombo ) );
        }
        if ( bgpaint.contains( "mandatory()" ) )
        {
            String mandatory = null;
            if ( !checkIfOwningComponentIsComboType() )
            {
                mandatory = readExtStyleValue( "bgpaint_mandatory", LocalClientConfiguration.s_mandatorybgpaint );
            }
            else
            {

                mandatory = readExtStyleValue( "bgpaint_mandatorycombo", LocalClientConfiguration.s_mandatorybgpaintcombo );
            }
            mandatory = mandatory.replace( "(", "_empty_enabled(" );
            bgpaint = bgpaint.replace( "mandatory()", mandatory );
        }
        if ( bgpaint.contains( "mandatoryalways()" ) )
        {
            String mandatory = null;
            if ( !checkIfOwningComponentIsComboType() )
            {
                mandatory = readExtStyleValue( "bgpaint_mandatory", LocalClientConfiguration.s_mandatorybgpaint );
            }
            else
            {
                mandatory = readExtStyleValue( "bgpaint_mandatorycombo", LocalClientConfiguration.s_mandatorybgpaintcombo );
            }
            mandatory = mandatory.replace( "(", "_enabled(" );
            bgpaint = bgpaint.replace( "mandatoryalways()", mandatory );
        }

        return bgpaint;
    }

    /**
     * Reads a style extension value by name, returning defaultValue when none is configured.
     */
    private String readExtStyleValue( String name, String defaultValue )
    {
        return CCStyleExtensionManager.getInstance( m_imageLoader ).getStyleValue( name, defaultValue );
    }

    /**
     * The password field is tested first, so it counts as non-combo even if it also matches a
     * later type. Combo fields count only while their combo image is set; combo boxes and spinners
     * count always.
     */
    private boolean checkIfOwningComponentIsComboType()
    {
        if ( m_owningComponent instanceof CC_PasswordField )
            return false;
        if ( m_owningComponent instanceof CC_ComboBox )
            return true;
        if ( m_owningComponent instanceof CC_ComboField )
            return ((CC_ComboField)m_owningComponent).checkIfComboImageIsSet();
        if ( m_owningComponent instanceof CC_TextToggleComboField )
            return ((CC_TextToggleComboField)m_owningComponent).checkIfComboImageIsSet();
        if ( m_owningComponent instanceof CC_ComboFormattedField )
            return ((CC_ComboFormattedField)m_owningComponent).checkIfComboImageIsSet();
        if ( m_owningComponent instanceof CC_Spinner )
            return true;
        return false;
    }

    /**
     * Returns the point inside the node's preferred size named by anchor, for example (20,10) for
     * centermiddle on a 40x20 node; null or unknown anchors give (0,0).
     */
    private static Point2D findRotationPoint( Node r, String anchor )
    {
        double height = r.prefHeight( 0 );
        double width = r.prefWidth( 0 );
        if ( anchor == null )
        {
            return new Point2D( 0, 0 );
        }
        else if ( anchor.equals( ANCHOR_LEFTTOP ) )
        {
            return new Point2D( 0, 0 );
        }
        else if ( anchor.equals( ANCHOR_LEFTMIDDLE ) )
        {
            return new Point2D( 0, height / 2 );
        }
        else if ( anchor.equals( ANCHOR_LEFTBOTTOM ) )
        {
            return new Point2D( 0, height );
        }
        else if ( anchor.equals( ANCHOR_CENTERTOP ) )
        {
            return new Point2D( width / 2, 0 );
        }
        else if ( anchor.equals( ANCHOR_CENTERMIDDLE ) )
        {
            return new Point2D( width / 2, height / 2 );
        }
        else if ( anchor.equals( ANCHOR_CENTERBOTTOM ) )
        {
            return new Point2D( width / 2, height );
        }
        else if ( anchor.equals( ANCHOR_RIGHTTOP ) )
        {
            return new Point2D( width, 0 );
        }
        else if ( anchor.equals( ANCHOR_RIGHTMIDDLE ) )
        {
            return new Point2D( width, height / 2 );
        }
        else if ( anchor.equals( ANCHOR_RIGHTBOTTOM ) )
        {
            return new Point2D( width, height );
        }
        return new Point2D( 0, 0 );
    }

    /**
     * Measures the sort-down image once and rounds an odd width up (7 becomes 8), so imageWidth /
     * 2 in paintSort is exact, then caches it in IMAGE_SORT_WIDTH. On failure 6 is cached. A
     * measured width of 0 is cached too, but since it is not positive the image is measured again
     * on the next call.
     */
    private static int findSortImageWidth( IImageLoader imageLoader )
    {
        if ( IMAGE_SORT_WIDTH > 0 )
            return IMAGE_SORT_WIDTH;
        try
        {
            Image image = imageLoader.loadImageIcon( IMAGE_SORT_DOWN );
            int result = (int)image.getWidth();
            // make even
            if ( result % 2 == 1 )
                result++;
            IMAGE_SORT_WIDTH = result;
            return result;
        }
        catch ( Throwable t )
        {
            IMAGE_SORT_WIDTH = 6;
            return 6;
        }
    }

    protected CCStyleExtensionManager getStyleExtensionManager()
    {
        return CCStyleExtensionManager.getInstance( m_imageLoader );
    }

    /**
     * Joins the texts of BGPText children, each prefixed by "/////", so texts A and B give
     * "/////A/////B". Labels from writemultiline are not included, and with no text nodes the
     * result is empty.
     */
    public String getTextContent()
    {
        StringBuffer sb = new StringBuffer();
        for ( Node child : getChildrenUnmodifiable() )
        {
            if ( child instanceof BGPText )
            {
                String text = ((BGPText)child).getText();
                if ( text != null )
                    sb.append( "/////" + text );
            }
        }
        return sb.toString();
    }

    /**
     * Rewrites bg shorthand into plain commands; any other name, or an unmatched parameter count,
     * is returned unchanged and then handled or logged by paintCommand.
     */
    private static MethodAndParams convertBGCommand( String method, String[] params )
    {
        MethodAndParams result = new MethodAndParams();

        // One parameter gives a solid full-area rectangle; three give the seven-parameter gradient
        // rectangle with two colors and a direction.
        if ( method.equals( "bgbackground" ) )
        {
            if ( params.length == 1 )
            {
                result.i_method = "rectangle";
                result.i_params = new String[] { "0", "0", "100%", "100%", params[0] };
                return result;
            }
            if ( params.length == 3 )
            {
                result.i_method = "rectangle";
                result.i_params = new String[] { "0", "0", "100%", "100%", params[0], params[1], params[2] };
                return result;
            }
        }
        else if ( method.equals( "bgimage" ) )
        {
            // Example: bgimage(right top, img) becomes image(100%, 0, img, righttop); positions 0,
            // 1 and 3 come from convertBGPos.
            if ( params.length == 2 )
            {
                String pos = params[0];
                String image = params[1];
                result.i_method = "image";
                result.i_params = new String[4];
                result.i_params[2] = image;
                convertBGPos( pos, result, 3 );
                return result;
            }
        }
        else if ( method.equals( "bgwrite" ) )
        {
            // Builds a six-parameter write: x, y, text, size (12 unless a fourth parameter is
            // given), color (#000000 unless a third parameter is given) and the anchor from the
            // position keyword. The third parameter is the color and the fourth the size, the
            // reverse of the write order.
            result.i_method = "write";
            String pos = params[0];
            String text = params[1];
            result.i_params = new String[6];
            result.i_params[2] = text;
            result.i_params[3] = "12";
            result.i_params[4] = "#000000";
            if ( params.length >= 3 )
                result.i_params[4] = params[2];
            if ( params.length >= 4 )
                result.i_params[3] = params[3];
            convertBGPos( pos, result, 5 );
            return result;
        }

        result.i_method = method;
        result.i_params = params;
        return result;
    }

    /**
     * Maps a position keyword to x, y and the anchor at that same point, so the item lies inside
     * the area. Example: "right top" gives 100%, 0 and righttop. Corner keywords accept both word
     * orders. An unknown keyword leaves the three entries null.
     */
    private static void convertBGPos( String pos, MethodAndParams result, int anchorIndex )
    {
        if ( "left".equals( pos ) )
        {
            result.i_params[0] = "0";
            result.i_params[1] = "50%";
            result.i_params[anchorIndex] = ANCHOR_LEFTMIDDLE;
        }
        else if ( "right".equals( pos ) )
        {
            result.i_params[0] = "100%";
            result.i_params[1] = "50%";
            result.i_params[anchorIndex] = ANCHOR_RIGHTMIDDLE;
        }
        else if ( "top".equals( pos ) )
        {
            result.i_params[0] = "50%";
            result.i_params[1] = "0";
            result.i_params[anchorIndex] = ANCHOR_CENTERTOP;
        }
        else if ( "bottom".equals( pos ) )
        {
            result.i_params[0] = "50%";
            result.i_params[1] = "100%";
            result.i_params[anchorIndex] = ANCHOR_CENTERBOTTOM;
        }
        else if ( "center".equals( pos ) )
        {
            result.i_params[0] = "50%";
            result.i_params[1] = "50%";
            result.i_params[anchorIndex] = ANCHOR_CENTERMIDDLE;
        }
        else if ( "left top".equals( pos ) || "top left".equals( pos ) )
        {
            result.i_params[0] = "0";
            result.i_params[1] = "0";
            result.i_params[anchorIndex] = ANCHOR_LEFTTOP;
        }
        else if ( "left bottom".equals( pos ) || "bottom left".equals( pos ) )
        {
            result.i_params[0] = "0";
            result.i_params[1] = "100%";
            result.i_params[anchorIndex] = ANCHOR_LEFTBOTTOM;
        }
        else if ( "right top".equals( pos ) || "top right".equals( pos ) )
        {
            result.i_params[0] = "100%";
            result.i_params[1] = "0";
            result.i_params[anchorIndex] = ANCHOR_RIGHTTOP;
        }
        else if ( "right bottom".equals( pos ) || "bottom right".equals( pos ) )
        {
            result.i_params[0] = "100%";
            result.i_params[1] = "100%";
            result.i_params[anchorIndex] = ANCHOR_RIGHTBOTTOM;
        }
    }
}
