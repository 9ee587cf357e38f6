/*
 * Static helpers for the file chooser controls: they classify files by their normalised extension,
 * filter file lists by extension, and list the file-system roots and a directory's subdirectories.
 * The set of image extensions is built once from IMAGE_EXTENSIONS, and two file icons are loaded
 * when the class is initialised.
 */
package org.daltenia.fxclient.cccontrols.impl.filechooser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.scene.image.Image;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.clientfx.util.file.FXClassLoaderReader;

public class CCFileChooserUtil implements ICCFileChooserConstants
{
    /**
     * Filled by the static block from the constant array, so membership tests are hash lookups.
     */
    final static Set<String> s_imageExtensions = new HashSet<String>();

    static 
    {
        for ( String s:IMAGE_EXTENSIONS )
            s_imageExtensions.add( s );
    }

    static Image s_imageFile = new FXClassLoaderReader().readFXImage("org/daltenia/fxclient/cccontrols/impl/filechooser/file.png", true);

    static Image s_imageFilePDF = new FXClassLoaderReader().readFXImage("org/daltenia/fxclient/cccontrols/impl/filechooser/file_pdf.png", true);

    /**
     * The extension is the text after the last dot, normalised with ValueManager.toLowerCaseId. A
     * dot at index 0 does not count, so ".png" is not treated as a graphics file.
     */
    public static boolean checkIfGraphicsFile( File file )
    {
        String fileName = file.getName();
        int indexDot = fileName.lastIndexOf('.');
        if ( indexDot > 0 )
        {
            String extension = fileName.substring( indexDot+1 );
            extension = ValueManager.toLowerCaseId( extension );
            if ( s_imageExtensions.contains( extension ))
                return true;
        }
        return false;
    }

    public static boolean checkIfPDFFile( File file )
    {
        String fileName = file.getName();
        int indexDot = fileName.lastIndexOf('.');
        if ( indexDot > 0 )
        {
            String extension = fileName.substring( indexDot+1 );
            extension = ValueManager.toLowerCaseId( extension );
            if ( extension.equals( "pdf" ))
                return true;
        }
        return false;
    }

    /**
     * Removes entries in place and walks backwards, so a removal never shifts an index that is
     * still to be visited. A null list or null set leaves everything untouched. Files without an
     * extension compare as "", so they are kept only if the set contains "".
     */
    public static void filterListByExtension ( List<File> files, Set<String> extensions )
    {
        if ( files == null )
            return;
        if ( extensions == null )
            return;
        for ( int i = files.size()-1; i >= 0; i-- )
        {
            File file = files.get(i);
            String extension = getExtension( file );
            if ( !extensions.contains( extension ))
                files.remove( i );
        }
    }

    /**
     * Returns "" when there is no dot or only a leading dot; otherwise it returns the normalised
     * text after the last dot, so comparisons must use the same normalised form.
     */
    public static String getExtension( File file )
    {
        String fileName = file.getName();
        int indexDot = fileName.lastIndexOf('.');
        if ( indexDot > 0 )
        {
            String extension = fileName.substring( indexDot+1 );
            extension = ValueManager.toLowerCaseId( extension );
            return extension;
        }
        else
            return "";
    }

    public static File [] getRoots()
    {
        CLog.L.log(CLog.LL_INF,"LIST ROOTS CALLED" );
        File [] result = File.listRoots();
        CLog.L.log(CLog.LL_INF,"LIST ROOTS CALLED finished" );
        return result;
    }

    /**
     * Returns only the directories. A null result from listFiles, for example when dir is not a
     * directory or cannot be read, becomes an empty array.
     */
    public static File [] getSubFiles ( File dir )
    {
            File [] all = dir.listFiles();
            if ( all == null )
                return new File[0];
            List<File> result = new ArrayList<File>();
            for ( File f: all )
            {
                    if ( f.isDirectory())
                            result.add( f );
            }
            File [] resultArray = new File[ result.size() ];
            result.toArray( resultArray );
            return resultArray;
    }
}
