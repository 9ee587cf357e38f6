package org.daltenia.fxclient.cccontrols.impl.filechooser;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.image.Image;

import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.impl.CC_Image;
import org.daltenia.fxclient.cccontrols.impl.CC_Pane;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Explorer of the local file system: the directory tree on the left, the files of the selected
 * directory in the middle and a preview of the selected file on the right. Files are dragged from
 * the list onto drop targets such as upload buttons.
 */
public class CC_FileExplorer extends CC_Pane
{
    CC_FileTree m_tree;

    CC_FileList m_fileList;

    CC_Image m_preview;

    Set<String> m_extensions;

    public CC_FileExplorer( IImageLoader imageLoader )
    {
        super( imageLoader );
        init();
    }

    private void init()
    {
        // The list must exist before the tree, because the tree reports its first directory
        // through the listener.
        m_fileList = new CC_FileList( getImageLoader() );
        m_preview = new CC_Image( getImageLoader() );
        m_preview.setKeepRatio( true );
        m_tree = new CC_FileTree( getImageLoader(), new CC_FileTree.IListener()
        {
            @Override
            public void reactOnDirectorySelection( File file )
            {
                m_fileList.showDirectory( file, m_extensions );
            }
        } );
        addCCControl( m_tree );
        addCCControl( m_fileList );
        addCCControl( m_preview );
        m_fileList.getNode().getSelectionModel().selectedItemProperty().addListener( new ChangeListener()
        {
            @Override
            public void changed( ObservableValue observable, Object oldValue, Object newValue )
            {
                showPreview( (CC_FileList.ItemData) newValue );
            }
        } );
    }

    /**
     * The list shows only the files with one of the extensions (CSV, e.g. "txt;pdf"); null shows
     * all files.
     */
    public void setFileExtensions( String fileExtensions )
    {
        m_extensions = fileExtensions == null ? null : new HashSet<String>( Arrays.asList( ValueManager.decodeCSV( fileExtensions )));
    }

    /**
     * More than one file can be selected unless the maximum is 1; 0 means no maximum.
     */
    public void setMaxNumberOfFiles( int maxNumberOfFiles )
    {
        m_fileList.setMultiSelect( maxNumberOfFiles != 1 );
    }

    /**
     * An image file is shown itself, other files show the PDF or the plain file icon. No item
     * clears the preview.
     */
    private void showPreview( CC_FileList.ItemData item )
    {
        Image image = null;
        if ( item != null )
        {
            File file = item.getFile();
            if ( CCFileChooserUtil.checkIfGraphicsFile( file ))
                image = new Image( file.toURI().toString() );
            else if ( CCFileChooserUtil.checkIfPDFFile( file ))
                image = CCFileChooserUtil.s_imageFilePDF;
            else
                image = CCFileChooserUtil.s_imageFile;
        }
        m_preview.setImage( image );
    }

    @Override
    protected CCDimension calculateMinimumSize()
    {
        return new CCDimension( 300, 200 );
    }

    /**
     * The tree and the preview take a quarter of the width each, the list the half between them.
     */
    @Override
    protected void layoutCCChildren( int width, int height )
    {
        super.layoutCCChildren( width, height );
        int treeWidth = width / 4;
        int previewWidth = width / 4;
        m_tree.setBounds( 0, 0, treeWidth, height );
        m_fileList.setBounds( treeWidth, 0, width - treeWidth - previewWidth, height );
        m_preview.setBounds( width - previewWidth, 0, previewWidth, height );
    }
}
