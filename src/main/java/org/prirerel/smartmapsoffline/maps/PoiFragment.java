/*
 * Provides offline point-of-interest search for a map screen through three views: a category list,
 * the results for a chosen category, and a free-text nearby search. loadPoiTypes fills the
 * category list from the current map. Clicking a category runs searchByType, and the user can then
 * filter its results locally by typing. Typing two or more characters in the other field runs
 * searchNearby after a 500 ms pause. Both searches build a box of about 4 km around the first map
 * position, choose an installed map file, query OfflineSearch, sort the hits by distance and wrap
 * each one in a PoiItem for PoiAdapter. Picking a result stores it in history, passes its
 * coordinates to the host's OnMapListener and dismisses the search through SearchFragmentListener;
 * onAttach must run first, because it captures the host and creates the shared lists.
 */
package org.prirerel.smartmapsoffline.maps;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.prirerel.smartmapsoffline.PoiCategory;
import org.prirerel.smartmapsoffline.OfflineSearch;
import org.prirerel.smartmapsoffline.Poi;
import org.prirerel.smartmapsoffline.R;
import org.prirerel.smartmapsoffline.database.SettingsStore;
import org.prirerel.smartmapsoffline.search.history.HistoryDao;
import org.prirerel.smartmapsoffline.search.history.HistoryItem;
import org.prirerel.smartmapsoffline.util.AppLog;
import org.prirerel.smartmapsoffline.util.NumberUtils;
import org.prirerel.views.SmartProgressBar;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.datastore.MapReadResult;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.reader.MapFile;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class PoiFragment extends Fragment
{
	/**
	 * Empty base for the result row model; PoiItem is its subclass here.
	 */
	public abstract class BasePoi
	{

	}

	/**
	 * Empty base for the category model; PoiType extends it.
	 */
	public abstract class BaseType
	{

	}

	/**
	 * Adapter shared by the category-result list and the nearby-result list. Each search or filter
	 * pass builds a new instance over its list instead of notifying an existing one.
	 */
	private class PoiAdapter extends BaseAdapter implements StickyListHeadersAdapter
	{
		private LayoutInflater inflater;

		private Context context;

		private List<PoiItem> items;

		public PoiAdapter(Context context, List<PoiItem> items)
		{
			inflater = LayoutInflater.from(context);
			this.context = context;
			this.items = items;
		}

		/**
		 * Every row reports header id 0, so the sticky list treats all rows as one section. That
		 * section's header is a bare View with no content.
		 */
		@Override
		public View getHeaderView(int i, View view, ViewGroup viewgroup)
		{
			return new View(viewgroup.getContext());
		}

		@Override
		public long getHeaderId(int i)
		{
			return 0L;
		}

		/**
		 * getPoi, getItem and getPoiAt all resolve to the same list lookup, so an out-of-range
		 * index throws IndexOutOfBoundsException.
		 */
		public final PoiItem getPoi(int i)
		{
			return getPoiAt(i);
		}

		public final PoiItem getPoiAt(int i)
		{
			return items.get(i);
		}

		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int i)
		{
			return getPoi(i);
		}

		/**
		 * The position doubles as the id, so ids change meaning whenever the adapter is rebuilt
		 * over another list.
		 */
		@Override
		public final long getItemId(int i)
		{
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewgroup)
		{

			// A row is inflated only when the list offers no recycled view; a recycled row keeps
			// its widgets and gets its text overwritten below.
			if (view == null)
			{
				LayoutInflater layoutInflater = (LayoutInflater) viewgroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = layoutInflater.inflate(R.layout.poidata_listview_row, viewgroup, false);
			}

			PoiItem poi = items.get(i);

			if (poi != null)
			{
				TextView title = view.findViewById(R.id.textView_title);
				TextView dist = view.findViewById(R.id.textView_dist);
				title.setText(poi.title);
				// The distance is formatted with at most two decimals and no trailing zeros, then
				// the localized meter label is appended. For example, 1234.5678 becomes "1234.57"
				// and 12.0 becomes "12".
				dist.setText(new DecimalFormat("#.##").format(poi.distance) + " " + getResources().getString(R.string.l_meter_value));
				ImageView descpoint = view.findViewById(R.id.descpoint);
				if (descpoint != null)
				{
					try
					{
						// The icon is set only when poi.type is a numeric string equal to the id
						// of a PoiType loaded by loadPoiTypes. The loop has no break, so when ids
						// repeat the last match wins. Any exception during parsing or drawable
						// loading is printed, and the row keeps its text.
						if (poiTypes != null && !TextUtils.isEmpty(poi.type) && NumberUtils.isNumeric(poi.type))
						{
							int typeId = Integer.parseInt(poi.type);

							for (PoiType type : poiTypes)
							{
								if (typeId == type.id)
									descpoint.setImageDrawable(getResources().getDrawable(type.iconRes));
							}
						}
					} catch (Exception ex)
					{
						ex.printStackTrace();
					}

				}
			}

			return view;
		}
	}

	public class PoiItem extends BasePoi
	{
		public long id;

		public String title;

		public String type;

		public double longitude;

		public double latitude;

		public double distance;

		public PoiItem(long id, String title, String type, double longitude, double latitude, double distance)
		{
			this.id = id;
			this.title = title;
			this.type = type;
			this.longitude = longitude;
			this.latitude = latitude;
			this.distance = distance;
		}
	}

	public class PoiType extends BaseType
	{
		public String name;

		public int iconRes;

		public int id;

		public PoiType(int id, String name, int iconRes)
		{
			this.name = name;
			this.iconRes = iconRes;
			this.id = id;
		}
	}

	/**
	 * Adapter for the category list built by loadPoiTypes.
	 */
	private class PoiTypeAdapter extends BaseAdapter implements StickyListHeadersAdapter
	{
		private LayoutInflater inflater;

		private Context context;

		private List<PoiType> types;

		public PoiTypeAdapter(Context context, List<PoiType> types)
		{
			inflater = LayoutInflater.from(context);
			this.context = context;
			this.types = types;
		}

		/**
		 * Headers are inflated and tagged for reuse but always set to GONE, so no section header
		 * is ever visible.
		 */
		@Override
		public View getHeaderView(int i, View view, ViewGroup viewgroup)
		{
			HeaderHolder holder;
			if (view == null)
			{
				holder = new HeaderHolder();
				view = inflater.inflate(R.layout.poi_listview_header, viewgroup, false);
				view.setTag(holder);
			} else
			{
				holder = (HeaderHolder) view.getTag();
			}
			view.setVisibility(View.GONE);
			return view;
		}

		/**
		 * The header id is the hash of the category name, so rows with equal names get equal
		 * header ids.
		 */
		@Override
		public long getHeaderId(int i)
		{
			return types.get(i).name.hashCode();
		}

		public final PoiType getType(int i)
		{
			return types.get(i);
		}

		@Override
		public int getCount()
		{
			return types.size();
		}

		@Override
		public Object getItem(int i)
		{
			return getType(i);
		}

		@Override
		public long getItemId(int i)
		{
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewgroup)
		{
			if (view == null)
			{
				LayoutInflater layoutInflater = (LayoutInflater) viewgroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = layoutInflater.inflate(R.layout.poi_listview_row, viewgroup, false);
			}
			PoiType type = types.get(i);
			if (type != null)
			{
				ImageView image = view.findViewById(R.id.listview_icon);
				TextView text = view.findViewById(R.id.listview_text);
				try
				{
					// loadPoiTypes stores 0 when no drawable matches the icon name, so those rows
					// skip the icon step.
					if (type.iconRes != 0)
					{
						image.setImageDrawable(getResources().getDrawable(type.iconRes));
						image.setVisibility(View.VISIBLE);
					}
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
				text.setText(type.name);
			}
			return view;
		}

		/**
		 * Empty holder, used only as the view tag that marks a header as already inflated.
		 */
		class HeaderHolder
		{

		}
	}

	/**
	 * Category list, bound by loadPoiTypes.
	 */
	private StickyListHeadersListView poiTypeList;

	/**
	 * Results of searchByType, narrowed by searchRunnable.
	 */
	private StickyListHeadersListView poiDataList;

	/**
	 * Results of searchNearby.
	 */
	private StickyListHeadersListView poiAllDataList;

	/**
	 * Container shown while the category view is active; showTypeList, showTypeView and
	 * isTypeListVisible toggle or read it.
	 */
	private LinearLayout layoutPoi;

	/**
	 * Container for category results; a category click shows it and hides layoutPoi.
	 */
	private LinearLayout layoutPoiData;

	/**
	 * Holds the category list; searchNearby hides it, and emptying the nearby field shows it
	 * again.
	 */
	private LinearLayout layoutPoiType;

	/**
	 * Holds the nearby results; searchNearby shows it, and clearing the nearby field hides it.
	 */
	private LinearLayout layoutPoiAllData;

	private PoiTypeAdapter typeAdapter;

	/**
	 * Categories currently shown. PoiAdapter reads them to match a result's numeric type to an
	 * icon, so result rows get icons only after this list is filled.
	 */
	private List<PoiType> poiTypes;

	private PoiAdapter dataAdapter;

	/**
	 * Full, distance-sorted result of the last category search; the filter reads it, and both
	 * clear paths rebind to it.
	 */
	private List<PoiItem> searchResults;

	/**
	 * A single list reused by searchRunnable: it is cleared and refilled on every filter pass,
	 * then bound to a fresh adapter.
	 */
	private List<PoiItem> filteredResults;

	private PoiAdapter allDataAdapter;

	/**
	 * Last nearby result, rebound when the nearby field is cleared.
	 */
	private List<PoiItem> allDataList;

	EditText searchEdit;

	private Button clearSearchButton;

	EditText searchAllEdit;

	private Button clearAllButton;

	TextView emptyAllView;

	TextView emptyView;

	private SearchFragmentListener listener;

	private SettingsStore settingsStore;

	/**
	 * Cached categories, loaded once while null and a current map exists, then reused by every
	 * loadPoiTypes call.
	 */
	private ArrayList<PoiCategory> poiCategories;

	private SmartProgressBar progressBar;

	/**
	 * The same object as mActivity, cast to BaseActivity for access to the maps folder, the map
	 * positions and the current map.
	 */
	private BaseActivity activity;

	OnMapListener mapListener;

	private Activity mActivity;

	/**
	 * Reset to false at the start of each search and set to true when a result is clicked;
	 * isItemSelected exposes it.
	 */
	private Boolean itemSelected = Boolean.valueOf(false);

	/**
	 * Copied from the host by loadPoiTypes and searchByType. searchNearby reads only the first
	 * entry's center, so it depends on one of those two having run.
	 */
	ArrayList<MapViewPosition> mapPositions = null;

	/**
	 * The map that category loading and category search fall back to when no installed map
	 * contains the center.
	 */
	Poi currentMap = null;

	/**
	 * Stores the picked result as a POI history entry through HistoryDao. Both result-list click
	 * handlers call this before moving the map.
	 */
	private void openPoi(PoiItem item)
	{
		HistoryItem historyItem = new HistoryItem();
		historyItem.mName = item.title;
		historyItem.isPoi = true;

		historyItem.id1 = item.id;
		historyItem.title1 = item.title;
		historyItem.lon1 = item.latitude;
		historyItem.lat1 = item.longitude;
		historyItem.type1 = item.type;
		HistoryDao.insert(mActivity, historyItem);
	}

	private void hideKeyboard()
	{
		// Check if a view has focus:
		View view = activity.getCurrentFocus();
		if (view != null)
		{
			InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Runs a free-text search near the map center and shows the hits in poiAllDataList. It always
	 * returns true, including when the host is not attached. Any exception inside the body is
	 * caught and leaves the views in whatever state they had reached.
	 */
	public Boolean searchNearby(String query)
	{
		if (mActivity == null || activity == null)
		{
			return true;
		}

		try
		{
			itemSelected = Boolean.valueOf(false);
			Poi mapPoint = null;
			String mapFile = "";
			layoutPoiType.setVisibility(View.GONE);
			layoutPoiAllData.setVisibility(View.VISIBLE);

			mapPoint = activity.currentMap;

			if (settingsStore == null)
			{
				settingsStore = SettingsStore.getInstance(mActivity);
			}

			ArrayList<Poi> installedMaps = OfflineSearch.loadMaps(activity.getMapsFolder(), settingsStore, getResources().getConfiguration().locale.getLanguage());

			// bounding box of about 4 km around the map center
			double meter = 4000;
			double latitude = mapPositions.get(0).getCenter().latitude;
			double longitude = mapPositions.get(0).getCenter().longitude;
			// With R = 6378000 m, the latitude half-width is asin(4000/R) converted to degrees,
			// about 0.0359°. The longitude half-width first divides by cos(latitude), so it widens
			// away from the equator; at 60° it is asin(4000/3189000), about 0.0719°. The box is
			// the center plus or minus these values.
			double longmeter = meter / (6378000 * Math.cos(Math.PI * latitude / 180));
			longmeter = Math.asin(longmeter);
			double rlong = 180 * longmeter / Math.PI;
			double latmeter = meter / 6378000;
			latmeter = Math.asin(latmeter);
			double rlat = 180 * latmeter / Math.PI;
			double west = longitude - rlong;
			double east = longitude + rlong;
			double north = latitude + rlat;
			double south = latitude - rlat;

			//check maps by current location
			if (installedMaps != null)
			{
				// Each installed map is opened only to test whether its bounding box contains the
				// center, then closed at once. The first map that contains it wins; otherwise the
				// current map's type is used, and with neither, mapFile stays empty.
				for (Poi map : installedMaps)
				{
					MapFile mf = new MapFile(activity.getMapFile(map.type + ".map"));
					LatLong point = new LatLong(latitude, longitude);
					boolean inMap = mf.getMapFileInfo().boundingBox.contains(point);
					mf.close();
					if (inMap)
					{
						mapFile = map.type;
						break;
					}
				}
			}
			if (mapFile.length() == 0)
			{
				if (mapPoint != null)
				{
					mapFile = mapPoint.type;
				}
			}

			ArrayList<Poi> poiList = OfflineSearch.findPoisByName(activity.getMapsFolder(), latitude, longitude, mapFile, mActivity.getResources()
					.getConfiguration().locale.getLanguage(), query, north, south, east, west);

			// Results are ordered nearest first by their distance field. Equal distances keep
			// their order, because Collections.sort is stable.
			if (poiList != null && poiList.size() != 0)
			{
				Collections.sort(poiList, new Comparator<Poi>()
				{
					public int compareByDistance(Poi lhs, Poi rhs)
					{
						return Double.compare(lhs.distance, rhs.distance);
					}

					@Override
					public int compare(Poi obj1, Poi obj2)
					{
						return compareByDistance(obj1, obj2);
					}
				});
			}
			// Each Poi is copied field by field into a PoiItem. A null or empty result yields an
			// empty list and hides the result list.
			List<PoiItem> items = new ArrayList<PoiItem>();
			if (poiList != null && poiList.size() != 0)
			{
				for (int i = 0; i < poiList.size(); i++)
				{
					long id = poiList.get(i).id;
					String title = poiList.get(i).title;
					String ptype = poiList.get(i).type;
					double distance = poiList.get(i).distance;
					double plongitude = poiList.get(i).longitude;
					double platitude = poiList.get(i).latitude;
					items.add(new PoiItem(id, title, ptype, plongitude, platitude, distance));
				}
			}
			if (poiList != null && poiList.size() != 0)
			{
				poiAllDataList.setVisibility(View.VISIBLE);
			} else
			{
				poiAllDataList.setVisibility(View.GONE);
			}

			// The progress bar is hidden here, before the adapter is built; the TextWatcher showed
			// it when it scheduled the search.
			hideProgress();
			allDataList = items;
			allDataAdapter = new PoiAdapter(mActivity, items);

			if (poiAllDataList != null)
			{
				poiAllDataList.setAdapter(allDataAdapter);
				poiAllDataList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
				// A click records history and marks a selection. It then moves the map through
				// OnMapListener with the title, longitude and latitude, and asks the host to
				// dismiss the search.
				poiAllDataList.setOnItemClickListener(new OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						PoiItem poi = (PoiItem) poiAllDataList.getItemAtPosition(position);
						if (poi != null)
						{
							hideKeyboard();
							openPoi(poi);
							itemSelected = Boolean.valueOf(true);
							mapListener.selectPlace(poi.title, poi.longitude, poi.latitude);
							listener.onSearchDismissed();
						}
					}
				});
			}

			// Focus returns to the nearby field so the user can keep typing after the list is
			// replaced.
			searchAllEdit.requestFocus();

		} catch (Exception ex)
		{
		}
		return true;
	}

	/**
	 * Runs a category search around the map center, shows the hits in poiDataList and stores them
	 * in searchResults as the base for text filtering. Unlike searchNearby, it first refreshes
	 * mapPositions and currentMap from the host. It hides the progress bar on every path past the
	 * attachment check, because the final hideProgress sits outside the try.
	 */
	public void searchByType(int typeId)
	{
		poiDataList.setVisibility(View.VISIBLE);

		if (mActivity == null || activity == null)
		{
			return;
		}

		showProgress();
		try
		{
			itemSelected = Boolean.valueOf(false);
			Poi mapPoint = null;
			mapPositions = activity.mapPositions;

			mapPoint = activity.currentMap;

			currentMap = mapPoint;

			if (settingsStore == null)
			{
				settingsStore = SettingsStore.getInstance(mActivity);
			}

			ArrayList<Poi> installedMaps = OfflineSearch.loadMaps(activity.getMapsFolder(), settingsStore, getResources().getConfiguration().locale.getLanguage());

			int matchCount = 0;
			// bounding box of about 4 km around the map center
			double meter = 4000;
			double latitude = mapPositions.get(0).getCenter().latitude;
			double longitude = mapPositions.get(0).getCenter().longitude;
			double longmeter = meter / (6378000 * Math.cos(Math.PI * latitude / 180));
			longmeter = Math.asin(longmeter);
			double rlong = 180 * longmeter / Math.PI;
			final double latmeter = meter / 6378000;
			double latmeter2 = Math.asin(latmeter);
			final double rlat = 180 * latmeter2 / Math.PI;
			final double west = longitude - rlong;
			final double east = longitude + rlong;
			double north = latitude + rlat;
			double south = latitude - rlat;

			//check maps by current location
			String mapFile = "";

			// Unlike searchNearby, this collects every installed map containing the center; at the
			// end of the loop, mapFile holds the last one.
			ArrayList<String> mapFiles = new ArrayList<String>();
			if (installedMaps != null)
			{
				for (Poi map : installedMaps)
				{
					MapFile mf = new MapFile(activity.getMapFile(map.type + ".map"));
					LatLong point = new LatLong(latitude, longitude);
					boolean inMap = mf.getMapFileInfo().boundingBox.contains(point);
					mf.close();
					if (inMap)
					{
						mapFile = map.type;
						matchCount++;
						mapFiles.add(mapFile);
					}
				}
			}
			//check if we have a lot of maps in position
			if (matchCount > 1)
			{
				//find the map with data around the center, else keep the last matching one
				float pixelMargin = 200.0f * activity.mapFragment.mapViews.get(0).getModel().displayModel.getScaleFactor();

				// mapSize is the world width in pixels at the current zoom, used to turn the
				// center into pixel coordinates. The margin is 200 pixels times the display scale
				// factor, so 400 at scale 2; with 256-pixel tiles, that reaches about 1.6 tiles on
				// each side of the center.
				long mapSize = MercatorProjection.getMapSize(activity.mapFragment.mapViews.get(0).getModel().mapViewPosition.getZoomLevel(), activity.mapFragment.mapViews
						.get(0).getModel().displayModel.getTileSize());

				double pixelLeft = MercatorProjection.longitudeToPixelX(longitude, mapSize);
				double pixelTop = MercatorProjection.latitudeToPixelY(latitude, mapSize);
				int tileLeft = MercatorProjection.pixelXToTileX(pixelLeft - pixelMargin, activity.mapFragment.mapViews.get(0).getModel().mapViewPosition
						.getZoomLevel(), activity.mapFragment.mapViews.get(0).getModel().displayModel.getTileSize());
				int tileRight = MercatorProjection.pixelXToTileX(pixelLeft + pixelMargin, activity.mapFragment.mapViews.get(0).getModel().mapViewPosition
						.getZoomLevel(), activity.mapFragment.mapViews.get(0).getModel().displayModel.getTileSize());
				int tileTop = MercatorProjection.pixelYToTileY(pixelTop - pixelMargin, activity.mapFragment.mapViews.get(0).getModel().mapViewPosition
						.getZoomLevel(), activity.mapFragment.mapViews.get(0).getModel().displayModel.getTileSize());
				int tileBottom = MercatorProjection.pixelYToTileY(pixelTop + pixelMargin, activity.mapFragment.mapViews.get(0).getModel().mapViewPosition
						.getZoomLevel(), activity.mapFragment.mapViews.get(0).getModel().displayModel.getTileSize());

				// t1 and t2 are the upper-left and lower-right tiles of that range.
				Tile t1 = new Tile(tileLeft, tileTop, activity.mapFragment.mapViews.get(0).getModel().mapViewPosition.getZoomLevel(),
						activity.mapFragment.mapViews.get(0).getModel().displayModel.getTileSize());
				Tile t2 = new Tile(tileRight, tileBottom, activity.mapFragment.mapViews.get(0).getModel().mapViewPosition.getZoomLevel(),
						activity.mapFragment.mapViews.get(0).getModel().displayModel.getTileSize());

				// Each candidate is read for labels in that tile range and then closed. The first
				// candidate with any POI or way replaces mapFile.
				for (String candidate : mapFiles)
				{
					MapFile mf = new MapFile(activity.getMapFile(candidate + ".map"));
					MapReadResult res = mf.readLabels(t1, t2);
					mf.close();
					if (res.pointOfInterests.size() > 0 || res.ways.size() > 0)
					{
						mapFile = candidate;
						break;
					}
				}
			}
			// currentMap was refreshed at the top of this method, so the fallback is the map the
			// host shows now.
			if (mapFile.length() == 0)
			{
				if (currentMap != null)
					mapFile = currentMap.type;
			}

			ArrayList<Poi> poiList = OfflineSearch.findPoisByType(activity.getMapsFolder(), latitude, longitude, mapFile, mActivity.getResources()
					.getConfiguration().locale.getLanguage(), typeId, north, south, east, west);

			// An empty result hides the progress bar early; the final call below hides it again in
			// any case.
			if (poiList != null && poiList.size() == 0)
				hideProgress();
			if (poiList != null)
			{
				Collections.sort(poiList, new Comparator<Poi>()
				{
					public int compareByDistance(Poi lhs, Poi rhs)
					{
						return Double.compare(lhs.distance, rhs.distance);
					}

					@Override
					public int compare(Poi obj1, Poi obj2)
					{
						return compareByDistance(obj1, obj2);
					}
				});
			}

			List<PoiItem> items = new ArrayList<PoiItem>();
			if (poiList != null)
			{
				for (int i = 0; i < poiList.size(); i++)
				{
					long id = poiList.get(i).id;
					String title = poiList.get(i).title;
					String ptype = poiList.get(i).type;
					double distance = poiList.get(i).distance;
					double plongitude = poiList.get(i).longitude;
					double platitude = poiList.get(i).latitude;
					items.add(new PoiItem(id, title, ptype, plongitude, platitude, distance));
				}
			}
			// searchResults keeps this unfiltered list for the filter runnable and for the clear
			// paths.
			searchResults = items;
			dataAdapter = new PoiAdapter(mActivity, items);

			if (poiDataList != null)
			{
				poiDataList.setAdapter(dataAdapter);
				poiDataList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
				// The category field gets focus and the soft keyboard is requested, so the user
				// can start filtering at once.
				searchEdit.requestFocus();
				InputMethodManager mgr = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
				poiDataList.setOnItemClickListener(new OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						PoiItem poi = (PoiItem) poiDataList.getItemAtPosition(position);
						if (poi != null)
						{
							hideKeyboard();
							openPoi(poi);
							itemSelected = Boolean.valueOf(true);
							mapListener.selectPlace(poi.title, poi.longitude, poi.latitude);
							listener.onSearchDismissed();
						}
					}
				});
			}
			searchEdit.requestFocus();

		} catch (Exception e)
		{

		}
		hideProgress();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The pager creates this page after the host's first refreshPoiSearch, so it loads itself.
		loadPoiTypes();
	}

	/**
	 * Captures the host twice: as a BaseActivity for map state, and as the two listeners. A host
	 * lacking OnMapListener or SearchFragmentListener fails here with a ClassCastException naming
	 * the activity. The lists are created here so they exist before the first search or filter
	 * pass.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		mActivity = activity;
		this.activity = (BaseActivity) mActivity;
		try
		{
			mapListener = (OnMapListener) getActivity();
		} catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnMapListener");
		}
		try
		{
			listener = (SearchFragmentListener) activity;
		} catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement SearchFragmentListener");
		}
		poiTypes = new ArrayList<PoiType>();
		searchResults = new ArrayList<PoiItem>();
		filteredResults = new ArrayList<PoiItem>();
		allDataList = new ArrayList<PoiItem>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	/**
	 * Used to debounce both search fields by posting delayed runnables.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Runs on the handler 500 ms after the last qualifying change in the nearby field.
	 */
	Runnable searchAllRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// The lower-cased query is passed to searchNearby.
			String str = PoiFragment.this.searchAllEdit.getText().toString().toLowerCase(Locale.getDefault());
			searchNearby(str);
		}
	};

	/**
	 * Filters searchResults into filteredResults by case-insensitive substring match on the title,
	 * using the default locale. Titles shorter than the query are skipped, since they cannot
	 * contain it. For example, "caf" keeps "Café Nord" and "Old Cafe" but not "Bar".
	 */
	Runnable searchRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			String str = PoiFragment.this.searchEdit.getText().toString().toLowerCase(Locale.getDefault());
			int queryLength = str.length();
			if (filteredResults != null)
				filteredResults.clear();
			for (PoiItem item : searchResults)
			{
				if (queryLength <= item.title.length())
				{
					String poiName = item.title;
					if (poiName.toLowerCase(Locale.getDefault()).contains(str))
					{
						filteredResults.add(item);
					}
				}
			}
			if (filteredResults != null && filteredResults.size() != 0)
			{
				poiDataList.setVisibility(View.VISIBLE);
			} else
			{
				poiDataList.setVisibility(View.GONE);
			}
			// A new adapter is bound over the shared filteredResults list on each pass, and the
			// progress bar shown by the TextWatcher is hidden.
			dataAdapter = new PoiAdapter(getActivity(), filteredResults);
			poiDataList.setAdapter(dataAdapter);

			hideProgress();
		}
	};

	/**
	 * Binds the views and wires both fields and both clear buttons. The lists stay empty until
	 * loadPoiTypes or a search binds an adapter.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_poi, container, false);
		progressBar = view.findViewById(R.id.smartProgressBar);
		progressBar.bringToFront();
		poiTypeList = view.findViewById(R.id.poiList);
		poiDataList = view.findViewById(R.id.poiDataList);
		poiAllDataList = view.findViewById(R.id.poiAllDataList);
		layoutPoi = view.findViewById(R.id.linearLayoutPoi);
		layoutPoiData = view.findViewById(R.id.linearLayoutPoiData);
		layoutPoiType = view.findViewById(R.id.linearLayoutPoiType);
		layoutPoiAllData = view.findViewById(R.id.linearLayoutPoiAllData);
		searchEdit = view.findViewById(R.id.edtSearchPOI);
		clearSearchButton = view.findViewById(R.id.deletePOI);
		searchAllEdit = view.findViewById(R.id.edtSearchAllPOI);
		clearAllButton = view.findViewById(R.id.deleteAllPOI);

		// Long-press is disabled on both search fields.
		searchEdit.setLongClickable(false);
		searchAllEdit.setLongClickable(false);

		emptyAllView = view.findViewById(R.id.emptyAllElementList);
		// Each empty view appears in place of its list when the list's adapter holds no rows.
		poiAllDataList.setEmptyView(emptyAllView);

		emptyView = view.findViewById(R.id.emptyElementList);
		poiDataList.setEmptyView(emptyView);

		// Each non-empty change cancels the pending filter and schedules a new one 500 ms out, so
		// typing "cafe" quickly runs a single filter for the whole word. An emptied field rebinds
		// the full category result at once, without a delay or the progress bar.
		searchEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				String str = s.toString().toLowerCase(Locale.getDefault());
				if (str.length() > 0)
				{
					showProgress();
					mHandler.removeCallbacks(searchRunnable);
					mHandler.postDelayed(searchRunnable, 500);
				} else
				{

					if (filteredResults != null)
						filteredResults.clear();
					dataAdapter = new PoiAdapter(getActivity(), searchResults);
					poiDataList.setAdapter(dataAdapter);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});

		// When the field has text, clearing it also fires the watcher's empty branch, and the
		// adapter is rebound to the full category result. When the field is already empty,
		// pressing the button returns to the category view.
		clearSearchButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				poiDataList.setVisibility(View.VISIBLE);
				if (PoiFragment.this.searchEdit.getText().length() > 0)
				{
					PoiFragment.this.searchEdit.setText("");
					dataAdapter = new PoiAdapter(getActivity(), searchResults);
					poiDataList.setAdapter(dataAdapter);
				} else
				{
					showTypeList();
					hideKeyboard();
				}

				hideProgress();
			}
		});
		// The initial visibility comes from whatever text the field already holds.
		clearAllButton.setVisibility(searchAllEdit.getText().length() > 0 ? View.VISIBLE : View.GONE);

		// Queries of two or more characters schedule a nearby search 500 ms after the last change.
		// Shorter ones reload the category list instead, using the cached categories once they are
		// loaded.
		searchAllEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				String str = s.toString().toLowerCase(Locale.getDefault());
				if (str.length() >= 2)
				{
					showProgress();
					mHandler.removeCallbacks(searchAllRunnable);
					mHandler.postDelayed(searchAllRunnable, 500);
				} else
				{
					loadPoiTypes();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// The clear button shows only from two characters on, the same threshold as the
				// search. An emptied field switches from the nearby results back to the category
				// list.
				clearAllButton.setVisibility(s.length() >= 2 ? View.VISIBLE : View.GONE);
				if (s.length() == 0)
				{
					layoutPoiType.setVisibility(View.VISIBLE);
					layoutPoiAllData.setVisibility(View.GONE);
				}
			}
		});

		// Setting empty text fires the watcher, which reloads the categories and swaps the
		// layouts. The last nearby result is then rebound to its list behind the now-hidden
		// layout.
		clearAllButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (searchAllEdit != null)
				{
					searchAllEdit.setText("");
					allDataAdapter = new PoiAdapter(getActivity(), allDataList);
					poiAllDataList.setAdapter(allDataAdapter);
					layoutPoiType.setVisibility(View.VISIBLE);
					layoutPoiAllData.setVisibility(View.GONE);
				}
				hideProgress();

			}
		});

		return view;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	@Override
	public void onResume()
	{
		// Logs before delegating to the superclass; onStart does the same.
		AppLog.verboseDebug("PoiFragment.onResume");
		super.onResume();
	}

	@Override
	public void onStart()
	{
		AppLog.verboseDebug("PoiFragment.onStart");
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Rebuilds the category list from the host's current map. Categories are fetched through
	 * OfflineSearch only while poiCategories is null and a current map exists, so later calls
	 * reuse that first load. Any exception is swallowed, which leaves the previous adapter in
	 * place.
	 */
	public void loadPoiTypes()
	{
		if (mActivity == null || activity == null)
			return;
		hideProgress();
		try
		{
			Poi mapPoint = null;
			mapPositions = activity.mapPositions;
			mapPoint = activity.currentMap;
			String mapFile = "";

			currentMap = mapPoint;

			if (mapPoint != null)
				mapFile = mapPoint.type;

			if (poiCategories == null)
			{
				if (currentMap != null)
					poiCategories = OfflineSearch.loadPoiTypes(activity.getMapsFolder(), mapFile, mActivity.getResources().getConfiguration().locale.getLanguage());
			}

			List<PoiType> types = new ArrayList<PoiType>();

			if (poiCategories != null)
			{
				for (int i = 0; i < poiCategories.size(); i++)
				{
					int id = poiCategories.get(i).id;
					String title = poiCategories.get(i).title;
					// The drawable name is the trimmed iconName. Zero comes back when no drawable
					// of that name exists.
					int icon = mActivity.getResources().getIdentifier(poiCategories.get(i).iconName.trim(), "drawable", mActivity.getPackageName());
					types.add(new PoiType(id, title, icon));
				}
			}
			poiTypes = types;
			typeAdapter = new PoiTypeAdapter(mActivity, types);

			if (poiTypeList != null)
			{
				poiTypeList.setAdapter(typeAdapter);
				poiTypeList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
				// A click shows the progress bar, runs the category search synchronously, then
				// swaps the category layout for the results layout.
				poiTypeList.setOnItemClickListener(new OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{

						showProgress();
						PoiType type = (PoiType) poiTypeList.getItemAtPosition(position);
						searchByType(type.id);
						layoutPoi.setVisibility(View.GONE);
						layoutPoiData.setVisibility(View.VISIBLE);
					}
				});
			}
		} catch (Exception e)
		{

		}

	}

	/**
	 * Resets to the category view: both result layouts are hidden and the category list is shown.
	 */
	public void showTypeView()
	{
		layoutPoi.setVisibility(View.VISIBLE);
		layoutPoiData.setVisibility(View.GONE);
		layoutPoiAllData.setVisibility(View.GONE);
		layoutPoiType.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns from category results to the categories, leaving layoutPoiAllData and layoutPoiType
	 * as they are.
	 */
	public void showTypeList()
	{
		layoutPoi.setVisibility(View.VISIBLE);
		layoutPoiData.setVisibility(View.GONE);
	}

	/**
	 * This check and the next two return false before onCreateView has bound the layouts.
	 */
	public boolean isTypeListVisible()
	{
		if (layoutPoi != null && layoutPoi.getVisibility() == View.VISIBLE)
		{
			return true;
		}
		return false;
	}

	public boolean isDataListVisible()
	{
		if (layoutPoiData != null && layoutPoiData.getVisibility() == View.VISIBLE)
		{
			return true;
		}
		return false;
	}

	public boolean isAllDataVisible()
	{
		if (layoutPoiAllData != null && layoutPoiAllData.getVisibility() == View.VISIBLE)
		{
			return true;
		}
		return false;
	}

	/**
	 * Unboxes itemSelected, which is never null: it starts as false and is only ever assigned
	 * Boolean.valueOf results.
	 */
	public boolean isItemSelected()
	{
		return itemSelected;
	}

	/**
	 * Starts the bar only when it is not already running, so repeated keystrokes do not restart
	 * it.
	 */
	public void showProgress()
	{
		if (progressBar != null)
		{
			if (!progressBar.isRunning())
				progressBar.showProgress();
		}
	}

	/**
	 * Hides the bar whether or not it is running; before onCreateView it does nothing.
	 */
	public void hideProgress()
	{
		if (progressBar != null)
		{
			progressBar.hideProgress();
		}
	}

	/**
	 * Implemented by the host, and called after a result is picked so the host can close the
	 * search.
	 */
	public interface SearchFragmentListener
	{
		public abstract void onSearchDismissed();
	}
}
