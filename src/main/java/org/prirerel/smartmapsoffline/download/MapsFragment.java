/*
 * Shows the server's map catalogue and queues downloads. retrySetup sets up billing and queries
 * the inventory; only when both succeed does startLoad fetch the list and the root folder on a
 * worker thread. parseCatalogue turns the JSON into sorted products, and loadFinished, posted back
 * to the main thread, stores them in allProducts. onSetupStateChanged marks each product against
 * the download queue and the installed maps, and fills shownProducts, the list the adapter shows.
 * onItemClick queues a download and tells the activity. The loading flag and the emptiness of
 * allProducts keep a second load from starting.
 */
package org.prirerel.smartmapsoffline.download;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.prirerel.billing.IabHelper;
import org.prirerel.billing.IabResult;
import org.prirerel.billing.Inventory;
import org.prirerel.smartmapsoffline.R;
import org.prirerel.smartmapsoffline.SmartMapsProduct;
import org.prirerel.smartmapsoffline.SmartMapsProduct.ProductState;
import org.prirerel.smartmapsoffline.data.DownloadDao;
import org.prirerel.smartmapsoffline.data.DownloadItem;
import org.prirerel.smartmapsoffline.database.SettingsStore;
import org.prirerel.smartmapsoffline.util.FileUtils;
import org.prirerel.smartmapsoffline.util.Intents;
import org.prirerel.smartmapsoffline.util.SoapClient;

/**
 * The maps tab: the server's catalogue, loaded once billing is set up. A tap on a map that is not
 * installed (or has an update) queues its download. Mode 2 lists only the maps with an update.
 */
public class MapsFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Implemented by the host activity; called after each queued download.
     */
    public interface MapsFragmentListener {
        public void onDownloadQueued();
    }

    /**
     * Set in onAttach; attaching to an activity that does not implement the interface fails with a
     * ClassCastException naming that activity.
     */
    private MapsFragmentListener listener;
    private IabHelper billingHelper;
    private boolean loading;
    /**
     * 2 shows only the maps with an update, and any other value shows all. It is read in
     * onSetupStateChanged, so a change shows at the next rebuild.
     */
    private int mode;
    private ListView listView;
    private TextView emptyText;
    private ProductAdapter adapter;
    /**
     * The full parsed catalogue; while it is non-empty, retrySetup treats the catalogue as loaded.
     */
    private final List<SmartMapsProduct> allProducts = new ArrayList<SmartMapsProduct>();
    /**
     * The adapter's backing list; onItemClick positions index into it.
     */
    private final List<SmartMapsProduct> shownProducts = new ArrayList<SmartMapsProduct>();
    /**
     * Created on the main thread, so the runnables posted from the loader thread run there.
     */
    private final Handler handler = new Handler();

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setAdView(View adView) {
        // Uses getView, so this works only after onCreateView; a null adView just empties the
        // container.
        ViewGroup adContainer = getView().findViewById(R.id.adContainer);
        adContainer.removeAllViews();
        if (adView != null) adContainer.addView(adView);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (MapsFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MapsFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.maps_fragment, container, false);
        listView = view.findViewById(R.id.mapsList);
        emptyText = view.findViewById(R.id.emptyMapsText);
        // The empty view shows the loading, error or empty text; tapping it retries while no
        // catalogue is loaded.
        listView.setEmptyView(emptyText);
        adapter = new ProductAdapter(inflater.getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        emptyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retrySetup();
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load is started here because retrySetup needs an attached activity.
        retrySetup();
    }

    /**
     * Sets billing up and loads the catalogue, unless it is loaded or loading already.
     */
    public void retrySetup() {
        // Returns while a load is running, after a successful load, or when detached, so repeated
        // taps on the empty text start only one load.
        if (loading || !allProducts.isEmpty() || getActivity() == null)
            return;
        loading = true;
        emptyText.setText(R.string.loading_maps);
        // The helper is kept across retries; after destroyHelper it is null, so a later retry
        // builds a new one.
        if (billingHelper == null)
            billingHelper = new IabHelper(getActivity(), "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onSetupFinished(IabResult result) {
                // The null check covers destroyHelper having run while the setup was still
                // pending.
                if (!result.isSuccess() || billingHelper == null) {
                    loadFinished(null);
                    return;
                }
                billingHelper.queryInventory(new IabHelper.InventoryListener() {
                    @Override
                    public void onInventoryLoaded(IabResult result, Inventory inv) {
                        // Any billing failure ends in loadFinished(null), which shows the
                        // no-connection text and clears loading so that a retry can run.
                        if (result.isSuccess() && getActivity() != null)
                            startLoad();
                        else
                            loadFinished(null);
                    }
                });
            }
        });
    }

    private void startLoad() {
        // Strings, locale and settings are read on the main thread before the worker thread
        // starts, because that thread does not touch the fragment.
        final String listUrl = getString(R.string.parameter_list_json_request);
        final String linkUrl = getString(R.string.parameter_root_folder_fileslink);
        final String mapsUrl = getString(R.string.parameter_root_folder_maps);
        final String lang = getResources().getConfiguration().locale.getLanguage();
        final SettingsStore settings = SettingsStore.getInstance(getActivity());
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<SmartMapsProduct> products = null;
                try {
                    String response = SoapClient.postSoap(listUrl);
                    String root = SoapClient.postSoap(linkUrl);
                    // An empty root falls back to the configured maps folder; otherwise it is
                    // lowercased with Locale.US, so locale-specific case rules cannot change the
                    // URL.
                    root = TextUtils.isEmpty(root) ? mapsUrl : root.toLowerCase(Locale.US);
                    // Any network or JSON exception leaves products null, which loadFinished
                    // reports as no connection.
                    products = parseCatalogue(new JSONArray(response), root, lang);
                    // kept for the search, which names installed maps from it
                    settings.allMap = response;
                    // Saved only after parseCatalogue has succeeded, since a parse error throws
                    // before this line.
                    settings.saveAllMap();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final List<SmartMapsProduct> result = products;
                // Posted to the main thread because loadFinished changes views.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadFinished(result);
                    }
                });
            }
        }).start();
    }

    private static List<SmartMapsProduct> parseCatalogue(JSONArray array, String root, String lang) throws Exception {
        List<SmartMapsProduct> products = new ArrayList<SmartMapsProduct>();
        // A missing key makes a getString or getLong call throw, which fails the whole catalogue,
        // not just that entry.
        for (int idx = 0; idx < array.length(); idx++) {
            JSONObject item = array.getJSONObject(idx);
            SmartMapsProduct product = new SmartMapsProduct();
            product.productId = item.getString("pid");
            product.category = item.getString("cat");
            // germany, france and russia in europe are folders of other maps, not maps
            if (product.category.equalsIgnoreCase("europe") && (product.productId.equalsIgnoreCase("germany")
                    || product.productId.equalsIgnoreCase("france") || product.productId.equalsIgnoreCase("russia")))
                continue;
            product.subfolder = item.getString("subfolder");
            // URL = root + folder + "/" + optional subfolder + "/" + zip name; for example, root
            // r, folder "europe", subfolder "" and zip "a.zip" give r + "europe/a.zip", while
            // subfolder "x" gives r + "europe/x/a.zip".
            product.url = root + item.getString("folder") + "/" + (TextUtils.isEmpty(product.subfolder) ? "" : product.subfolder + "/")
                    + item.getString("zip_fn");
            product.filename = item.getString("filename");
            product.zipFilename = item.getString("zip_fn");
            product.zipSize = item.getLong("zip_fs");
            product.fileSize = item.getLong("fl_fs");
            product.version = (float) item.getDouble("v");
            // Lowercased because the adapter looks the region up as a drawable name.
            product.region = item.getString("img").toLowerCase(Locale.US);
            product.nameRu = item.getString("ru");
            product.nameUk = item.getString("uk");
            product.checksum = item.getString("d");
            // The name defaults to the pid; the ru or uk name is used when the device language
            // matches and the JSON value is not null.
            product.name = product.productId;
            if (lang.equalsIgnoreCase("ru") && !item.isNull("ru"))
                product.name = product.nameRu;
            else if (lang.equalsIgnoreCase("uk") && !item.isNull("uk"))
                product.name = product.nameUk;
            products.add(product);
        }
        // Sorted by SmartMapsProduct's own natural ordering.
        Collections.sort(products);
        return products;
    }

    private void loadFinished(List<SmartMapsProduct> products) {
        // Cleared first in both cases, so that retrySetup can run again after a failure.
        loading = false;
        if (products == null) {
            emptyText.setText(R.string.no_internet_connection2);
            return;
        }
        allProducts.clear();
        allProducts.addAll(products);
        onSetupStateChanged();
        // This text shows only when shownProducts is empty, for example in mode 2 when no map has
        // an update.
        emptyText.setText(R.string.maps_list_empty);
    }

    /**
     * Marks each map as queued, installed or updatable and rebuilds the shown list.
     */
    public void onSetupStateChanged() {
        // Does nothing before the catalogue has loaded or while detached.
        if (getActivity() == null || allProducts.isEmpty())
            return;
        // The pids of every download still in the queue, read from the MapPid column.
        Set<String> queued = new HashSet<String>();
        Cursor cursor = DownloadDao.queryQueue(getActivity().getContentResolver());
        while (cursor.moveToNext())
            queued.add(cursor.getString(cursor.getColumnIndex("MapPid")));
        cursor.close();
        JSONObject installed = SettingsStore.getInstance(getActivity()).mapsJson;
        shownProducts.clear();
        for (SmartMapsProduct product : allProducts) {
            // Installed maps are keyed by lowercased filename plus ".zip"; for example, filename
            // "Moscow" looks up "moscow.zip".
            JSONObject info = installed == null ? null : installed.optJSONObject(product.filename.toLowerCase(Locale.US) + ".zip");
            // Queued wins over installed. Otherwise a missing entry means not installed, and a
            // lower installed "v" means an update, e.g. installed 1.0 against catalogue 1.2. An
            // equal or higher "v" means downloaded, and so does a missing one, since NaN < x is
            // false.
            if (queued.contains(product.productId))
                product.state = ProductState.SmartMapsProduct_State_Download_Pending;
            else if (info == null)
                product.state = ProductState.SmartMapsProduct_State_Unspecified;
            else if ((float) info.optDouble("v") < product.version)
                product.state = ProductState.SmartMapsProduct_State_Update_Available;
            else
                product.state = ProductState.SmartMapsProduct_State_Downloaded;
            // In mode 2 only updatable maps are listed; otherwise every product is shown.
            if (mode != 2 || product.state == ProductState.SmartMapsProduct_State_Update_Available)
                shownProducts.add(product);
        }
        // The adapter wraps shownProducts itself, so notifying it is enough to redraw.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SmartMapsProduct product = shownProducts.get(position);
        // Taps on pending or already downloaded maps do nothing.
        if (product.state == ProductState.SmartMapsProduct_State_Unspecified
                || product.state == ProductState.SmartMapsProduct_State_Update_Available)
            queueDownload(product);
    }

    private void queueDownload(SmartMapsProduct product) {
        Context context = getActivity();
        ContentResolver resolver = context.getContentResolver();
        DownloadItem item = new DownloadItem();
        item.downloadUrl = product.url;
        // The final zip lives in the download dir under its zip name, while the bytes first go to
        // a separate temp file from FileUtils.
        item.file = new File(FileUtils.getDownloadDir(context), product.zipFilename);
        item.tempFile = FileUtils.newDownloadFile(context);
        item.bytesTotal = product.zipSize;
        item.bytesDownloaded = 0;
        item.mapPid = product.productId;
        item.mapName = product.name;
        item.mapImage = product.region;
        item.mapVersion = product.version;
        item.mapZipfilename = product.zipFilename;
        item.mapFilename = product.filename;
        item.mapRu = product.nameRu;
        item.mapUk = product.nameUk;
        // The row is inserted before the service starts, so the queue run finds it.
        DownloadDao.insertDownload(resolver, item);
        // no row id: a queue run, which installs every queued map in turn
        context.startService(Intents.createDownloadIntent(context, -1));
        // Rebuilds the list so that the tapped map shows as pending now that its pid is in the
        // queue.
        onSetupStateChanged();
        listener.onDownloadQueued();
    }

    /**
     * Disposes the helper and nulls it; a setup callback still pending sees null and stops.
     */
    public void destroyHelper() {
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    private class ProductAdapter extends ArrayAdapter<SmartMapsProduct> {

        ProductAdapter(Context context) {
            super(context, R.layout.maps_listview_row, shownProducts);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses recycled rows, and every field is set below, so no stale values remain.
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.maps_listview_row, parent, false);
            SmartMapsProduct product = getItem(position);
            ((TextView) convertView.findViewById(R.id.map_listview_text)).setText(product.name);
            ((TextView) convertView.findViewById(R.id.map_listview_text_details))
                    .setText(String.format(Locale.US, "%.2f MB", product.zipSize / (1024f * 1024f)));
            // Pending, downloaded and update each get a status string; a map that is not installed
            // gets empty text.
            int state = product.state == ProductState.SmartMapsProduct_State_Download_Pending ? R.string.download_state_pending
                    : product.state == ProductState.SmartMapsProduct_State_Downloaded ? R.string.download_state_downloaded
                    : product.state == ProductState.SmartMapsProduct_State_Update_Available ? R.string.download_state_update : 0;
            ((TextView) convertView.findViewById(R.id.map_listview_text_status)).setText(state == 0 ? "" : getString(state));
            // getIdentifier returns 0 when no drawable has the region's name; the flag is then
            // made invisible but keeps its space.
            int flag = getResources().getIdentifier(product.region, "drawable", getContext().getPackageName());
            ImageView flagView = convertView.findViewById(R.id.map_listview_flag);
            flagView.setImageResource(flag);
            flagView.setVisibility(flag != 0 ? View.VISIBLE : View.INVISIBLE);
            // The arrow and progress views of the shared row layout are not used in this list.
            convertView.findViewById(R.id.map_listview_arrow).setVisibility(View.INVISIBLE);
            convertView.findViewById(R.id.map_listview_progress).setVisibility(View.GONE);
            return convertView;
        }
    }
}
