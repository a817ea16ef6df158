/*
 * Walks the user down a four-level address choice: a map (held in the field named country), then a
 * city, a street and a building, each listed from offline search data in the host activity's
 * search data directory. The chosen places are kept as four Poi fields. Each show method makes one
 * level's layout visible, loads its list and installs a click handler; that handler fills the next
 * field and either opens the next level, when OfflineSearch reports data for it, or finishes.
 * Finishing writes a history entry, hands all four Pois to the map listener, empties the inputs
 * and tells the host the search is dismissed. Text watchers re-query as the user types, and goBack
 * steps back one level. The calls must run in order: onAttach sets the activity and listeners,
 * onCreateView binds the views, then onActivityCreated calls restoreState, which needs both.
 */
package org.prirerel.smartmapsoffline.maps;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.prirerel.smartmapsoffline.OfflineSearch;
import org.prirerel.smartmapsoffline.PlaceType;
import org.prirerel.smartmapsoffline.Poi;
import org.prirerel.smartmapsoffline.R;
import org.prirerel.smartmapsoffline.SearchMode;
import org.prirerel.smartmapsoffline.database.SettingsStore;
import org.prirerel.smartmapsoffline.search.SearchFrame;
import org.prirerel.smartmapsoffline.search.history.HistoryDao;
import org.prirerel.smartmapsoffline.search.history.HistoryItem;
import org.prirerel.smartmapsoffline.util.AppLog;
import org.prirerel.views.SmartProgressBar;
import org.mapsforge.map.model.MapViewPosition;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Hosted only by a BaseActivity that also implements OnMapListener and AddressFragmentListener;
 * onAttach throws a ClassCastException otherwise.
 */
public class AddressFragment extends Fragment {

	/**
	 * The same object as mActivity, cast once. It supplies the search data directory, the stored
	 * map positions and the current map.
	 */
	private BaseActivity baseActivity;
	private Activity mActivity;
	/**
	 * Receives onSearchDismissed after every completed selection, whether it came from a list
	 * click or from confirmSelection.
	 */
	private AddressFragmentListener callback;
	private SearchFrame searchFrame;
	/**
	 * Receives the four selected Pois; any level that was never chosen is passed as null.
	 */
	private OnMapListener mapListener;
	/**
	 * The persisted choice: the map's type string and the chosen city id as text. It is fetched
	 * again wherever it might still be null, because restoreState can run before onActivityCreated
	 * assigns it.
	 */
	private SettingsStore searchStore;
	
	/**
	 * Copied from the host activity in restoreState.
	 */
	ArrayList<MapViewPosition> positions = null;
	/**
	 * The host's current map at the last restoreState; it seeds selectedCountry.
	 */
	Poi initialLocation = null;
	/**
	 * Each level is filled by a click in the list of the level above it, and null means that level
	 * is not chosen. goBack clears the levels from the deepest one up.
	 */
	private Poi selectedCountry = null, selectedCity = null, selectedStreet = null, selectedBuilding = null;

	/**
	 * The show methods make exactly one of these four layouts visible. A completed selection hides
	 * all four.
	 */
	private LinearLayout countryLayout, cityLayout, streetLayout, buildingLayout;
	/**
	 * Made visible only while buildings are listed; every other show method hides it.
	 */
	private LinearLayout inputLayout;
	private StickyListHeadersListView countryList, cityList, streetList, buildingList;
	EditText countryInput, cityInput, streetInput, buildingInput;
	private Button countryClearButton, cityClearButton, streetClearButton, buildingClearButton;
	private Button letterKeyboardButton, numberKeyboardButton;
	TextView countryEmptyView, cityEmptyView, streetEmptyView, buildingEmptyView;

	private SmartProgressBar progressBar;

	/**
	 * countryItems is the full list from loadMaps. filteredCountryItems is the subset matching the
	 * typed text. The clear button points the adapter back at the full list.
	 */
	private AddressAdapter countryAdapter;
	private List<AddressItem> countryItems;
	private List<AddressItem> filteredCountryItems;

	private AddressAdapter cityAdapter;
	/**
	 * Each load or search replaces this list rather than appending to it. The old list is cleared
	 * first, which also empties any adapter still holding it, because adapters keep the list
	 * itself.
	 */
	private List<AddressItem> cityItems;

	private AddressAdapter streetAdapter;
	private List<AddressItem> streetItems;

	private AddressAdapter buildingAdapter;
	private List<AddressItem> buildingItems;

	/**
	 * Implemented by the host activity, which learns through it that the address search has
	 * finished.
	 */
	public interface AddressFragmentListener {
		public void onSearchDismissed();
	}

	/**
	 * Rebuilds the selection from the host activity and opens the deepest level that has data. It
	 * does nothing before onAttach has set both activity fields. Callers other than
	 * onActivityCreated may invoke it again, so it reads the city, street and building fields left
	 * from earlier choices.
	 */
	public void restoreState() {
		if (mActivity == null) return;
		if (baseActivity == null) return;
		positions = baseActivity.mapPositions;
		initialLocation = baseActivity.currentMap;
		// From here on selectedCountry is never null: when there is no current point it is an empty
		// Poi.
		selectedCountry = new Poi();
		selectedCountry.id = initialLocation != null ? initialLocation.id : 0;
		selectedCountry.title = initialLocation != null ? initialLocation.title : null;
		selectedCountry.type = initialLocation != null ? initialLocation.type : null;
		selectedCountry.longitude = initialLocation != null ? initialLocation.longitude : 0;
		selectedCountry.latitude = initialLocation != null ? initialLocation.latitude : 0;
		// Header state: with no map and no city, both icons take index 0. With a map but no city,
		// only the clear icon takes index 1 and the map title fills slot 0. Otherwise both icons
		// take index 1, and each chosen level's title is written back into slots 0 to 3.
		if (initialLocation == null && selectedCity == null) {
			searchFrame.setToMap(searchFrame.getToMapIcon(0));
			searchFrame.setClear(searchFrame.getClearIcon(0));
		} else if (initialLocation != null && selectedCity == null) {
			searchFrame.setToMap(searchFrame.getToMapIcon(0));
			searchFrame.setClear(searchFrame.getClearIcon(1));
			searchFrame.selectNext(0, initialLocation.title, true);
		} else {
			searchFrame.setToMap(searchFrame.getToMapIcon(1));
			searchFrame.setClear(searchFrame.getClearIcon(1));
			if (initialLocation != null)
				searchFrame.selectNext(0, initialLocation.title, true);
			if (selectedCity != null)
				searchFrame.selectNext(1, selectedCity.title, true);
			if (selectedStreet != null)
				searchFrame.selectNext(2, selectedStreet.title, true);
			if (selectedBuilding != null)
				searchFrame.selectNext(3, selectedBuilding.title, true);
		}
		// The branches go by city and street. Example: with a city and a street chosen, the
		// building list opens if that street has buildings, and otherwise the street list opens
		// again.
		if (selectedCountry != null && selectedCity != null && selectedStreet != null) {
			if (OfflineSearch.hasBuildings(baseActivity.getSearchDataDir(), selectedCountry.type, selectedStreet.id)) {
				showBuildings();
			} else {
				showStreets();
			}
		} else if (selectedCountry != null && selectedCity != null && selectedStreet == null) {
			if (OfflineSearch.hasStreets(baseActivity.getSearchDataDir(), selectedCountry.type, selectedCity.id)) {
				showStreets();
			} else {
				showCities();
			}
		} else if (selectedCountry != null && selectedCity == null) {
			if (searchStore == null) {
				searchStore = SettingsStore.getInstance(mActivity);
			}
			// The saved city is the id in text form, written by the city click handler. It is used
			// only when the map was chosen in the list, since that click stores an empty string.
			if (searchStore.selectedCity != null && !TextUtils.isEmpty( searchStore.selectedCity)) {
				showProgress();
				try {
					// SearchMode.Saved looks the stored city up again. Only exactly one match
					// restores it; zero or several matches fall back to the plain city list.
					ArrayList<Poi> posList = OfflineSearch.search(baseActivity, baseActivity.getSearchDataDir(), selectedCountry.type, PlaceType.City	, SearchMode.Saved, 0, searchStore.selectedCity);
					if (posList.size() == 1) {
						// Fills the city list and its click handler without switching layouts or
						// starting a second progress run, so going back from streets finds the
						// cities already loaded.
						reloadCities();
						selectedCity = new Poi();
						selectedCity.id = posList.get(0).id;
						selectedCity.title = posList.get(0).title;
						selectedCity.type = posList.get(0).type;
						selectedCity.longitude = posList.get(0).longitude;
						selectedCity.latitude = posList.get(0).latitude;
						searchFrame.selectNext(1, posList.get(0).title, true);
						searchFrame.setToMap(searchFrame.getToMapIcon(1));
						if (OfflineSearch.hasStreets(baseActivity.getSearchDataDir(), selectedCountry.type, selectedCity.id)) {
							showStreets();
						} else {
							showCities();
						}
					} else {
						// An exception anywhere in this block skips the rest of it and leaves the
						// current layout as it is; hideProgress below still runs.
						showCities();
					}
				} catch (Exception e) {
				}
				hideProgress();
				
			} else {
				showCities();
			}
		} else {
			showCountries();
		}
	}

	/**
	 * Both buttons act on buildingInput only, telling the two cases apart by view id.
	 */
	private OnClickListener keyboardSwitchListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnChangeToLetter:
				showLetterKeyboard(buildingInput);
				break;
			case R.id.btnChangeToNumber:
				showNumberKeyboard(buildingInput);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * NumberKeyListener drops any typed character that getAcceptedChars does not list, so only
	 * digits and newline get through. The reported input type asks the IME for a numeric keypad.
	 */
	class NumberOnlyKeyListener extends NumberKeyListener {

		@Override
		public int getInputType() {
			// The signed and decimal flags only shape the keypad; a sign or a point is still
			// rejected because it is not an accepted character.
			return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
		}

		@Override
		protected char[] getAcceptedChars() {
			return ("0123456789\n").toCharArray();
		}
	}

	/**
	 * Accepts the letters from two string resources plus digits and newline, and tells the IME to
	 * show text keys without suggestions.
	 */
	class AlphaNumericKeyListener extends NumberKeyListener {

		@Override
		public int getInputType() {
			return InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT;
		}

		@Override
		protected char[] getAcceptedChars() {
			// The resources are read on every call, so this needs the fragment attached with
			// mActivity set.
			Resources resources = mActivity.getResources();
			return (resources.getString(R.string.key_alphabet) + resources.getString(R.string.key_universal) + "0123456789\n").toCharArray();
		}

	}

	/**
	 * Replaces the field's key listener with the alphanumeric one and asks the IME to show itself.
	 * When the input method service is unavailable, nothing changes, not even the key listener.
	 */
	public void showLetterKeyboard(EditText targetEditText) {
		InputMethodManager imm = (InputMethodManager) targetEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			List<InputMethodInfo> methods = imm.getEnabledInputMethodList();
			for (InputMethodInfo method : methods) {
				List<InputMethodSubtype> submethods = imm.getEnabledInputMethodSubtypeList(method, true);
				for (InputMethodSubtype submethod : submethods) {
					if (submethod.getMode().equals("keyboard")) {
						String locale = submethod.getLocale();
					}
				}
			}

			targetEditText.setImeOptions(EditorInfo.IME_ACTION_NONE);
			targetEditText.setKeyListener(new AlphaNumericKeyListener());
			imm.showSoftInput(targetEditText, 0);
		}

	}

	/**
	 * Installs the digit-only listener, so letters stay blocked until showLetterKeyboard runs.
	 * showBuildings calls this each time the building level opens.
	 */
	public void showNumberKeyboard(EditText targetEditText) {
		targetEditText.setKeyListener(new NumberOnlyKeyListener());
		targetEditText.setImeOptions(EditorInfo.IME_ACTION_NONE);
		final Context context = targetEditText.getContext();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(targetEditText, 0);
	}

	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them.
	 */
	public AddressFragment() {

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Assigned before restoreState, which reads it on the path without a chosen city.
		searchStore = SettingsStore.getInstance(mActivity);
		// The pager creates this page after the host's first focusStreetSearch, so it opens itself.
		restoreState();
	}

	/**
	 * The BaseActivity cast is not wrapped, so a wrong host fails there with a plain
	 * ClassCastException. The two listener casts are rethrown with a message naming the missing
	 * interface.
	 */
	@Override
	public void onAttach(Activity mActivity) {
		super.onAttach(mActivity);
		this.mActivity = mActivity;
		baseActivity = (BaseActivity) mActivity;

		try {
			mapListener = (OnMapListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnMapListener");
		}
		try {
			callback = (AddressFragmentListener) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement AddressFragmentListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Binds every view and wires the text watchers and clear buttons. List adapters and item click
	 * handlers are installed later, by the show methods.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_address, container, false);

		// Address Search View: Country +City + Street + Building
		searchFrame = view.findViewById(R.id.searchFrame);
		progressBar = view.findViewById(R.id.smartProgressBar);
		// Raised above its siblings so it draws over the lists while a search runs.
		progressBar.bringToFront();

		countryLayout = view.findViewById(R.id.linearLayoutCountry);
		cityLayout = view.findViewById(R.id.linearLayoutCity);
		streetLayout = view.findViewById(R.id.linearLayoutStreet);
		buildingLayout = view.findViewById(R.id.linearLayoutBuilding);

		inputLayout = view.findViewById(R.id.linearLayoutInput);
		countryList = view.findViewById(R.id.countryList);
		cityList = view.findViewById(R.id.cityList);
		streetList = view.findViewById(R.id.streetList);
		buildingList = view.findViewById(R.id.buildingList);
		countryInput = view.findViewById(R.id.edtSearchCountry);

		countryClearButton = view.findViewById(R.id.deleteCountry);
		cityInput = view.findViewById(R.id.edtSearchCity);
		cityClearButton = view.findViewById(R.id.deleteCity);
		streetInput = view.findViewById(R.id.edtSearchStreet);
		streetClearButton = view.findViewById(R.id.deleteStreet);
		buildingInput = view.findViewById(R.id.edtSearchBuilding);
		buildingClearButton = view.findViewById(R.id.deleteBuilding);

		letterKeyboardButton = view.findViewById(R.id.btnChangeToLetter);
		numberKeyboardButton = view.findViewById(R.id.btnChangeToNumber);

		letterKeyboardButton.setOnClickListener(keyboardSwitchListener);
		numberKeyboardButton.setOnClickListener(keyboardSwitchListener);

		// Sets the initial state from any text already in the field; afterTextChanged keeps it
		// current after that.
		countryClearButton.setVisibility((countryInput.getText().length() > 0) ? View.VISIBLE : View.GONE);
		cityClearButton.setVisibility((cityInput.getText().length() > 0) ? View.VISIBLE : View.GONE);
		streetClearButton.setVisibility((streetInput.getText().length() > 0) ? View.VISIBLE : View.GONE);
		buildingClearButton.setVisibility((buildingInput.getText().length() > 0) ? View.VISIBLE : View.GONE);

		countryInput.setHint(mActivity.getResources().getString(R.string.search_country_hint));
		cityInput.setHint(mActivity.getResources().getString(R.string.search_city_hint));
		streetInput.setHint(mActivity.getResources().getString(R.string.search_street_hint));
		buildingInput.setHint(mActivity.getResources().getString(R.string.search_building_hint));

		// Turning off long-click removes the long-press text selection and paste menu on the four
		// fields.
		countryInput.setLongClickable(false);
		cityInput.setLongClickable(false);
		streetInput.setLongClickable(false);
		buildingInput.setLongClickable(false);

		countryEmptyView = view.findViewById(R.id.emptyElementCountry);
		// Each list shows its empty view whenever its adapter has no items, for example when a
		// search finds nothing.
		countryList.setEmptyView(countryEmptyView);
		cityEmptyView = view.findViewById(R.id.emptyElementCity);
		cityList.setEmptyView(cityEmptyView);
		streetEmptyView = view.findViewById(R.id.emptyElementStreet);
		streetList.setEmptyView(streetEmptyView);
		buildingEmptyView = view.findViewById(R.id.emptyElementBuilding);
		buildingList.setEmptyView(buildingEmptyView);

		// ///////////////////////////////////////////////////////////////////////////////////
		// FILTER COUNTRY LIST
		// ///////////////////////////////////////////////////////////////////////////////////
		countryInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				countryClearButton.setVisibility((s.length() > 0) ? View.VISIBLE : View.GONE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			// Filters the loaded countryItems in memory, with no storage query, by a
			// case-insensitive substring match in the default locale. Example: "an" keeps a title
			// "France". An empty query changes nothing, so the last filtered list stays until the
			// clear button restores the full one.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String query = s.toString().toLowerCase(Locale.getDefault());
				int queryLen = query.length();
				if (queryLen == 0) {
				} else {
					if (filteredCountryItems != null) {
						// Empties the previous filtered list before a new one replaces it.
						// countryItems itself is never touched here.
						filteredCountryItems.clear();
					}
					List<AddressItem> items = new ArrayList<AddressItem>();
					for (AddressItem countryItem : countryItems) {
						if (queryLen <= countryItem.title.length() && countryItem.title.toLowerCase(Locale.getDefault()).contains(query)) {
							items.add(countryItem);
						}
					}
					// With no matches the list is hidden, so its empty view is not shown either.
					if (items.size() == 0) {
						countryList.setVisibility(View.GONE);
					} else {
						countryList.setVisibility(View.VISIBLE);
					}
					filteredCountryItems = items;
					countryAdapter = new AddressAdapter(mActivity, filteredCountryItems);
					countryList.setAdapter(countryAdapter);
				}
			}
		});

		// ///////////////////////////////////////////////////////////////////////////////////
		// FILTER CITY LIST
		// ///////////////////////////////////////////////////////////////////////////////////
		cityInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				cityClearButton.setVisibility((s.length() > 0) ? View.VISIBLE : View.GONE);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			// Queries the offline data for each change instead of filtering the loaded list. An
			// empty query reloads the default list through showCities.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String query = s.toString().toLowerCase(Locale.getDefault());
				int queryLen = query.length();
				if (queryLen == 0) {
					showCities();
				} else {

					if (cityItems != null) {
						cityItems.clear();
					}
					ArrayList<Poi> posList;
					// One character uses SearchMode.ByOneLetter and two or more use
					// SearchMode.All. Length is measured before trimming, so "a " counts as 2 and
					// searches All for "a".
					if (queryLen >= 2) {
						posList = OfflineSearch.search(mActivity, baseActivity.getSearchDataDir(), selectedCountry.type, PlaceType.City, SearchMode.All, 0, query.trim());
					} else {
						posList = OfflineSearch.search(mActivity, baseActivity.getSearchDataDir(), selectedCountry.type, PlaceType.City, SearchMode.ByOneLetter, 0, query.trim());
					}
					List<AddressItem> items = new ArrayList<AddressItem>();
					for (int idx = 0; idx < posList.size(); idx++) {
						items.add(new AddressItem(posList.get(idx).id, posList.get(idx).title, posList.get(idx).type, posList.get(idx).longitude, posList.get(idx).latitude));
					}
					// Safe to clear because each row above is a new AddressItem with the values
					// copied out of the Poi.
					posList.clear();
					if (items.size() == 0) {
						cityList.setVisibility(View.GONE);
					} else {
						cityList.setVisibility(View.VISIBLE);
					}
					cityItems = items;
					cityAdapter = new AddressAdapter(mActivity, cityItems);
					cityList.setAdapter(cityAdapter);
				}
			}
		});
		// ///////////////////////////////////////////////////////////////////////////////////
		// FILTER STREET LIST
		// ///////////////////////////////////////////////////////////////////////////////////
		streetInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				streetClearButton.setVisibility((s.length() > 0) ? View.VISIBLE : View.GONE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			// Works like the city watcher, but the search is limited to selectedCity.id, so this
			// needs a city already chosen.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String query = s.toString().toLowerCase(Locale.getDefault());
				int queryLen = query.length();
				if (queryLen == 0) {
					showStreets();
				} else {
					if (streetItems != null) {
						streetItems.clear();
					}
					ArrayList<Poi> posList;
					if (queryLen >= 2) {
						posList = OfflineSearch.search(mActivity, baseActivity.getSearchDataDir(), selectedCountry.type, PlaceType.Street, SearchMode.All, selectedCity.id, query.trim());
					} else {
						posList = OfflineSearch.search(mActivity, baseActivity.getSearchDataDir(), selectedCountry.type, PlaceType.Street, SearchMode.ByOneLetter, selectedCity.id, query.trim());
					}
					List<AddressItem> items = new ArrayList<AddressItem>();
					for (int idx = 0; idx < posList.size(); idx++) {
						// Appends the street's type in parentheses when it is non-null, non-empty
						// and differs from the city title. Example: "Main St" of type "Oldtown" in
						// city "Newtown" becomes "Main St (Oldtown)". That decorated title is what
						// gets selected and saved to history.
						if (posList.get(idx).type != null && (!posList.get(idx).type.equals(selectedCity.title)) && (posList.get(idx).type.length() > 0))
							posList.get(idx).title += " (" + posList.get(idx).type + ')';
						items.add(new AddressItem(posList.get(idx).id, posList.get(idx).title, posList.get(idx).type, posList.get(idx).longitude, posList.get(idx).latitude));
					}
					posList.clear();
					if (items.size() == 0) {
						streetList.setVisibility(View.GONE);
					} else {
						streetList.setVisibility(View.VISIBLE);
					}
					streetItems = items;
					streetAdapter = new AddressAdapter(mActivity, streetItems);
					streetList.setAdapter(streetAdapter);
				}
			}
		});
		// ///////////////////////////////////////////////////////////////////////////////////
		// FILTER BUILDING LIST
		// ///////////////////////////////////////////////////////////////////////////////////
		buildingInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				buildingClearButton.setVisibility((s.length() > 0) ? View.VISIBLE : View.GONE);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String query = s.toString().toLowerCase(Locale.getDefault());
				int queryLen = query.length();
				if (queryLen == 0) {
					showBuildings();
				} else {
					if (buildingItems != null) {
						buildingItems.clear();
					}
					// Always uses SearchMode.ByOneLetter, whatever the query length, limited to
					// selectedStreet.id.
					ArrayList<Poi> posList = OfflineSearch.search(mActivity, baseActivity.getSearchDataDir(), selectedCountry.type, PlaceType.House, SearchMode.ByOneLetter, selectedStreet.id, query.trim());
					List<AddressItem> items = new ArrayList<AddressItem>();
					for (int idx = 0; idx < posList.size(); idx++) {
						items.add(new AddressItem(posList.get(idx).id, posList.get(idx).title, posList.get(idx).type, posList.get(idx).longitude, posList.get(idx).latitude));
					}
					posList.clear();
					if (items.size() == 0) {
						buildingList.setVisibility(View.GONE);
					} else {
						buildingList.setVisibility(View.VISIBLE);
					}
					buildingItems = items;
					buildingAdapter = new AddressAdapter(mActivity, buildingItems);
					buildingList.setAdapter(buildingAdapter);
				}
			}
		});

		// The country watcher ignores empty text, so this handler points the adapter back at the
		// full countryItems itself; showCountries then reloads the maps as well.
		countryClearButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (countryInput != null) {
					countryInput.setText("");
					countryAdapter = new AddressAdapter(mActivity, countryItems);
					countryList.setAdapter(countryAdapter);
					showCountries();
				}
			}
		});

		// Setting empty text also fires the city watcher, which reloads the list through
		// showCities before this handler runs.
		cityClearButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (cityInput != null) {
					cityInput.setText("");
					cityAdapter = new AddressAdapter(mActivity, cityItems);
					cityList.setAdapter(cityAdapter);
					showCities();
				}
			}
		});

		streetClearButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (streetInput != null) {
					streetInput.setText("");
					streetAdapter = new AddressAdapter(mActivity, streetItems);
					streetList.setAdapter(streetAdapter);
					showStreets();
				}
			}
		});

		buildingClearButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (buildingInput != null) {
					buildingInput.setText("");
					buildingAdapter = new AddressAdapter(mActivity, buildingItems);
					buildingList.setAdapter(buildingAdapter);
					showBuildings();
				}
			}
		});

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onResume() {
		AppLog.verboseDebug("AddressFragment.onResume");
		super.onResume();
	}

	@Override
	public void onStart() {
		AppLog.verboseDebug("AddressFragment.onStart");
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Steps back one level, deciding by which selections are set, deepest first. Example: with a
	 * city chosen but no street, it clears the city, street and building lists and fields and
	 * returns to the map list. Only the no-selection case calls resetSelection.
	 */
	public void goBack() {
		if (selectedBuilding == null && selectedStreet == null && selectedCity == null && selectedCountry == null) {
			resetSelection();
		} else if (selectedBuilding == null && selectedStreet == null && selectedCity == null && selectedCountry != null) {
			if (countryInput != null) {
				countryInput.setText("");
			}
			if (buildingItems != null) {
				buildingItems.clear();
				buildingAdapter = new AddressAdapter(baseActivity, buildingItems);
				buildingList.setAdapter(buildingAdapter);
			}
			selectedStreet = null;
			if (streetItems != null) {
				streetItems.clear();
				streetAdapter = new AddressAdapter(baseActivity, streetItems);
				streetList.setAdapter(streetAdapter);
			}
			selectedCity = null;
			if (cityItems != null) {
				cityItems.clear();
				cityAdapter = new AddressAdapter(baseActivity, cityItems);
				cityList.setAdapter(cityAdapter);
			}
			searchFrame.clearLastSelection();
			showCountries();
			// Only this branch asks searchFrame to update its selection after clearing the last
			// slot.
			searchFrame.updateSelection();
		} else if (selectedBuilding == null && selectedStreet == null && selectedCity != null) {
			if (cityInput != null) {
				cityInput.setText("");
			}
			selectedBuilding = null;
			if (buildingItems != null) {
				buildingItems.clear();
				buildingAdapter = new AddressAdapter(baseActivity, buildingItems);
				buildingList.setAdapter(buildingAdapter);
			}
			selectedStreet = null;
			if (streetItems != null) {
				streetItems.clear();
				streetAdapter = new AddressAdapter(baseActivity, streetItems);
				streetList.setAdapter(streetAdapter);
			}
			selectedCity = null;
			if (cityItems != null) {
				cityItems.clear();
				cityAdapter = new AddressAdapter(baseActivity, cityItems);
				cityList.setAdapter(cityAdapter);
			}
			searchFrame.clearLastSelection();
			showCountries();
		} else if (selectedBuilding == null && selectedStreet != null){
			if (streetInput != null) {
				streetInput.setText("");
			}
			selectedBuilding = null;
			if (buildingItems != null) {
				buildingItems.clear();
				buildingAdapter = new AddressAdapter(baseActivity, buildingItems);
				buildingList.setAdapter(buildingAdapter);
			}
			selectedStreet = null;
			if (streetItems != null) {
				streetItems.clear();
				streetAdapter = new AddressAdapter(baseActivity, streetItems);
				streetList.setAdapter(streetAdapter);
			}
			searchFrame.clearLastSelection();
			showCityLayout();
		} else
		if (selectedBuilding != null) {
			if (buildingInput != null) {
				buildingInput.setText("");
			}
			selectedBuilding = null;
			if (buildingItems != null) {
				buildingItems.clear();
				buildingAdapter = new AddressAdapter(baseActivity, buildingItems);
				buildingList.setAdapter(buildingAdapter);
			}
			searchFrame.clearLastSelection();
			showStreetLayout();
		}
	}

	/**
	 * Finishes with whatever is chosen so far, using the same steps as a list click at a level
	 * with no deeper data: hide the keyboard, save to history, notify the map, empty the inputs,
	 * dismiss. The selection fields are left set, so a later restoreState reopens at the same
	 * depth.
	 */
	public void confirmSelection() {
		View view = baseActivity.getCurrentFocus();
		if (view != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) baseActivity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
			if (inputMethodManager != null) {
				inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
		saveSelection();
		mapListener.selectPlaces(selectedCountry, selectedCity, selectedStreet, selectedBuilding);
		clearInputs();
		callback.onSearchDismissed();
	}

	/**
	 * Returns the header icons to index 0, drops the city, street and building choices and empties
	 * every list and input. selectedCountry is kept, and showCountries then reloads the map list.
	 */
	public void resetSelection()  {
		searchFrame.setToMap(searchFrame.getToMapIcon(0));
		searchFrame.setClear(searchFrame.getClearIcon(0));
		selectedCity = null;
		selectedStreet = null;
		selectedBuilding = null;
		if (countryItems != null) {
			countryItems.clear();
			countryAdapter = new AddressAdapter(baseActivity, countryItems);
			countryList.setAdapter(countryAdapter);
		}
		if (filteredCountryItems != null) {
			filteredCountryItems.clear();
		}
		if (cityItems != null) {
			cityItems.clear();
			cityAdapter = new AddressAdapter(baseActivity, cityItems);
			cityList.setAdapter(cityAdapter);
		}
		if (streetItems != null) {
			streetItems.clear();
			streetAdapter = new AddressAdapter(baseActivity, streetItems);
			streetList.setAdapter(streetAdapter);
		}
		if (buildingItems != null) {
			buildingItems.clear();
			buildingAdapter = new AddressAdapter(baseActivity, buildingItems);
			buildingList.setAdapter(buildingAdapter);
		}
		if (countryInput != null) {
			countryInput.setText("");
		}
		if (cityInput != null) {
			cityInput.setText("");
		}
		if (streetInput != null) {
			streetInput.setText("");
		}
		if (buildingInput != null) {
			buildingInput.setText("");
		}
		showCountries();
	}

	/**
	 * Makes the map level the only visible one and rebuilds countryItems from
	 * OfflineSearch.loadMaps, using the stored settings and the UI language.
	 */
	private void showCountries() {
		countryLayout.setVisibility(View.VISIBLE);
		cityLayout.setVisibility(View.GONE);
		streetLayout.setVisibility(View.GONE);
		buildingLayout.setVisibility(View.GONE);
		inputLayout.setVisibility(View.GONE);
		countryList.setVisibility(View.VISIBLE);
		searchFrame.setToMap(searchFrame.getToMapIcon(0));
		searchFrame.setClear(searchFrame.getClearIcon(1));
		// getResources() throws when the fragment is detached, so this must run while it is
		// attached.
		ArrayList<Poi> posList = OfflineSearch.loadMaps(baseActivity.getSearchDataDir(), searchStore, getResources().getConfiguration().locale.getLanguage());
		List<AddressItem> items = new ArrayList<AddressItem>();
		for (int idx = 0; idx < posList.size(); idx++) {
			items.add(new AddressItem(posList.get(idx).id, posList.get(idx).title, posList.get(idx).type, posList.get(idx).longitude, posList.get(idx).latitude));
		}
		if (countryList != null) {
			countryItems = items;
			countryAdapter = new AddressAdapter(baseActivity, countryItems);
			countryList.setAdapter(countryAdapter);
			countryList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
			countryInput.setFocusableInTouchMode(true);
			countryInput.requestFocus();
			// The clicked row becomes a fresh Poi rather than a shared object, and its title fills
			// searchFrame slot 0 before the city list opens.
			countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					AddressItem countryItem = (AddressItem) countryList.getItemAtPosition(position);
					if (countryItem != null) {
						selectedCountry = new Poi();
						selectedCountry.id = countryItem.id;
						selectedCountry.title = countryItem.title;
						selectedCountry.type = countryItem.type;
						selectedCountry.longitude = countryItem.longitude;
						selectedCountry.latitude = countryItem.latitude;
						searchFrame.selectNext(0, countryItem.title, true);
						showCities();
						if (searchStore == null) {
							searchStore = SettingsStore.getInstance(mActivity);
						}
						// Stores the map's type as the chosen map and resets the saved city to an
						// empty string. restoreState then will not try to restore a city that
						// belongs to another map.
						searchStore.selectedCountry = countryItem.type;
						searchStore.saveSelectedCountry();
						searchStore.selectedCity = "";
						searchStore.saveSelectedCity();
					}
				}
			});
		}
	}

	/**
	 * Skipping start while already running lets nested callers, such as restoreState around
	 * reloadCities, share one progress run.
	 */
	public void showProgress() {
		if (progressBar != null) {
			if (!progressBar.isRunning())
				progressBar.start();
		}
	}

	/**
	 * Stops unconditionally, so the first hideProgress ends a shared run even if an outer caller
	 * is still working.
	 */
	public void hideProgress() {
		if (progressBar != null) {
			progressBar.stop();
		}
	}

	/**
	 * Makes the city level the only visible one and lists up to the first cities of the chosen
	 * map; SearchMode.First50 is the mode name, and no query text is given. The selected map's
	 * type selects the data set.
	 */
	private void showCities() {
		countryLayout.setVisibility(View.GONE);
		cityLayout.setVisibility(View.VISIBLE);
		streetLayout.setVisibility(View.GONE);
		buildingLayout.setVisibility(View.GONE);
		inputLayout.setVisibility(View.GONE);
		cityList.setVisibility(View.VISIBLE);
		showProgress();
		try {
			searchFrame.setToMap(searchFrame.getToMapIcon(1));
			searchFrame.setClear(searchFrame.getClearIcon(1));
			ArrayList<Poi> posList = OfflineSearch.search(baseActivity, baseActivity.getSearchDataDir(), selectedCountry.type, PlaceType.City	, SearchMode.First50, 0, "");
			List<AddressItem> items = new ArrayList<AddressItem>();
			if (posList != null) {
				for (int idx = 0; idx < posList.size(); idx++) {
					items.add(new AddressItem(posList.get(idx).id, posList.get(idx).title, posList.get(idx).type, posList.get(idx).longitude, posList.get(idx).latitude));
				}
			}
			if (cityList != null) {
				cityItems = items;
				cityAdapter = new AddressAdapter(baseActivity, cityItems);
				cityList.setAdapter(cityAdapter);
				cityList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
				cityInput.setFocusableInTouchMode(true);
				cityInput.requestFocus();
				cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						AddressItem cityItem = (AddressItem) cityList.getItemAtPosition(position);
						if (cityItem != null) {
							selectedCity = new Poi();
							selectedCity.id = cityItem.id;
							selectedCity.title = cityItem.title;
							selectedCity.type = cityItem.type;
							selectedCity.longitude = cityItem.longitude;
							selectedCity.latitude = cityItem.latitude;
							searchFrame.selectNext(1, cityItem.title, true);
							searchFrame.setToMap(searchFrame.getToMapIcon(1));
							if (searchStore == null) {
								searchStore = SettingsStore.getInstance(mActivity);
							}
							// A city id of 0 is not stored, so the previously saved city stays in
							// place.
							if (cityItem.id != 0) {
								searchStore.selectedCity = Long.toString(cityItem.id);
								searchStore.saveSelectedCity();
							}
							// A city without streets ends the search here: all layouts are hidden
							// and the usual finish sequence runs.
							if (OfflineSearch.hasStreets(baseActivity.getSearchDataDir(), selectedCountry.type, selectedCity.id)) {
								showStreets();
							} else {
								countryLayout.setVisibility(View.GONE);
								cityLayout.setVisibility(View.GONE);
								streetLayout.setVisibility(View.GONE);
								buildingLayout.setVisibility(View.GONE);
								inputLayout.setVisibility(View.GONE);

								// hide virtual keyboard
								View focusedView = baseActivity.getCurrentFocus();

								if (focusedView != null) {
									InputMethodManager inputMethodManager = (InputMethodManager) baseActivity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
									if (inputMethodManager != null) {
										inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
									}
								}
								saveSelection();
								mapListener.selectPlaces(selectedCountry, selectedCity, selectedStreet, selectedBuilding);
								clearInputs();
								callback.onSearchDismissed();
							}
						}
					}
				});
			}
		} catch (Exception e) {
		}
		hideProgress();
	}

	/**
	 * Does the same load and click handling as showCities without changing layouts or the progress
	 * bar, for restoreState, which already controls both. Its handler stores the city id even when
	 * it is 0.
	 */
	private void reloadCities() {
		cityList.setVisibility(View.VISIBLE);
		try {
			searchFrame.setToMap(searchFrame.getToMapIcon(1));
			searchFrame.setClear(searchFrame.getClearIcon(1));
			ArrayList<Poi> posList = OfflineSearch.search(baseActivity, baseActivity.getSearchDataDir(), selectedCountry.type, PlaceType.City	, SearchMode.First50, 0, "");
			List<AddressItem> items = new ArrayList<AddressItem>();
			for (int idx = 0; idx < posList.size(); idx++) {
				items.add(new AddressItem(posList.get(idx).id, posList.get(idx).title, posList.get(idx).type, posList.get(idx).longitude, posList.get(idx).latitude));
			}
			if (cityList != null) {
				cityItems = items;
				cityAdapter = new AddressAdapter(baseActivity, cityItems);
				cityList.setAdapter(cityAdapter);
				cityList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
				cityInput.setFocusableInTouchMode(true);
				cityInput.requestFocus();
				cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						AddressItem cityItem = (AddressItem) cityList.getItemAtPosition(position);
						if (cityItem != null) {
							selectedCity = new Poi();
							selectedCity.id = cityItem.id;
							selectedCity.title = cityItem.title;
							selectedCity.type = cityItem.type;
							selectedCity.longitude = cityItem.longitude;
							selectedCity.latitude = cityItem.latitude;
							searchFrame.selectNext(1, cityItem.title, true);
							searchFrame.setToMap(searchFrame.getToMapIcon(1));
							if (searchStore == null) {
								searchStore = SettingsStore.getInstance(mActivity);
							}
							// Saved as the id in text form, as in showCities.
							searchStore.selectedCity = Long.toString(cityItem.id);
							searchStore.saveSelectedCity();
							if (OfflineSearch.hasStreets(baseActivity.getSearchDataDir(), selectedCountry.type, selectedCity.id)) {
								showStreets();
							} else {
								countryLayout.setVisibility(View.GONE);
								cityLayout.setVisibility(View.GONE);
								streetLayout.setVisibility(View.GONE);
								buildingLayout.setVisibility(View.GONE);
								inputLayout.setVisibility(View.GONE);

								// hide virtual keyboard
								View focusedView = baseActivity.getCurrentFocus();
								if (focusedView != null) {
									InputMethodManager inputMethodManager = (InputMethodManager) baseActivity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
									inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
								}
								saveSelection();
								mapListener.selectPlaces(selectedCountry, selectedCity, selectedStreet, selectedBuilding);
								clearInputs();
								callback.onSearchDismissed();
							}
						}
					}
				});

			}
		} catch (Exception e) {
		}
	}

	/**
	 * Only switches layouts, with no reload, so goBack returns to the city list exactly as it was.
	 */
	private void showCityLayout() {
		countryLayout.setVisibility(View.GONE);
		cityLayout.setVisibility(View.VISIBLE);
		streetLayout.setVisibility(View.GONE);
		buildingLayout.setVisibility(View.GONE);
		inputLayout.setVisibility(View.GONE);
	}

	/**
	 * Makes the street level the only visible one and loads the first streets of selectedCity.
	 * Without a map the result stays null and the list is empty.
	 */
	private void showStreets() {
		countryLayout.setVisibility(View.GONE);
		cityLayout.setVisibility(View.GONE);
		streetLayout.setVisibility(View.VISIBLE);
		buildingLayout.setVisibility(View.GONE);
		inputLayout.setVisibility(View.GONE);
		streetList.setVisibility(View.VISIBLE);
		showProgress();
		try {
			searchFrame.setToMap(searchFrame.getToMapIcon(1));
			searchFrame.setClear(searchFrame.getClearIcon(1));
			ArrayList<Poi> posList = null;
			if (selectedCountry != null) {
				posList = OfflineSearch.search(baseActivity, baseActivity.getSearchDataDir(), selectedCountry.type, PlaceType.Street, SearchMode.First50, selectedCity.id, "");
			}
			List<AddressItem> items = new ArrayList<AddressItem>();
			if (posList != null) {
				for (int idx = 0; idx < posList.size(); idx++) {
					// Decorates titles with the street type in the same way as the street watcher;
					// here the type is compared without a null check.
					if ((!posList.get(idx).type.equals(selectedCity.title)) && (posList.get(idx).type.length() > 0))
						posList.get(idx).title += " (" + posList.get(idx).type + ')';
					items.add(new AddressItem(posList.get(idx).id, posList.get(idx).title, posList.get(idx).type, posList.get(idx).longitude, posList.get(idx).latitude));
				}
			}

			if (streetList != null) {
				streetItems = items;
				streetAdapter = new AddressAdapter(baseActivity, streetItems);
				streetList.setAdapter(streetAdapter);
				streetList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
				streetInput.setFocusableInTouchMode(true);
				streetInput.requestFocus();
				streetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						AddressItem streetItem = (AddressItem) streetList.getItemAtPosition(position);
						if (streetItem != null) {
							selectedStreet = new Poi();
							selectedStreet.id = streetItem.id;
							selectedStreet.title = streetItem.title;
							selectedStreet.type = streetItem.type;
							selectedStreet.longitude = streetItem.longitude;
							selectedStreet.latitude = streetItem.latitude;
							// The street choice is not written to searchStore, so restoreState can
							// reopen a street only while the field keeps its value.
							searchFrame.selectNext(2, streetItem.title, true);
							searchFrame.setToMap(searchFrame.getToMapIcon(1));
							// A street with buildings opens the building level; otherwise the
							// search finishes with the street as the deepest choice.
							if (OfflineSearch.hasBuildings(baseActivity.getSearchDataDir(), selectedCountry.type, selectedStreet.id)) {
								showBuildings();
							} else {
								countryLayout.setVisibility(View.GONE);
								cityLayout.setVisibility(View.GONE);
								streetLayout.setVisibility(View.GONE);
								buildingLayout.setVisibility(View.GONE);
								inputLayout.setVisibility(View.GONE);

								// hide virtual keyboard
								View focusedView = baseActivity.getCurrentFocus();
								if (focusedView != null) {
									InputMethodManager inputMethodManager = (InputMethodManager) baseActivity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
									inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
								}
								saveSelection();
								mapListener.selectPlaces(selectedCountry, selectedCity, selectedStreet, selectedBuilding);
								clearInputs();
								callback.onSearchDismissed();
							}
						}
					}
				});
			}
		} catch (Exception e) {
		}
		hideProgress();

	}

	/**
	 * Only switches layouts; goBack uses it to return to the street list without a new query.
	 */
	private void showStreetLayout() {
		countryLayout.setVisibility(View.GONE);
		cityLayout.setVisibility(View.GONE);
		streetLayout.setVisibility(View.VISIBLE);
		buildingLayout.setVisibility(View.GONE);
		inputLayout.setVisibility(View.GONE);
	}

	/**
	 * Opens the building level together with the keyboard switch buttons and starts in digit-only
	 * input, then loads the first houses of selectedStreet.
	 */
	private void showBuildings() {
		countryLayout.setVisibility(View.GONE);
		cityLayout.setVisibility(View.GONE);
		streetLayout.setVisibility(View.GONE);
		buildingLayout.setVisibility(View.VISIBLE);
		inputLayout.setVisibility(View.VISIBLE);
		showNumberKeyboard(buildingInput);
		buildingList.setVisibility(View.VISIBLE);
		showProgress();
		try {
			searchFrame.setToMap(searchFrame.getToMapIcon(1));
			searchFrame.setClear(searchFrame.getClearIcon(1));
			ArrayList<Poi> posList = null;
			if (selectedCountry != null) {
				posList = OfflineSearch.search(baseActivity, baseActivity.getSearchDataDir(), selectedCountry.type, PlaceType.House, SearchMode.First50, selectedStreet.id, "");
			}
			List<AddressItem> items = new ArrayList<AddressItem>();
			if (posList != null && posList.size() != 0) {
				for (int idx = 0; idx < posList.size(); idx++) {
					items.add(new AddressItem(posList.get(idx).id, posList.get(idx).title, posList.get(idx).type, posList.get(idx).longitude, posList.get(idx).latitude));
				}
			}
			if (buildingList != null) {
				buildingItems = items;
				buildingAdapter = new AddressAdapter(baseActivity, buildingItems);
				buildingList.setAdapter(buildingAdapter);
				buildingList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
				buildingInput.setFocusableInTouchMode(true);
				buildingInput.requestFocus();

				// Buildings are the deepest level, so any click finishes the search.
				buildingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						AddressItem buildingItem = (AddressItem) buildingList.getItemAtPosition(position);
						if (buildingItem != null) {
							selectedBuilding = new Poi();
							selectedBuilding.id = buildingItem.id;
							selectedBuilding.title = buildingItem.title;
							selectedBuilding.type = buildingItem.type;
							selectedBuilding.longitude = buildingItem.longitude;
							selectedBuilding.latitude = buildingItem.latitude;
							searchFrame.selectNext(3, buildingItem.title, true);
							searchFrame.setToMap(searchFrame.getToMapIcon(1));
							// hide virtual keyboard
							View focusedView = baseActivity.getCurrentFocus();
							if (focusedView != null) {
								InputMethodManager inputMethodManager = (InputMethodManager) baseActivity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
								if (inputMethodManager != null) {
									inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
								}
							}
							saveSelection();
							mapListener.selectPlaces(selectedCountry, selectedCity, selectedStreet, selectedBuilding);
							clearInputs();
							callback.onSearchDismissed();
						}
					}
				});
			}
		} catch (Exception e) {
		}
		hideProgress();

	}

	/**
	 * Empties the four search fields. The selection fields are not touched here.
	 */
	private void clearInputs() {
		if (countryInput != null) {
			countryInput.setText("");
		}
		if (cityInput != null) {
			cityInput.setText("");
		}
		if (streetInput != null) {
			streetInput.setText("");
		}
		if (buildingInput != null) {
			buildingInput.setText("");
		}
	}

	/**
	 * Writes one history entry with up to four levels in slots 1 to 4 and sets the filled flag for
	 * each level present. The display name is built by prepending each deeper title. Example: map
	 * "A", city "B", street "C", building "12" gives "12, C, B, A".
	 */
	private void saveSelection() {
		HistoryItem historyItem = new HistoryItem();
		historyItem.mName = "";
		// When no map is chosen, mName stays empty and isPoi is left at its default.
		if (selectedCountry != null) {
			historyItem.isPoi = false;
			historyItem.id1 = selectedCountry.id;
			historyItem.title1 = selectedCountry.title;
			historyItem.lon1 = selectedCountry.latitude;
			historyItem.lat1 = selectedCountry.longitude;
			historyItem.type1 = selectedCountry.type;
			historyItem.mName = selectedCountry.title;
		}
		if (selectedCity != null) {
			historyItem.cityFilled = true;
			historyItem.id2 = selectedCity.id;
			historyItem.title2 = selectedCity.title;
			historyItem.lon2 = selectedCity.latitude;
			historyItem.lat2 = selectedCity.longitude;
			historyItem.type2 = selectedCity.type;
			historyItem.mName = selectedCity.title + ", " + historyItem.mName;
		}
		if (selectedStreet != null) {
			historyItem.streetFilled = true;
			historyItem.id3 = selectedStreet.id;
			historyItem.title3 = selectedStreet.title;
			historyItem.lon3 = selectedStreet.latitude;
			historyItem.lat3 = selectedStreet.longitude;
			historyItem.type3 = selectedStreet.type;
			historyItem.mName = selectedStreet.title + ", " + historyItem.mName;
		}

		if (selectedBuilding != null) {
			historyItem.buildingFilled = true;
			historyItem.id4 = selectedBuilding.id;
			historyItem.title4 = selectedBuilding.title;
			historyItem.lon4 = selectedBuilding.latitude;
			historyItem.lat4 = selectedBuilding.longitude;
			historyItem.type4 = selectedBuilding.type;
			historyItem.mName = selectedBuilding.title + ", " + historyItem.mName;
		}
		HistoryDao.insert(mActivity, historyItem);
	}

	/**
	 * Declares no members.
	 */
	public abstract class AddressItemBase {
	}
	
	/**
	 * A flat copy of a Poi's fields for one list row; the click handlers copy them back into new
	 * Poi objects.
	 */
	public class AddressItem extends AddressItemBase {
		public long id;
		public String title;
		public String type;
		public double longitude;
		public double latitude;
		
		public AddressItem(long id, String title, String type, double longitude, double latitude) {
			this.id = id;
			this.title = title;
			this.type = type;
			this.longitude = longitude;
			this.latitude = latitude;
		}
	}

	/**
	 * Keeps a reference to the caller's list rather than a copy, so clearing that list empties the
	 * adapter. That is why callers build a new adapter whenever they swap lists.
	 */
	private class AddressAdapter extends BaseAdapter implements StickyListHeadersAdapter {
		private LayoutInflater inflater;
		private Context context;
		private List<AddressItem> items;

		public AddressAdapter(Context context, List<AddressItem> items) {
			inflater = LayoutInflater.from(context);
			this.context = context;
			this.items = items;
		}

		/**
		 * Every row shares header id 0 and an empty header view, so the sticky list shows no
		 * visible section headers.
		 */
		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			return new View(parent.getContext());
		}

		@Override
		public long getHeaderId(int position) {
			return 0;
		}

		public final AddressItem getEntry(int position) {
			return getEntryAt(position);
		}
		
		public final AddressItem getEntryAt(int position) {
			return items.get(position); 
	    }
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return getEntry(position);
		}

		@Override
		public final long getItemId(int position) {
			// The id is the row position, so it changes whenever the list is filtered or reloaded.
			return position;
		}

		/**
		 * Reuses the recycled row when one is passed in, and otherwise inflates a new one; only
		 * the title text is set.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (null == row) {
				LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.address_listview_row, parent, false);
			}

			AddressItem item = items.get(position);

			if (item != null) {
				TextView itemRow = row.findViewById(R.id.textView_item);
				itemRow.setText(item.title);
			}
			return row;
		}

	}
}
