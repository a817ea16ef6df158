/*
 * Shows one download at a time and its controls. loadDownload picks which DownloadItem to show
 * from the DownloadDao queries, updateDownload passes it through Intents.populateFromIntent, and
 * refreshViews redraws every widget from its status. Bottom-bar buttons report user actions to the
 * host activity through DownloadFragmentListener, which onAttach requires. Views are bound in
 * onCreateView, so refreshViews, setAdView and onClick depend on that having run first.
 * swapProgressView keeps progressView pointing at the current progressCircle and carries its state
 * over when the view is recreated.
 */
package org.prirerel.smartmapsoffline.download;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.prirerel.smartmapsoffline.R;
import org.prirerel.smartmapsoffline.data.DownloadDao;
import org.prirerel.smartmapsoffline.data.DownloadItem;
import org.prirerel.smartmapsoffline.data.DownloadStatus;
import org.prirerel.smartmapsoffline.util.AppLog;
import org.prirerel.smartmapsoffline.util.FormatUtils;
import org.prirerel.smartmapsoffline.util.HttpUtils;
import org.prirerel.smartmapsoffline.util.Intents;
import org.prirerel.smartmapsoffline.util.SystemUtils;
import org.prirerel.view.DxBaseProgressView;

public class DownloadFragment extends Fragment implements View.OnClickListener {

	/**
	 * Callbacks fired from onClick; resumeDownload receives the rowId of the item currently shown.
	 */
	public interface DownloadFragmentListener {

		public void pauseDownload();

		public void openDownload();

		public void resumeDownload(long rowId);

	}

	/**
	 * The item currently shown; null means nothing to show, and refreshViews then draws the "No
	 * downloads" state. Assigned by loadDownload and updateDownload.
	 */
	private DownloadItem download;
	/**
	 * Rates indexed by the value SystemUtils.getNetworkType returns; may stay null, in which case
	 * the pending-time estimate is given -1 as its rate.
	 */
	private long[] speedTable;

	private View bottomBar;
	private View bottomBarSeparator;
	private Button pauseButton;
	private Button resumeButton;
	private Button openButton;
	private Button breakButton;
	private ImageView iconImage;
	/**
	 * The progress widget that refreshViews and onClick write to; swapProgressView assigns it,
	 * always to progressCircle.
	 */
	private DxBaseProgressView progressView;
	private DxBaseProgressView progressCircle;
	private TextView titleText;
	private TextView bytesText;
	private TextView timeLeftText;

	public void setSpeedTable(long[] speedTable) {
		this.speedTable = speedTable;
	}

	/**
	 * Goes through getView(), so it only works after onCreateView; null just empties the
	 * container, while a non-null view replaces whatever was there.
	 */
	public void setAdView(View v) {
		ViewGroup vg = getView().findViewById(R.id.adContainer);
		vg.removeAllViews();
		if (v != null) {
			vg.addView(v);
		}
	}

	/**
	 * refreshViews runs straight after, so the fragment's views must already exist.
	 */
	public void updateDownload(Intent intent) {
		this.download = Intents.populateFromIntent(download, intent);
		refreshViews();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// By this point onCreateView has assigned the buttons; all four share onClick, which tells
		// them apart by id.
		pauseButton.setOnClickListener(this);
		resumeButton.setOnClickListener(this);
		openButton.setOnClickListener(this);
		breakButton.setOnClickListener(this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast fails fast with a readable message, so a host that doesn't implement the
		// interface breaks at attach rather than on the first click.
		try {
			listener = (DownloadFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement DownloadFragmentListener");
		}
	}

	/**
	 * Set in onAttach to the host activity; onClick is its only user here.
	 */
	private DownloadFragmentListener listener;

	public void onClick(View v) {
		switch (v.getId()) {
		// Open and pause grey out the progress and text at once, before the listener reacts, so
		// the disabled look holds until the next refreshViews.
		case R.id.openButton:
			progressView.setEnabled(false);
			bytesText.setTextColor(getResources().getColor(
					R.color.download_text_disabled));
			timeLeftText.setTextColor(getResources().getColor(
					R.color.download_text_disabled));
			listener.openDownload();
			break;
		case R.id.pauseButton:
			progressView.setEnabled(false);
			bytesText.setTextColor(getResources().getColor(
					R.color.download_text_disabled));
			timeLeftText.setTextColor(getResources().getColor(
					R.color.download_text_disabled));
			listener.pauseDownload();
			break;
		// Resume re-enables the progress view and clears its secondary text so no stale text shows
		// until the next refresh. download.rowId is safe to read because the resume button is made
		// visible only in the PENDING branch, where download is non-null.
		case R.id.resumeButton:
			progressView.setEnabled(true);
			progressView.setSecondaryText(null);
			bytesText.setTextColor(getResources().getColor(
					R.color.download_text));
			timeLeftText.setTextColor(getResources().getColor(
					R.color.download_text));
			listener.resumeDownload(download.rowId);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.download_fragment, container,
				false);

		progressCircle = view
				.findViewById(R.id.progressCircle);
		iconImage = view.findViewById(R.id.iconImage);
		titleText = view.findViewById(R.id.titleText);
		bytesText = view.findViewById(R.id.bytesText);
		timeLeftText = view.findViewById(R.id.timeLeftText);
		bottomBar = view.findViewById(R.id.bottomBar);
		bottomBarSeparator = view.findViewById(R.id.bottomBarSeparator);
		resumeButton = view.findViewById(R.id.resumeButton);
		pauseButton = view.findViewById(R.id.pauseButton);
		openButton = view.findViewById(R.id.openButton);
		breakButton = view.findViewById(R.id.breakButton);
		swapProgressView();
		return view;
	}

	@Override
	public void onResume() {
		AppLog.verboseDebug("DownloadFragment.onResume");
		super.onResume();
		swapProgressView();
	}

	/**
	 * Keeps progressView and progressCircle in step and copies display state so a swap shows no
	 * visible reset.
	 */
	public void swapProgressView() {
		DxBaseProgressView c = progressCircle;
		DxBaseProgressView p = progressView;
		// On the first call progressView is null and the else branch just shows the circle. On
		// later calls with the same view p == c and nothing happens. After onCreateView runs
		// again, progressCircle is a new widget while progressView still holds the old one, so
		// enabled, max, progress, rounding and both texts are copied across.
		if (p != c) {
			if (p != null) {
				boolean enabled = p.isEnabled();
				long max = p.getMax();
				long pro = p.getProgress();
				boolean round = p.getProgressRounding();
				CharSequence prim = p.getPrimaryText();
				CharSequence sec = p.getSecondaryText();
				c.setVisibility(View.GONE);
				(p = c).setVisibility(View.VISIBLE);
				p.setEnabled(enabled);
				p.setMax(max);
				p.setProgress(pro);
				p.setProgressRounding(round);
				p.setPrimaryText(prim);
				p.setSecondaryText(sec);
			} else {
				c.setVisibility(View.GONE);
				(p = c).setVisibility(View.VISIBLE);
			}
			this.progressView = p;
		}
	}

	/**
	 * Needs the views from onCreateView and an attached activity, since drawable lookup uses
	 * getActivity().getPackageName(). Each status branch sets the progress view, texts, colours
	 * and which bottom-bar button is visible.
	 */
	public void refreshViews() {
		Resources resources = getResources();
		if (download == null) {
			download = null;
			progressView.setEnabled(false);
			progressView.setMax(100);
			progressView.setProgress(0);
			progressView.setPrimaryText("No downloads");
			progressView.setSecondaryText(null);
			titleText.setText(null);
			bytesText.setTextColor(getResources().getColor(
					R.color.download_text_disabled));
			bytesText.setText(null);
			timeLeftText.setText(null);
			bottomBar.setVisibility(View.GONE);
			bottomBarSeparator.setVisibility(View.GONE);
			iconImage.setImageDrawable(null);
		} else if (download.status == DownloadStatus.RUNNING) {
			progressView.setEnabled(true);
			progressView.setMax(download.bytesTotal);
			progressView.setProgress(download.bytesDownloaded);
			// speed > 0 guards the division. Integer division is used, so bytesTotal 1000
			// with speed 50 gives 20 (rounding on), speed 49 also gives 20 (on), and speed 40
			// gives 25 (off).
			progressView
					.setProgressRounding(download.speed > 0
							&& (download.bytesTotal / download.speed) <= 20);
			progressView.setPrimaryText(null);
			// The secondary line shows the formatted speed, while the remaining time goes to
			// timeLeftText below.
			progressView.setSecondaryText(FormatUtils.formatSpeed(resources,
					download.speed));
			try {
				// getIdentifier returns 0 when no drawable has that name; the icon then keeps
				// whatever drawable it had before, as it also does when mapImage is null.
				if (download.mapImage != null) {
					int resourceID = resources.getIdentifier(download.mapImage,
							"drawable", getActivity().getPackageName());
					if (resourceID != 0) {
						iconImage.setImageDrawable(getResources().getDrawable(
								resourceID));
					}
				}
			} catch (ClassCastException e) {
				// The exception is rethrown with mapImage in the message, so the failing name shows
				// in the trace.
				throw new ClassCastException(">>> Code: " + download.mapImage);
			}
			titleText.setText(download.mapName);
			bytesText.setTextColor(resources.getColor(R.color.download_text));
			bytesText.setText(FormatUtils.formatProgress(resources,
					download.bytesDownloaded, download.bytesTotal));
			timeLeftText.setTextColor(resources.getColor(R.color.download_text));
			timeLeftText.setText(FormatUtils.formatDuration(resources,
					download.timeLeft));
			bottomBar.setVisibility(View.VISIBLE);
			bottomBarSeparator.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.VISIBLE);
			resumeButton.setVisibility(View.GONE);
			openButton.setVisibility(View.GONE);
			breakButton.setVisibility(View.GONE);
		} else if (download.status == DownloadStatus.WAITING) {
			progressView.setEnabled(true);
			progressView.setMax(download.bytesTotal);
			progressView.setProgress(download.bytesDownloaded);
			progressView.setProgressRounding(false);
			progressView.setPrimaryText(resources
					.getString(R.string.status_waiting));
			progressView.setSecondaryText(FormatUtils.formatDuration(resources,
					download.timeLeft));
			try {
				if (download.mapImage != null) {
					int resourceID = resources.getIdentifier(download.mapImage,
							"drawable", getActivity().getPackageName());
					if (resourceID != 0) {
						iconImage.setImageDrawable(getResources().getDrawable(
								resourceID));
					}
				}
			} catch (ClassCastException e) {
				throw new ClassCastException(">>> Code: " + download.mapImage);
			}
			titleText.setText(download.mapName);
			bytesText.setTextColor(resources.getColor(R.color.download_text));
			bytesText.setText(FormatUtils.formatProgress(resources,
					download.bytesDownloaded, download.bytesTotal));
			timeLeftText.setTextColor(resources.getColor(R.color.download_text));
			timeLeftText.setText(null);
			bottomBar.setVisibility(View.VISIBLE);
			bottomBarSeparator.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.VISIBLE);
			resumeButton.setVisibility(View.GONE);
			openButton.setVisibility(View.GONE);
			breakButton.setVisibility(View.GONE);
		} else if (download.status == DownloadStatus.PENDING) {
			progressView.setEnabled(false);
			progressView.setMax(download.bytesTotal);
			progressView.setProgress(download.bytesDownloaded);
			progressView.setPrimaryText(download.status
					.getStatusString(resources));
			progressView.setSecondaryText(null);
			try {
				if (download.mapImage != null) {
					int resourceID = resources.getIdentifier(download.mapImage,
							"drawable", getActivity().getPackageName());
					if (resourceID != 0) {
						iconImage.setImageDrawable(getResources().getDrawable(
								resourceID));
					}
				}
			} catch (ClassCastException e) {
				throw new ClassCastException(">>> Code: " + download.mapImage);
			}
			titleText.setText(download.mapName);
			bytesText.setTextColor(resources
					.getColor(R.color.download_text_disabled));
			bytesText.setText(FormatUtils.formatProgress(resources,
					download.bytesDownloaded, download.bytesTotal));
			// The first argument is bytesTotal minus bytesDownloaded. Without a speed table, -1
			// is passed as the rate. The network type returned by SystemUtils indexes speedTable
			// directly, so the table must have an entry for every value it can return.
			long timeLeft = HttpUtils.calculateRate(download.bytesTotal
					- download.bytesDownloaded, speedTable != null ? speedTable[SystemUtils
					.getNetworkType(getActivity())] : -1);
			timeLeftText
					.setTextColor(resources
							.getColor(R.color.download_text_disabled));
			timeLeftText.setText(FormatUtils.formatDuration(resources, timeLeft));
			bottomBar.setVisibility(View.VISIBLE);
			bottomBarSeparator.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.GONE);
			resumeButton.setVisibility(View.VISIBLE);
			// A download with bytesDownloaded above zero is labelled resume, otherwise start.
			resumeButton
					.setText(download.bytesDownloaded > 0 ? R.string.button_resume_single
							: R.string.button_start_single);
			openButton.setVisibility(View.GONE);
			breakButton.setVisibility(View.GONE);
		} else if (download.status == DownloadStatus.UNZIPPING) {
			progressView.setEnabled(true);
			progressView.setMax(download.bytesTotal);
			progressView.setProgress(download.bytesDownloaded);
			progressView.setPrimaryText(download.status
					.getStatusString(resources));
			progressView.setSecondaryText(null);
			try {
				if (download.mapImage != null) {
					int resourceID = resources.getIdentifier(download.mapImage,
							"drawable", getActivity().getPackageName());
					if (resourceID != 0) {
						iconImage.setImageDrawable(getResources().getDrawable(
								resourceID));
					}
				}
			} catch (ClassCastException e) {
				throw new ClassCastException(">>> Code: " + download.mapImage);
			}
			titleText.setText(download.mapName);
			bytesText.setTextColor(resources.getColor(R.color.download_text));
			bytesText.setText(FormatUtils.formatSize(resources,
					download.bytesTotal));
			timeLeftText.setText(null);
			bottomBar.setVisibility(View.VISIBLE);
			bottomBarSeparator.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.GONE);
			resumeButton.setVisibility(View.GONE);
			openButton.setVisibility(View.GONE);
			breakButton.setVisibility(View.VISIBLE);
		} else if (download.status == DownloadStatus.SUCCESS) {
			progressView.setEnabled(true);
			progressView.setMax(download.bytesTotal);
			progressView.setProgress(download.bytesDownloaded);
			progressView.setPrimaryText(download.status
					.getStatusString(resources));
			progressView.setSecondaryText(null);
			try {
				if (download.mapImage != null) {
					int resourceID = resources.getIdentifier(download.mapImage,
							"drawable", getActivity().getPackageName());
					if (resourceID != 0) {
						iconImage.setImageDrawable(getResources().getDrawable(
								resourceID));
					}
				}
			} catch (ClassCastException e) {
				throw new ClassCastException(">>> Code: " + download.mapImage);
			}
			titleText.setText(download.mapName);
			bytesText.setTextColor(resources.getColor(R.color.download_text));
			bytesText.setText(FormatUtils.formatSize(resources,
					download.bytesTotal));
			timeLeftText.setText(null);
			bottomBar.setVisibility(View.VISIBLE);
			bottomBarSeparator.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.GONE);
			resumeButton.setVisibility(View.GONE);
			openButton.setVisibility(View.VISIBLE);
			breakButton.setVisibility(View.GONE);
		} else {
			progressView.setEnabled(false);
			progressView.setMax(download.bytesTotal);
			progressView.setProgress(download.bytesDownloaded);
			progressView.setPrimaryText(download.status
					.getStatusString(resources));
			progressView.setSecondaryText(download.status
					.getSubstatusString(resources));
			try {
				if (download.mapImage != null) {
					int resourceID = resources.getIdentifier(download.mapImage,
							"drawable", getActivity().getPackageName());
					if (resourceID != 0) {
						iconImage.setImageDrawable(getResources().getDrawable(
								resourceID));
					}
				}
			} catch (ClassCastException e) {
				throw new ClassCastException(">>> Code: " + download.mapImage);
			}
			titleText.setText(download.mapName);
			bytesText.setTextColor(getResources().getColor(
					R.color.download_text_disabled));
			bytesText.setText(FormatUtils.formatProgress(resources,
					download.bytesDownloaded, download.bytesTotal));

			timeLeftText.setText(null);
			bottomBar.setVisibility(View.GONE);
			bottomBarSeparator.setVisibility(View.GONE);
		}
	}

	/**
	 * Picks the item to show but does not redraw; callers must call refreshViews afterwards. An
	 * active download always wins; otherwise the pending item and the last-modified item are
	 * compared by queueOrder.
	 */
	public void loadDownload() {
		DownloadItem item;
		ContentResolver cr = getActivity().getContentResolver();
		if ((item = DownloadDao.getActive(cr)) == null) {
			DownloadItem pending = DownloadDao.getPending(cr);
			DownloadItem last = DownloadDao.getLastModified(cr);
			// A missing item counts as queueOrder -1 in the comparison below.
			long p = pending != null ? pending.queueOrder : -1;
			long l = last != null ? last.queueOrder : -1;
			// The larger queueOrder wins, and a tie goes to pending. Pending 5 and last 3 pick
			// pending; pending 2 and last 7 pick last. With no pending item p is -1, so last is
			// chosen unless its queueOrder is below -1. With neither item present the result is
			// null.
			if (pending == null || p < l) {
				item = (last == null || l < p) ? null : last;
			} else {
				item = pending;
			}
		}
		download = item;
	}

}
