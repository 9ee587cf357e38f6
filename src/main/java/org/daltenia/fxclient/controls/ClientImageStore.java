package org.daltenia.fxclient.controls;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.scene.image.Image;

/**
 * Simple class to access ImageFX objects and register listeners to be called 
 * if an image has been reloaded
 */
public class ClientImageStore {
	
	public static interface IImageListener {
		public void reactOnChanged(Image i);
	}
	
	static ClientImageStore s_instance = new ClientImageStore();
	
	Map<String, ImageInfo> m_images = new HashMap<>();
	
	public static ClientImageStore getInstance(){
		return s_instance;
	}
	
	public void addImage(String id, Image image){
		// Creates the entry when missing.
		ImageInfo ii = getImageInfo(id, true);
		ii.i_image = image;
		for (IImageListener listener: ii.i_listeners){
			try {
			listener.reactOnChanged(image);
		    }
			catch (Throwable e){
				// nothing to be done (but we don't want to stop the other listenings with an exception)
			}
		}
		tidyUp();
	}
	
	public void registerListener(String id, IImageListener listener){
		// An id that has not been added yet gets its entry now, so the listener hears of the
		// first addImage.
		ImageInfo ii = getImageInfo(id, true);
		ii.i_listeners.add(listener);
	}

	public void unregisterListener(String id, IImageListener listener){
		ImageInfo ii = getImageInfo(id, false);
		if (ii == null)
			return;
		ii.i_listeners.remove(listener);
	}

	public Image getImage(String id){
		ImageInfo ii = getImageInfo(id, false);
		if (ii == null)
			return null;
		// Only reads refresh the access time; replacing the image through addImage does not.
		ii.i_lastAccess = System.currentTimeMillis();
		return ii.i_image;
	}

	public void clear(){
		m_images.clear();
	}
	
	private ImageInfo getImageInfo(String id, boolean createIfNotExists){
		ImageInfo ii = m_images.get(id);
		if (ii == null && createIfNotExists){
			ii = new ImageInfo();
			m_images.put(id, ii);
		}
		return ii;
	}

	private void tidyUp(){
		int maxImages = 10;
		if (m_images.size() <= maxImages)
			return;
		List<ImageInfo> iis = new ArrayList<>(m_images.values());
		// Sorted oldest access first, so the least recently read entries are removed.
		Collections.sort(iis);
		// Only 10 entries are kept: with 13 entries, the 3 oldest are dropped, along with their
		// listeners.
		int iMax = m_images.size() - maxImages;
		for (int i=0; i<iMax; i++){
			ImageInfo ii = iis.get(i);
			removeImageInfo(ii);
		}
	}
	
	private void removeImageInfo(ImageInfo ii){
		// Looks up the key by identity because ImageInfo does not store its id; returning right
		// away avoids changing the map further while iterating it.
		for (String id: m_images.keySet()){
			ImageInfo tii = m_images.get(id);
			if (tii == ii){
				m_images.remove(id);
				return;
			}
		}
	}
	
	class ImageInfo implements Comparable<ImageInfo>{
		Image i_image;
		Set<IImageListener> i_listeners = new HashSet<IImageListener>();
		long i_lastAccess = System.currentTimeMillis();
		@Override
		public int compareTo(ImageInfo o) {
			// The difference is cast to int, so gaps longer than Integer.MAX_VALUE milliseconds
			// (about 24.8 days) wrap and can invert the order.
			return (int) (this.i_lastAccess - o.i_lastAccess);
		}
		
	}
}
