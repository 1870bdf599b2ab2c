/*
 * Keeps Google Maps ground overlays in step with the camera: loadItems turns ChartItem entries
 * into whole-chart thumbs and per-cell detail images, and cameraMoveListener loads or removes them
 * as the camera target and zoom change. Both paths share the thumbs and cells lists, the index
 * lists into them, aroundMaps and displayId. Only displayId's chart is drawn; detail cells are
 * preferred over the thumb when the view is zoomed in far enough, and the thumb is shown only
 * while no cell is loaded. setMap must supply a map before anything can load.
 */
package items;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.File;
import java.util.ArrayList;

import ralrevo.net.RalreVoService;

public class ChartManager {

	/**
	 * One image overlay: bounds place the image, extended is the larger box that decides whether
	 * the camera target is near enough, and size is the Formulas.getDistance of its diagonal,
	 * compared against the visible region.
	 */
	private class ChartCell {
		public LatLng center;
		public LatLngBounds bounds;
		public LatLngBounds extended;
		public String fileName;
		public int mapId;
		public float size;
		private GroundOverlay overlay;
		
		public ChartCell (int mapId, String fileName, LatLngBounds bounds, LatLngBounds extended)
		{
			this.mapId = mapId;
			this.fileName = fileName;
			this.bounds = bounds;
			this.extended = extended;
			Location northeast = new Location("");
			northeast.setLatitude(bounds.northeast.latitude);
			northeast.setLongitude(bounds.northeast.longitude);
			Location southwest = new Location("");
			southwest.setLatitude(bounds.southwest.latitude);
			southwest.setLongitude(bounds.southwest.longitude);
			size = Formulas.getDistance(northeast, southwest); 
		}
		
		public void load()
		{
			// Loading twice is harmless because an existing overlay is kept; if the file is
			// missing overlay stays null, so the next camera move tries again.
			if ((overlay == null) && (map != null))
			{
			    	  File file = new File(RalreVoService.DIRECTORYNAME + "/.charts/" + fileName);  
					  if (file.exists()) {
			    	    //Chart found, showing overlay
							GroundOverlayOptions overlayOptions = new GroundOverlayOptions()
				              .image(BitmapDescriptorFactory.fromPath(file.getPath()))
				              .positionFromBounds(bounds)
				              .transparency(0.5f);
							overlay = map.addGroundOverlay(overlayOptions);
					  }						
			}
		}
		
		/**
		 * Clears overlay so a later load can add it again.
		 */
		public void unload()
		{
			 if (overlay != null) overlay.remove();
			 overlay = null;
		}
	}
	
	/**
	 * Positions in thumbs and cells of the overlays currently loaded, plus the ids of charts whose
	 * extended thumb box holds the camera target; positions go stale when loadItems rebuilds the
	 * lists.
	 */
	private ArrayList<Integer> aroundThumbsIndex = new ArrayList<Integer> ();
	private ArrayList<Integer> aroundCellsIndex = new ArrayList<Integer> ();
	private ArrayList<Integer> aroundMaps = new ArrayList<Integer> ();
	private int displayId = 0;
	
	private GoogleMap map;
	/**
	 * Outside listener that cameraMoveListener forwards to after each update, and that setMap
	 * calls once.
	 */
	public GoogleMap.OnCameraMoveListener cameraMoveListenerCallback;
	public GoogleMap.OnCameraMoveListener cameraMoveListener = new GoogleMap.OnCameraMoveListener() {
		
		   @Override
		   public void onCameraMove() 
		   {
			   Log.d ("testmap","onCameraMove " + (map==null));
		       if (map != null)
		       {
		    	   //Get current bounds size
		    	  LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
		    	  Location northeast = new Location("");
		    	  northeast.setLatitude(bounds.northeast.latitude);
		    	  northeast.setLongitude(bounds.northeast.longitude);
		    	  Location southwest = new Location("");
		    	  southwest.setLatitude(bounds.southwest.latitude);
		    	  southwest.setLongitude(bounds.southwest.longitude);
		    	  
		    	  // Diagonal of the visible region; dividing a cell size by it gives the ratio
		    	  // tested against 0.3 below, where a small ratio means the view is zoomed out.
		    	  float size = Formulas.getDistance(northeast, southwest); 
		    	  
		    	  //Get all maps containing the camera target
		    	  for (int i = 0; i < thumbs.size(); i++)
		    	  {
		    	  	ChartCell thumb = thumbs.get(i);
		    	  	Integer mapId = new Integer(thumb.mapId);
		    	  	
			    	// A chart joins aroundMaps while the camera target is inside its thumb's
			    	// extended box and leaves as soon as it is not.
			    	if (thumb.extended.contains(map.getCameraPosition().target))
			    	{
			    		if (! aroundMaps.contains(mapId))
			    		{
		    				aroundMaps.add(mapId);
			    		}
			    	}
			    	else
			    	{
			    		if (aroundMaps.contains(mapId))
			    		{
		    				aroundMaps.remove(mapId);
			    		}
			    	}
		    	  }
		    	  
		    	  //If one more cell overlay outside new bounds (backwards, so a removal skips no entry)
		    	  for (int i = aroundCellsIndex.size() - 1; i >= 0; i--)
		    	  {
		    		  Integer index = aroundCellsIndex.get(i);
		    		  if (index < cells.size())
		    		  {
			    		  ChartCell cell = cells.get(index);
			    		  
			    		  // A loaded cell is dropped when the target leaves its extended box or it
			    		  // covers under 0.3 of the view; at exactly 0.3 it stays, and since
			    		  // loading needs above 0.3, that value neither loads nor drops it.
			    		  if ((! cell.extended.contains(map.getCameraPosition().target)) ||
			    				   ((cell.size / size) < 0.3))
			    		  {
			    			  // index is an Integer, so List.remove(Object) removes that value,
			    			  // not the entry at that position.
			    			  aroundCellsIndex.remove(index);
			    			  cell.unload();
			    		  }
		    		  }
		    		  else
		    		  {
		    			  aroundCellsIndex.remove(index);
		    		  }
		    	  }
		    	  
		    	  //If any maps containing the camera target
		    	  if (aroundMaps.size() > 0)
		    	  {
		    		  //Cells extended
			    	  for (int i = 0; i < cells.size(); i++)
			    	  {
			    		  ChartCell cell = cells.get(i);
			    		  Integer mapId = new Integer(cell.mapId);
			    		  
			    		  // mapId unboxes, so displayId is compared by value; cells of other
			    		  // charts near the target stay unloaded.
			    		  if ((aroundMaps.contains(mapId)) && (displayId == mapId))
			    		  {
			    			 //..and cell containing the camera target
				    		 if (cell.extended.contains(map.getCameraPosition().target))
					    	 {
				    			 if ((cell.size / size) > 0.3)
				    			 {
				    			    Integer index = new Integer(i);
				    			    if (! aroundCellsIndex.contains(index))
				    			    {
				    			    	cell.load();
				    			    	aroundCellsIndex.add(index);
				    			    }
				    			 }
					    	 }
			    		  }
			    	  }
		    	  }

		    	  // With no detail cell loaded the thumb is the fallback: thumbs whose chart left
		    	  // aroundMaps are removed, and displayId's thumb is loaded and recorded once.
		    	  if (aroundCellsIndex.size() == 0)
		    	  {
		    		  for (int i = aroundThumbsIndex.size() - 1; i >= 0; i--)
			    	  {
		    		      Integer index = aroundThumbsIndex.get(i);
			    		  if (index < thumbs.size())
			    		  {
				    		  ChartCell thumb = thumbs.get(index);
				    		  Integer mapId = new Integer(thumb.mapId);
				    		  
				    		  if (! aroundMaps.contains(mapId))
				    		  {
				    			  aroundThumbsIndex.remove(index);
				    			  thumb.unload();
				    		  }
			    		  }
			    	  }
		    		  
		    		  for (int i = 0; i < thumbs.size(); i++)
		    		  {
		    			  Integer index = new Integer(i);
		    			  ChartCell thumb = thumbs.get(i);
		    			  Integer mapId = new Integer(thumb.mapId);
		    			  
		    			  if ((aroundMaps.contains(mapId)) && (displayId == mapId))
		    			  {
			    			  thumb.load();
			    			  if (! aroundThumbsIndex.contains(index)) aroundThumbsIndex.add(index);
		    			  }
		    		  }
		    	  }
		    	  else
		    	  {
			    	  // Any loaded cell replaces the thumbs, so all of them are removed and their
			    	  // indices cleared.
			    	  for (int i = 0; i < aroundThumbsIndex.size(); i++)
			    	  {
		    		      Integer index = aroundThumbsIndex.get(i);
			    		  if (index < thumbs.size())
			    		  {
				    		  ChartCell thumb = thumbs.get(index);
				    		  thumb.unload();
			    		  }
			    	  }
			    	  aroundThumbsIndex.clear();		    		  
		    	  }
				  
				  // Runs only after the overlays are updated, so the listener sees the current
				  // aroundMaps.
				  if (ChartManager.this.cameraMoveListenerCallback != null)
				  {
					  ChartManager.this.cameraMoveListenerCallback.onCameraMove();
				  }
		       }
		    }
	};
	
	
	
	
	
	private ArrayList<ChartCell> thumbs;
	private ArrayList<ChartCell> cells;
	
	public ChartManager ()
	{
	  thumbs = new ArrayList<ChartCell> ();
	  cells = new ArrayList<ChartCell> ();
	}
	
	/**
	 * Storing the map does not touch any overlay; only the outside callback is called here.
	 */
	public void setMap (GoogleMap amap)
	{
		map=amap;
		if (cameraMoveListenerCallback != null)
		{
			cameraMoveListenerCallback.onCameraMove();
		}
	}
	/**
	 * Returns the live list, so callers see it change on later camera moves.
	 */
	public ArrayList<Integer> getMapIds ()
	{
		return aroundMaps;
	}
	
	public void loadItems(ArrayList<ChartItem> items, boolean premium, int displayId)
	{
		Log.d ("ChartManager","loadItems " + items.size());
		
		{   
			// Overlays are removed straight from the map, and every index list is cleared, because
			// positions saved earlier would point into the rebuilt lists.
			this.displayId = displayId;
			//Free current resources
			for (int i = 0; i < cells.size(); i++)
			{
				ChartCell cell = cells.get(i);
				 if (cell.overlay != null) cell.overlay.remove();
			}
			cells.clear();
			
			for (int i = 0; i < thumbs.size(); i++)
			{
				ChartCell thumb = thumbs.get(i);
				if (thumb.overlay != null) thumb.overlay.remove();
			}
			thumbs.clear();
			aroundMaps.clear();
			aroundCellsIndex.clear();
			aroundThumbsIndex.clear();
			
			for (int j = 0; j < items.size(); j++)
			{
				ChartItem item = items.get(j);
				
				// A chart with a grid gets its thumb as id.jpg, otherwise as id_0_0.jpg; the thumb
				// box is grown by 0.2, a cell box by 0.6.
				if ((item.cols > 0) ||
					(item.rows > 0))
				{
					LatLngBounds bounds = item.getBounds();				
					addThumb (item.id,item.id + ".jpg", bounds, item.getBoundsExpanded(bounds,0.2f));
				}
				else
				{
					Log.d ("ChartManager","need to do something");
					LatLngBounds bounds = item.getBounds();				
					addThumb (item.id,item.id + "_0_0" + ".jpg", bounds, item.getBoundsExpanded(bounds,0.2f));
				}
				
				for (int c = 0; c < item.cols; c++)
				{
					for (int r = 0; r < item.rows; r++)
					{
						// Cells exist only when premium is set; item 7 with 2 cols and 1 row adds
						// 7_0_0.jpg and 7_1_0.jpg, columns outer and rows inner.
						if (premium)
						{
							LatLngBounds bounds = item.getBounds(c,r);
							addCell(item.id, item.id + "_"  + c + "_" + r + ".jpg", bounds, item.getBoundsExpanded(bounds,0.6f));
						}
					}
				}
			}
		}
		
	}

	
	/**
	 * File names are unique keys: a second thumb with a name already present is ignored, so the
	 * first one added wins.
	 */
	private void addThumb(int mapId, String fileName, LatLngBounds bounds, LatLngBounds extended)
	{
		Log.d ("chart overlay addThumb", fileName);
		boolean found = false;
		for (int i = 0; i < thumbs.size(); i++)
		{
			if (thumbs.get(i).fileName.compareTo(fileName) == 0)
			{
				found = true; 
				break;
			}
		}
		if (! found)
		{
			Log.d ("chart found thumb ", mapId + " " +fileName);
			thumbs.add(new ChartCell(mapId, fileName, bounds, extended));
		}
		else
		{
			Log.d ("chart not found thumb ", mapId + " " +fileName);			
		}
	}
	
	/**
	 * Same rule as addThumb for cells: an entry with a file name already present is skipped.
	 */
	private void addCell(int mapId, String fileName, LatLngBounds bounds, LatLngBounds extended)
	{
		Log.d ("chart overlay addCell", fileName);
		boolean found = false;
		for (int i = 0; i < cells.size(); i++)
		{
			if (cells.get(i).fileName.compareTo(fileName) == 0)
			{
				found = true; 
				break;
			}
		}
		if (! found) cells.add(new ChartCell(mapId, fileName, bounds, extended));		
	}
}
