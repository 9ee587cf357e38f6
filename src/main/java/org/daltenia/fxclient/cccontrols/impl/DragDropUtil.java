/*
 * Matches what a drag source offers against what a drop target accepts, then builds the background
 * paint string that highlights the target while something is dragged over it. findMatch decodes
 * both complex values and returns the first accepted type that the sender also offers, together
 * with the target's cursor behaviour. findBgpaintForDrag takes that MatchInfo, the control and the
 * current drag event. It paints a tint over the whole control and appends a stronger tint over the
 * zone under the pointer. Colours and the fallback rounding come from the style extension manager
 * for the control's image loader, with the static defaults used when no style value is set.
 */
package org.daltenia.fxclient.cccontrols.impl;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.geometry.Point2D;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.cccontrols.ICCConstants;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.CCStyleExtensionManager;

public class DragDropUtil implements ICCConstants
{
    
    /**
     * Fallback tint for the whole target, used when the style value "colordragover" is not set.
     */
    static String COLOR_DRAGOVER = "#FFFF0030";
    /**
     * Fallback tint for the marked zone under the pointer, used when "colordragovermarked" is not
     * set.
     */
    static String COLOR_DRAGMARKED = "#FFFF0060";
    
    /**
     * Result of a successful findMatch: the match text "name:value" built from the sender's value,
     * and the receiver's value as the cursor behaviour, which may be null and then suppresses the
     * zone highlight.
     */
    public static class MatchInfo
    {
        String i_match;
        
        String i_cursorBehaviour;
        
        public MatchInfo ( String match, String cursorBehaviour )
        {
            i_match = match;
            i_cursorBehaviour = cursorBehaviour;
        }

        public String getMatch()
        {
            return i_match;
        }

        public String getCursorBehaviour()
        {
            return i_cursorBehaviour;
        }
    }
    
    /**
     * Returns null when either string is null or no name matches. The receiver's entry order sets
     * the priority, because the first receiver name found among the sender's keys wins. Example:
     * if the sender decodes to key ccfilename with value /tmp/a.txt and the receiver's first entry
     * ccfilename carries verticalsplit, the result is match "ccfilename:/tmp/a.txt" with cursor
     * behaviour "verticalsplit".
     */
    public static MatchInfo findMatch ( String dragSend, String dropReceive )
    {
        if ( dragSend == null )
            return null;
        if ( dropReceive == null )
            return null;
        // The sender is decoded into a map so that each receiver name is a direct lookup; the
        // receiver is decoded into a list to keep its order.
        Map<String, String> sendTypes = ValueManager.decodeComplexValue( dragSend );
        if ( dropReceive.contains( "CCWORKPAGE:" ))
            CLog.L.log( CLog.LL_DBG, "Processing dropReceive: " + dropReceive );
        List<ValueManager.NameValue> receiveTypes = ValueManager.decodeComplexValueIntoList( dropReceive );
        for ( ValueManager.NameValue receiveType: receiveTypes )
        {
            CLog.L.log( CLog.LL_DBG, "Processing receiveType: " + receiveType.name );
            // Only names are compared; the receiver's value is never checked against the sender
            // and only becomes the cursor behaviour.
            String value = sendTypes.get( receiveType.name );
            if ( value != null )
            {
                CLog.L.log( CLog.LL_DBG, "Found match: " + dragSend );
                return new MatchInfo( receiveType.name + ":" + value, receiveType.value );
            }
        }
        return null;
    }
    
    private static String findDragOverColor ( CC_Control control )
    {
        CCStyleExtensionManager sem = CCStyleExtensionManager.getInstance(control.getImageLoader());
        String result = sem.getStyleValue( "colordragover", COLOR_DRAGOVER );
        return result;
    }
    
    private static String findDragOverMarkedColor ( CC_Control control )
    {
        CCStyleExtensionManager sem = CCStyleExtensionManager.getInstance(control.getImageLoader());
        String result = sem.getStyleValue( "colordragovermarked", COLOR_DRAGMARKED );
        return result;
    }
    
    /**
     * Layers are joined with ";". The first layer always tints the full area, and at most one
     * marked layer is appended. matchInfo must be non-null, and when it has a cursor behaviour
     * ccEvent must carry a drag event. An unknown behaviour yields only the base layer.
     */
    public static String findBgpaintForDrag ( MatchInfo matchInfo, CC_Control control, CC_Event ccEvent )
    {
        // The control's own rounding wins; only when it is 0 or cannot be decoded is the
        // "roundingdragover" style value tried, which itself falls back to 0.
        int radius = ValueManager.decodeInt( control.getCcRounding(), 0 );
        if ( radius == 0 )
        {
            String s = CCStyleExtensionManager.getInstance(control.getImageLoader()).getStyleValue( "roundingdragover", "0");
            radius = ValueManager.decodeInt( s, 0 );
        }
        // Both corner radii are the same, e.g. radius 6 gives "6,6,", which is placed just before
        // the colour in every layer.
        String rounding = radius + "," + radius + ",";
        String bgpaint = "roundedrectangle(0,0,100%,100%," + rounding + findDragOverColor( control ) + ")";
        if ( matchInfo.i_cursorBehaviour != null )
        {
            // The pointer offset from the control's top-left corner is taken in scaled scene
            // coordinates and then turned into a percentage of the control's size. Example: a
            // width of 200 and an offset of 50 give deltaX 25.
            Point2D p = CCFxUtil.getScaledScenePosition( control );
            Point2D pde = CCFxUtil.getScaledSceneXY( ccEvent.getDragEvent().getSceneX(), ccEvent.getDragEvent().getSceneY() );
            double deltaXAbs = pde.getX()-p.getX();
            double deltaYAbs = pde.getY()-p.getY();
            double deltaX = 100.0f * (deltaXAbs / control.getWidth());
            double deltaY = 100.0f * (deltaYAbs / control.getHeight());
            // Top half if the pointer is above the middle, otherwise bottom half; exactly 50
            // counts as the bottom.
            if ( matchInfo.i_cursorBehaviour.equals( "verticalsplit" ))
            {
                if ( deltaY < 50 )
                    bgpaint += ";roundedrectangle(0,0,100%,50%," + rounding + findDragOverMarkedColor( control ) + ")";
                else
                    bgpaint += ";roundedrectangle(0,50%,100%,50%," + rounding + findDragOverMarkedColor( control ) + ")";
            }
            else
            if ( matchInfo.i_cursorBehaviour.equals( "horizontalsplit" ))
            {
                // Left half or right half, split at 50 percent of the width.
                if ( deltaX < 50 )
                    bgpaint += ";roundedrectangle(0,0,50%,100%," + rounding + findDragOverMarkedColor( control ) + ")";
                else
                    bgpaint += ";roundedrectangle(50%,0,50%,100%," + rounding + findDragOverMarkedColor( control ) + ")";
            }
            else
            if ( matchInfo.i_cursorBehaviour.equals( "edges" ))
            {
                // Marks one quadrant. Example: deltaX 30 and deltaY 70 mark the lower-left
                // quarter.
                if ( deltaX < 50.0f )
                {
                    if ( deltaY < 50.0f )
                        bgpaint += ";roundedrectangle(0,0,50%,50%," + rounding + findDragOverMarkedColor( control ) + ")";
                    else
                        bgpaint += ";roundedrectangle(0,50%,50%,50%," + rounding + findDragOverMarkedColor( control ) + ")";
                }
                else
                {
                    if ( deltaY < 50.0f )
                        bgpaint += ";roundedrectangle(50%,0,50%,50%," + rounding + findDragOverMarkedColor( control ) + ")";
                    else
                        bgpaint += ";roundedrectangle(50%,50%,50%,50%," + rounding + findDragOverMarkedColor( control ) + ")";
                }
            }
            else
            if ( matchInfo.i_cursorBehaviour.equals( "sides" ))
            {
                // The top and bottom quarter bands mark the top or bottom half, and the middle
                // band marks the left or right half. Example: deltaY 40 and deltaX 80 mark the
                // right half.
                if ( deltaY < 25.0f )
                    bgpaint += ";roundedrectangle(0,0,100%,50%," + rounding + findDragOverMarkedColor( control ) + ")";
                else
                if ( deltaY > 75.0f )
                    bgpaint += ";roundedrectangle(0,50%,100%,50%," + rounding + findDragOverMarkedColor( control ) + ")";
                else
                if ( deltaX < 50.0f )
                    bgpaint += ";roundedrectangle(0,0,50%,100%," + rounding + findDragOverMarkedColor( control ) + ")";
                else
                    bgpaint += ";roundedrectangle(50%,0,50%,100%," + rounding + findDragOverMarkedColor( control ) + ")";
            }
            else
            if ( matchInfo.i_cursorBehaviour.equals( "sidesandcenter" ))
            {
                // The outer 25 percent bands mark 25 percent strips and the middle region marks
                // the centre block. The vertical checks run first, so the corners belong to the
                // top or bottom strip.
                if ( deltaY < 25.0f )
                    bgpaint += ";roundedrectangle(0,0,100%,25%," + rounding + findDragOverMarkedColor( control ) + ")";
                else
                if ( deltaY > 75.0f )
                    bgpaint += ";roundedrectangle(0,75%,100%,25%," + rounding + findDragOverMarkedColor( control ) + ")";
                else
                if ( deltaX < 25.0f )
                    bgpaint += ";roundedrectangle(0,0,25%,100%," + rounding + findDragOverMarkedColor( control ) + ")";
                else
                if ( deltaX > 75.0f )
                    bgpaint += ";roundedrectangle(75%,0,25%,100%," + rounding + findDragOverMarkedColor( control ) + ")";
                else
                    bgpaint += ";roundedrectangle(25%,25%,50%,50%," + rounding + findDragOverMarkedColor( control ) + ")";
            }
            else
            if ( matchInfo.i_cursorBehaviour.startsWith( "grid(" ))
            {
                // The raster size is read from between the parentheses; an unparsable value
                // decodes to -1, and any raster of 0 or less appends nothing.
                int index1 = matchInfo.i_cursorBehaviour.indexOf( '(' );
                int index2 = matchInfo.i_cursorBehaviour.indexOf( ')' );
                if (  index1 >= 0 && index2 >= 0 && index2 >= index1 )
                {
                    int raster = ValueManager.decodeInt( matchInfo.i_cursorBehaviour.substring( index1+1, index2 ), -1 );
                    if ( raster > 0 )
                    {
                        // Snaps the absolute pixel offset, not the percentage, down to the raster.
                        // Example: raster 20 and deltaXAbs 47.6 round to 48 and snap to 40.
                        int blockX = ((int) Math.round( deltaXAbs )) / raster * raster;
                        int blockY = ((int) Math.round( deltaYAbs )) / raster * raster;
                        bgpaint += ";roundedrectangle(" + blockX + "," + blockY + "," + raster + "," + raster + "," + rounding + findDragOverMarkedColor( control ) + ")";
                    }
                }
            }
        }
        return bgpaint;
    }
}
