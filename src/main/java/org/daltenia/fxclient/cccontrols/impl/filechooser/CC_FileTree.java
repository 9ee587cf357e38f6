/*
 * A lazily loaded directory tree. A hidden top item lists the file-system roots, and each item
 * reads its subdirectories the first time it is expanded or asked to read. Selection changes
 * report the selected item's directory to the IListener. During construction the first root is
 * selected and reported in a later run. Root files and their display names are cached in static
 * fields shared by every tree.
 */
package org.daltenia.fxclient.cccontrols.impl.filechooser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import javax.swing.filechooser.FileSystemView;

import org.daltenia.fxclient.cccontrols.CC_ControlHoldingInnerControl;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.IImageLoader;

public class CC_FileTree extends CC_ControlHoldingInnerControl<TreeView<String>>
{

    /**
     * Callback for directory selection; it receives null if the hidden top item is ever selected.
     */
    public interface IListener
    {
        public void reactOnDirectorySelection( File file );
    }
    
    /**
     * Tree node for one directory; i_dir is null only for the top item, which stands for the set
     * of roots.
     */
    public class FileTreeItem extends TreeItem<String>
    {
        File i_dir;
        
        /**
         * Guard so that children are added only once, however often the node is expanded or read.
         */
        boolean i_subNodesRead = false;
        
        /**
         * Returned by isLeaf. It stays false until a read finds no subdirectories, so unread
         * directories still show an expand control.
         */
        boolean i_isEndNode = false;
        
        public FileTreeItem ( String value, File dir )
        {
            super( value );
            i_dir = dir;            
            // Fires on collapse as well as expand; the read guard makes only the first call do any
            // work.
            expandedProperty().addListener( new ChangeListener<Boolean>()
            {
                    @Override
                    public void changed( ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue )
                    {
                        readSubNodes();
                    }
            });
        }
        
        @Override
        public boolean isLeaf()
        {
            return i_isEndNode;
        }

        /**
         * For the top item, the roots come from the static cache, or on first use from
         * CCFileChooserUtil.getRoots with display names from Swing's FileSystemView. For any other
         * item, the sorted subdirectories each become a child named by getName; finding none marks
         * the node as a leaf.
         */
        public void readSubNodes ()
        {
            if ( i_subNodesRead )
                return;
            i_subNodesRead = true;
            if ( i_dir == null ) // top => roots
            {
                File [] roots = null;
                String [] rootNames = null;
                if ( s_bufferedRootFiles == null )
                {
                    roots = CCFileChooserUtil.getRoots();
                    rootNames = new String[ roots.length ];
                    int counter = -1;
                    for ( File root: roots )
                    {
                        counter++;
                        String text = FileSystemView.getFileSystemView().getSystemDisplayName(root);
                        rootNames[ counter ] = text;
                    }
                    s_bufferedRootFiles = roots;
                    s_bufferedRootFileNames = rootNames;
                }
                else
                {
                    roots = s_bufferedRootFiles;
                    rootNames = s_bufferedRootFileNames;
                }
                for ( int i = 0; i < roots.length; i++ )
                {
                    FileTreeItem sub = new FileTreeItem(rootNames[i],roots[i]);
                    getChildren().add( sub );
                }
            }
            else
            {
                List<File> dirs = new ArrayList<File>();
                File [] dirsArray = CCFileChooserUtil.getSubFiles( i_dir );
                if ( dirsArray != null )
                    for ( File f: dirsArray )
                        dirs.add( f );
                Collections.sort( dirs );
                if ( dirs.size() == 0 )
                    i_isEndNode = true;
                else
                {
                    for ( File dir: dirs )
                    {
                        FileTreeItem sub = new FileTreeItem( dir.getName(), dir );
                        getChildren().add( sub );
                    }
                }
            }
        }
    }
    
    /**
     * Filled on the first read of any top item and not reset here, so every later tree reuses the
     * same roots and names.
     */
    static File [] s_bufferedRootFiles;
    static String [] s_bufferedRootFileNames;
            
    CC_FileTree.IListener m_listener;
    
    FileTreeItem m_top;
    
    private TreeView m_treeView()
    {
        return getNode();
    }

    public CC_FileTree( IImageLoader imageLoader, CC_FileTree.IListener listener  )
    {
        super( new TreeView(), imageLoader );
        m_listener = listener;
        init();
    }

    /**
     * Order matters: the selection listener is attached before the roots are read, so the deferred
     * selection below reaches it.
     */
    private void init()
    {
        m_top = new FileTreeItem("Top", null );
        
        m_treeView().getStyleClass().add( "cc_filetree_treeview" );
        m_treeView().setRoot( m_top );
        m_treeView().setShowRoot( false );
        m_treeView().getSelectionModel().selectedItemProperty().addListener( new ChangeListener() 
        {
            public void changed( javafx.beans.value.ObservableValue observable, Object oldValue, Object newValue)
            {
                if ( m_listener != null )
                {
                    // Uses the current selection rather than newValue; a cleared selection or a
                    // non-FileTreeItem is not reported.
                    Object o = m_treeView().getSelectionModel().getSelectedItem();
                    if ( o instanceof FileTreeItem )
                        m_listener.reactOnDirectorySelection( ((FileTreeItem) o ).i_dir );
                }
            }
        } );

        m_top.readSubNodes();
        if ( m_top.getChildren().size() > 0 )
        {
            FileTreeItem currentFSI = (FileTreeItem) m_top.getChildren().get(0);
            final FileTreeItem item = currentFSI;
            // The deferred run selects the first root. The listener is then called twice: once
            // through the selection listener and once by the explicit call.
            CCFxUtil.invokeLater( new Runnable()
            {
                @Override
                public void run()
                {
                    m_treeView().getSelectionModel().select( item );
                    if ( m_listener != null )
                        m_listener.reactOnDirectorySelection( item.i_dir );
                }
            });
        }
        // Expanding the top item fires its expanded listener, but readSubNodes already ran, so the
        // guard returns at once.
        m_top.setExpanded( true );
    }

}
