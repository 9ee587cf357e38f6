/*
 * A table control lists the files of one directory with name, extension and size-in-KB columns,
 * and publishes the current selection as drag-send data. showDirectory refills the observable item
 * list that is bound to the table. Each selection change recomputes the dragsend value: null for
 * no selection, "ccfilename:" plus the path for one file, or all paths as CSV under "ccfilenames"
 * in a complex value for several. The drag image is loaded from the classpath.
 */
package org.daltenia.fxclient.cccontrols.impl.filechooser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.util.Callback;

import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.file.FileManager;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.clientfx.util.file.FXClassLoaderReader;
import org.daltenia.fxclient.cccontrols.CC_ControlHoldingInnerControl;
import org.daltenia.fxclient.controls.IImageLoader;

public class CC_FileList extends CC_ControlHoldingInnerControl<TableView>
{

    /**
     * Row model for the table. The columns read its values through PropertyValueFactory by the
     * property names name, extension and length, so renaming those getters empties the columns.
     */
    public class ItemData
    {
        File i_file;
        
        String i_comment;
        
        public File getFile()
        {
            return i_file;
        }
        
        public String getName()
        {
            return i_file.getName();
        }

        public String getComment()
        {
            return i_comment;
        }
        
        /**
         * Unlike CCFileChooserUtil.getExtension, this keeps the original case and returns the
         * whole name when there is no dot (index -1 plus 1 gives 0). ".profile" yields "profile".
         */
        public String getExtension()
        {
            String name = getName();
            int index = name.lastIndexOf('.');
            return name.substring( index+1 );
        }
        
        /**
         * Integer division truncates, so a file under 1024 bytes shows 0.
         */
        public long getLength()
        {
            return i_file.length()/1024;
        }
        
        public void setComment( String comment )
        {
            i_comment = comment;
        }
    }
    
    /**
     * This same list instance becomes the table's items in the constructor, so clearing and adding
     * here updates the table directly.
     */
    ObservableList<ItemData> m_items = FXCollections.observableArrayList();
    
    Set<String> m_extensions;
    
    public CC_FileList( IImageLoader imageLoader )
    {
        super( new TableView(), imageLoader );
        getNode().getStyleClass().add( "cc_filelist_tableview" );
        // name column
        TableColumn nameCol = new TableColumn<ItemData,String>( ClientLiterals.getLit("filelist_name"));
        nameCol.setCellValueFactory((Callback) new PropertyValueFactory<ItemData,String>("name"));
        nameCol.setPrefWidth(250);
        nameCol.getStyleClass().add( "cc_filelist_tablecolumn" );
        // extension column
        TableColumn extCol = new TableColumn<ItemData, String>( ClientLiterals.getLit("filelist_extension"));
        extCol.setCellValueFactory((Callback) new PropertyValueFactory<ItemData,String>("extension"));
        extCol.getStyleClass().add( "cc_filelist_tablecolumn" );
        // length column
        TableColumn sizeCol = new TableColumn<ItemData, String>( ClientLiterals.getLit("filelist_sizekb"));
        sizeCol.setCellValueFactory((Callback) new PropertyValueFactory<ItemData,String>("length"));
        sizeCol.getStyleClass().add( "cc_filelist_tablecolumn" );
        // add to table
        getNode().getColumns().addAll( nameCol, extCol, sizeCol );
        // items
        getNode().setItems( m_items );
        // selection listener
        getNode().getSelectionModel().getSelectedItems().addListener(new ListChangeListener()
        {
            @Override
            public void onChanged( ListChangeListener.Change c )
            {
               // Called on every change to the selected items, so dragsend always reflects the
               // current selection.
               reactOnSelection();
            }
        } );
    }
    
    public void setMultiSelect ( boolean value )
    {
        if ( value )
            getNode().getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        else
            getNode().getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
    }
    
    /**
     * Clears the rows first. It then filters by the extension set (null means no filtering) and
     * sorts by File's natural path order. The list from FileManager is filtered and sorted in
     * place, so it must be mutable.
     */
    public void showDirectory ( File dir, Set<String> extensions )
    {
        m_items.clear();
        m_extensions = extensions;
        List<File> files = FileManager.getFilesOfDirectory( dir.getAbsolutePath() );
        CCFileChooserUtil.filterListByExtension( files, extensions );
        Collections.sort( files );
        for ( File file: files )
            addFileExecute( file );
    }
    
    @Override
    protected Image findDragImage()
    {
        return new FXClassLoaderReader().readFXImage( "org/daltenia/fxclient/cccontrols/impl/filechooser/filedragdrop.png", true );
    }
    
    private void addFileExecute ( File file )
    {
        ItemData fi = new ItemData();
        fi.i_file = file;
        m_items.add( fi );
    }

    private void reactOnSelection()
    {
        List<ItemData> selItems = getNode().getSelectionModel().getSelectedItems();
        // Example: selecting /a/x.txt and /a/y.txt gives a CSV of both paths stored under
        // ccfilenames and encoded as a complex value, which DragDropUtil.findMatch can decode on
        // the receiving side.
        if ( selItems.size() == 0 )
            setDragsend( null );
        else if ( selItems.size() == 1 )
            setDragsend( "ccfilename:" + selItems.get(0).getFile().getAbsolutePath());
        else
        {
            List<String> names = new ArrayList<String>();
            for ( ItemData item: selItems )
                names.add( item.getFile().getAbsolutePath());
            String csv = ValueManager.encodeCSV( names );
            Map<String,String> complexValue = new HashMap<String, String>();
            complexValue.put( "ccfilenames", csv);
            String dragSend = ValueManager.encodeComplexValue( complexValue );
            setDragsend( dragSend );
        }
    }
}
