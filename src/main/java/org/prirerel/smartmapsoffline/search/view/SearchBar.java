/*
 * An editable search field that sits inside a horizontal scroll view, which it looks up through
 * the SearchFrame passed to setParent. Setting a hint resizes the field: it takes the hint's
 * measured width when the scroll content overflows, and otherwise matches its parent. It then
 * scrolls the scroll view toward its right end after a short delay. It also listens to bubble
 * animations to track whether one is running, appends a newline on each Enter release, and
 * consumes double taps.
 */
package org.prirerel.smartmapsoffline.search.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.HorizontalScrollView;

import java.util.Arrays;
import java.util.List;

import org.prirerel.resources.TypefaceCache;
import org.prirerel.smartmapsoffline.R;
import org.prirerel.smartmapsoffline.search.SearchFrame;
import org.prirerel.views.ExtendedEditText;

public class SearchBar extends ExtendedEditText implements Animation.AnimationListener {

    /**
     * Holds only the newline character and is checked against the text's last character when
     * Delete is pressed.
     */
    private static final List<Character> newlineList = Arrays.asList('\n');
    private final GestureDetector gestureDetector;
    private final String[] hints;
    private int hintWidth;
    private ViewGroup.LayoutParams layoutParams;
    private HorizontalScrollView scrollView;
    private SearchFrame parentFrame;
    private boolean animationRunning = false;

    public SearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In the layout editor no resources are read and hints stays null, so setSearchBarHint
        // cannot be used there.
        hints = isInEditMode() ? null : context.getResources().getStringArray(R.array.searchBarHints);
        gestureDetector = new GestureDetector(context, new DoubleTapListener());

        setTypeface(TypefaceCache.getTypeface(getContext(), R.string.font_open_sans_semi_bold));
        setOnClickListener(new ClickListener());
    }

    /**
     * Synchronized together with isAnimationRunning, so a reader on another thread sees the value
     * most recently set by the animation callbacks.
     */
    private synchronized void setAnimationRunning(boolean animationRunning) {
        this.animationRunning = animationRunning;
    }

    // ----------------------------------------------------------------------------

    private void setHint(String hint) {
        super.setHint(hint);

        if (scrollView == null) {
            // Looked up lazily through parentFrame, so setParent must be called before the first
            // hint or scroll; once found, the reference is kept.
            scrollView = parentFrame.findViewById(R.id.searchBarScroll);
        }

        // When the content overflows, the bar gets the hint text width plus 10 px (a hint
        // measuring 120 px gives 130). Otherwise it gets ViewGroup.LayoutParams.MATCH_PARENT.
        hintWidth = (isContentOverflowing()) ? (int) getPaint().measureText(hint) + 10 : ViewGroup.LayoutParams.MATCH_PARENT;
        // change (if necessary) and request the new width of the view
        if (layoutParams != null && layoutParams.width != hintWidth) {
            // layoutParams is only set once the view is attached, so before attachment the width
            // is left alone.
            layoutParams.width = hintWidth;
            requestLayout();
        }
        scrollToEnd();
    }

    private boolean isContentOverflowing() {
        // Counts as overflowing when the scroll view is missing, does not hold exactly one child,
        // or is narrower than that child, e.g. a 300 px scroll view around a 420 px child.
        return (scrollView == null || scrollView.getChildCount() != 1 || scrollView.getWidth() < scrollView.getChildAt(0).getWidth());
    }

    // ----------------------------------------------------------------------------

    public String getSearchText() {
        return String.valueOf(getText());
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        clearAnimation();
        setAnimationRunning(false);
        // Only an animation with a start offset of 5 also calls setSearchFinished(false) and has
        // the parent frame reset its suppressed update; any other animation just clears itself and
        // the running flag.
        if (animation.getStartOffset() == 5L) {
            setSearchFinished(false);
            parentFrame.resetSuppressUpdate();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // nothing to do
    }

    @Override
    public void onAnimationStart(Animation animation) {
        setAnimationRunning(true);
    }

    // ----------------------------------------------------------------------------

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        layoutParams = getLayoutParams();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            CharSequence sequence = getText();
            if (!TextUtils.isEmpty(sequence) && newlineList.contains(sequence.charAt(sequence.length() - 1))) {
                // last character is a newline; no special handling
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // append newline, if ENTER key used
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            // Appended on key release, before the event is passed on to the superclass.
            append("\n");
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // When the bounds change, hintWidth becomes the new width plus 10 (left 20 and right
            // 320 give 310), replacing the value setHint computed.
            hintWidth = right - left + 10;
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int count) {
        super.onTextChanged(text, start, before, count);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // DoubleTapListener reports double taps as handled, so those touches never reach the text
        // field; every other event goes to the superclass.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    public void setParent(SearchFrame searchFrame) {
        parentFrame = searchFrame;
    }

    public void setSearchBarHint(int index) {
        // Indexes above 3 fall back to the fourth hint; for example, 7 reads hints[3].
        setHint(hints[Math.min(index, 3)]);
    }

    public void setSearchFinished(boolean finish) {
        if (finish) {
            resetHint();
        }
    }

    public void resetHint() {
        setHint("");
    }

    public void scrollToEnd() {
        // scroll to the end after a short delay
        if (scrollView == null) {
            scrollView = parentFrame.findViewById(R.id.searchBarScroll);
        }
        // The 100 ms delay gives a pending layout with the new width time to finish before
        // scrolling.
        scrollView.postDelayed(new ScrollRunnable(), 100);
    }

    public synchronized boolean isAnimationRunning() {
        return animationRunning;
    }

    /* ############################################################################ */

    class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }

    }

    class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
        }
    }

    class ScrollRunnable implements Runnable {

        @Override
        public void run() {
            scrollView.smoothScrollTo(scrollView.getRight(), 0);
        }
    }
}
