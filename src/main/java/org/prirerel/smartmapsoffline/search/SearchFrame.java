/*
 * Hosts a search bar and four bubble views, moves a current level through them, and hands two
 * button taps to the hosting context as download callbacks. onFinishInflate finds the bar and
 * bubbles and links each bubble to the bar, so every other method relies on it having run. The two
 * image buttons get their icons and click listeners in onAttachedToWindow. selectNext and
 * selectPrevious show text on one bubble, move the bar's hint and record the level in position,
 * which reselectCurrent and the icon getters read back.
 */
package org.prirerel.smartmapsoffline.search;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.prirerel.smartmapsoffline.R;
import org.prirerel.smartmapsoffline.listeners.download.DownloadListener;
import org.prirerel.smartmapsoffline.search.view.SearchBar;
import org.prirerel.smartmapsoffline.search.view.SearchBubble;

/**
 * Class for search view frame
 */
public class SearchFrame extends LinearLayout {

	/* Properties */
	private static final int[] bubbleIds = { R.id.srchCountry, R.id.srchCity,
			R.id.srchStreet, R.id.srchBuilding };
	/**
	 * Set in the static block from bubbleIds, so it is 4 and sizes the bubbles array.
	 */
	private final static int bubbleCount;

	private ImageView toMapButton;
	private ImageView clearButton;

	static {
		bubbleCount = bubbleIds.length;
	}

	private final SearchBubble[] bubbles = new SearchBubble[bubbleCount];
	private SearchBar searchBar;
	private boolean suppressUpdate;

	private DownloadListener listener;

	/**
	 * Level last recorded by selectNext or selectPrevious; it starts at 0.
	 */
	private int position;

	/**
	 * True between a detach and the next attach, so the button setup runs only on an attach with
	 * no detach before it, which is the first one.
	 */
	private boolean mDetached = false;

	public SearchFrame(Context context, AttributeSet attrs) {
		super(context, attrs);

		try {
			// The hosting context must implement DownloadListener; otherwise the cast fails and is
			// rethrown with a message naming the context.
			listener = (DownloadListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement DownloadListener");
		}
	}

	/**
	 * Also rejects any index while the bar is animating; this reads searchBar, so it needs
	 * onFinishInflate to have run.
	 */
	private boolean isIndexValid(int index) {
		return index >= 0 && index < bubbleCount
				&& !searchBar.isAnimationRunning();
	}

	private void setupToMapButton() {
		this.toMapButton = this.findViewById(R.id.searchToMap);

		if (this.toMapButton != null) {
			this.toMapButton.setImageResource(R.drawable.to_maps_pin_inactive);
		}

		if (this.toMapButton != null) {
			this.toMapButton.setOnClickListener(new ToMapClickListener());
		}
	}

	private void setupClearButton() {
		this.clearButton = this.findViewById(R.id.clearSelect);

		if (this.clearButton != null) {
			this.clearButton.setImageResource(R.drawable.clear_select_inactive);
		}

		if (this.clearButton != null) {
			this.clearButton.setOnClickListener(new ClearClickListener());
		}
	}

	public void selectPrevious(int index, String text, boolean animate) {
		if (!isIndexValid(index))
			return;

		this.bubbles[index].showText(text, false, animate);

		// At index 0 the hint and position stay unchanged. Example: index 2 sets hint 1 and
		// position 1.
		if (index != 0) {
			this.searchBar.setSearchBarHint(index - 1);
			this.position = index - 1;
		}
	}

	public void selectNext(int index, String text, boolean animate) {
		if (!isIndexValid(index))
			return;

		this.bubbles[index].showText(text, true, animate);

		// The hint moves one level ahead while position keeps the index itself, so index 1 gives
		// hint 2 and position 1.
		this.searchBar.setSearchBarHint(index + 1);
		this.position = index;
	}

	public int getToMapIcon(int position) {
		// Only position 1 gets the active icon; every other value gets the inactive one.
		if (position == 1) {
			return R.drawable.to_maps_pin;
		} else {
			return R.drawable.to_maps_pin_inactive;
		}
	}

	public int getClearIcon(int position) {
		if (position == 1) {
			return R.drawable.clear_select;
		} else {
			return R.drawable.clear_select_inactive;
		}
	}

	public int getPosition() {
		return this.position;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Edit mode, as in a layout preview, skips the setup.
		if (!this.isInEditMode() && !this.mDetached) {
			setupToMapButton();
			setupClearButton();
		}
		// reset
		this.mDetached = false;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		this.mDetached = true;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		this.searchBar = this.findViewById(R.id.srchBarEdit);
		this.searchBar.setParent(this);

		for (int i = 0; i < bubbleCount; i++) {
			this.bubbles[i] = this.findViewById(bubbleIds[i]);
			this.bubbles[i].setSearchBar(this.searchBar);
		}
	}

	@Override
	public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		// Focus always goes to the search bar, whatever the direction or rectangle.
		return this.searchBar.requestFocus();
	}

	public void setClear(int icon) {
		if (this.clearButton != null) {
			this.clearButton.setImageResource(icon);
		}
	}

	public void setSearchBarState(boolean active) {
		if (active) {
			onSearchBarActivated();
		}
	}

	public void onSearchBarActivated() {

	}

	public void setToMap(int icon) {
		if (this.toMapButton != null) {
			this.toMapButton.setImageResource(icon);
		}
	}

	public void reselectCurrent() {

		int position = this.getPosition();
		// Positions 0 to 3 each call selectPrevious with that index and empty text, and any other
		// value does nothing. Example: position 2 calls selectPrevious(2, "", true), which sets
		// hint 1 and position 1.
		switch (position) {
		case 3:
			this.selectPrevious(3, "", true);
			break;
		case 2:
			this.selectPrevious(2, "", true);
			break;
		case 1:
			this.selectPrevious(1, "", true);
			break;
		case 0:
			this.selectPrevious(0, "", true);
			break;
		default:
			break;
		}
	}

	/**
	 * Hides the deepest shown bubble and steps the hint back, as reselectCurrent does.
	 */
	public void clearLastSelection() {
		reselectCurrent();
	}

	/**
	 * After going back to the map level the bar asks for a map again.
	 */
	public void updateSelection() {
		resetHint();
	}

	public void resetHint() {
		this.searchBar.setSearchBarHint(0);
	}

	public void resetSuppressUpdate() {
		this.suppressUpdate = false;
	}

	class ToMapClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			// Taps are ignored while the bar is disabled.
			if (!SearchFrame.this.searchBar.isEnabled())
				return;

			if (SearchFrame.this.listener != null) {
				SearchFrame.this.listener.onDownloadFinished();
			}
		}
	}

	class ClearClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			// Animation
			v.animate().rotationBy(180F).setDuration(300L);

			// The rotation above starts before this check, so the button turns even when the tap
			// is ignored.
			if (!SearchFrame.this.searchBar.isEnabled())
				return;

			if (SearchFrame.this.listener != null) {
				SearchFrame.this.listener.onDownloadStarted();
			}
		}
	}
}
