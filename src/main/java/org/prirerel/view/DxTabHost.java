package org.prirerel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ViewAnimator;

/**
 * Implements a view with multiple tabs and content, drawing its own tab bar above the children.
 */
public class DxTabHost extends ViewAnimator {
    private boolean showTabs;
    private int currentTab = 0;
    private int pressedTab = -1;
    /**
     * The XML top padding is kept so setShowTabs adds the tab bar height to it once, never
     * cumulatively.
     */
    private int tabTopPadding;
    private float tabHeight;
    private float indicatorHeight;
    private float dividerHeight;
    private float textSize;
    private Paint backgroundPaint;
    private Paint tabTextPaint;
    private Paint selectedTextPaint;
    private Paint disabledTextPaint;
    private Paint highlightPaint;
    private Paint indicatorPaint;
    private Paint checkedPaint;
    private Paint borderPaint;
    private Paint dividerPaint;
    private boolean[] tabEnabled; // true if the tab is enabled, false otherwise
    private String[] labels;
    private TabChangeListener listener;
    private int tabCount = 0; // number of tabs
    private int visibleTabs = 3; // number of visible tabs

    public DxTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        tabTopPadding = getPaddingTop();
        float density = getResources().getDisplayMetrics().density;
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        // init to default values
        tabHeight = 45 * density;
        indicatorHeight = 6 * density;
        dividerHeight = density * 1.5f;
        textSize = 12 * scaledDensity;
        // Needs tabHeight above, because it pads by the tab bar height.
        setShowTabs(true);
        // A ViewGroup skips onDraw unless told otherwise, and the tab bar is drawn there.
        setWillNotDraw(false);
        initPaints();
    }

    /**
     * Notify listener (if any) that the tab has been changed
     *
     * @param tabId    The tab id currently presented
     * @param previous The previous tab
     */
    private void notifyTabChanged(int tabId, int previous) {
        if (listener != null) listener.onTabChanged(tabId, previous);
    }

    /**
     * Initialize default paint objects
     */
    private void initPaints() {
        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.BLACK);
        //
        tabTextPaint = new Paint();
        tabTextPaint.setAntiAlias(true);
        tabTextPaint.setColor(Color.parseColor("#929292"));
        tabTextPaint.setTextSize(textSize);
        tabTextPaint.setTextAlign(Paint.Align.CENTER);
        tabTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        //
        selectedTextPaint = new Paint();
        selectedTextPaint.setAntiAlias(true);
        selectedTextPaint.setColor(Color.parseColor("#fdfdfd"));
        selectedTextPaint.setTextSize(textSize);
        selectedTextPaint.setTextAlign(Paint.Align.CENTER);
        selectedTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        //
        disabledTextPaint = new Paint();
        disabledTextPaint.setAntiAlias(true);
        disabledTextPaint.setColor(Color.parseColor("#3c3c3c"));
        disabledTextPaint.setTextSize(textSize);
        disabledTextPaint.setTextAlign(Paint.Align.CENTER);
        disabledTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        //
        indicatorPaint = new Paint();
        indicatorPaint.setColor(Color.parseColor("#30b7e6"));
        //
        checkedPaint = new Paint();
        checkedPaint.setColor(Color.parseColor("#33B4E4"));
        //
        borderPaint = new Paint();
        borderPaint.setColor(Color.parseColor("#3c3c3c"));
        //
        highlightPaint = new Paint();
        highlightPaint.setColor(Color.parseColor("#185973"));
        //
        dividerPaint = new Paint();
        dividerPaint.setColor(Color.parseColor("#252625"));
    }

    /**
     * Returns the current visible tab
     *
     * @return Visible tab
     */
    public int getCurrentTab() {
        return currentTab;
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (showTabs) {
            float x = 0;
            float width = getWidth();
            // Drawn slots are width / visibleTabs wide (720 px and three labels give 240 px), the
            // same slots onTouchEvent maps touches to.
            float tabWidth = width / visibleTabs;
            // background for the tab area
            canvas.drawRect(0, 0, x + width, x + tabHeight, backgroundPaint);
            // if the user is touching the tab area draw the highlight here
            if (pressedTab >= 0) {
                float dx = tabWidth * pressedTab;
                // The -1 leaves a one-pixel gap before the next slot.
                canvas.drawRect(dx, 0, dx + tabWidth - 1, tabHeight, highlightPaint);
            }
            // the bottom line separating tabs from content
            float dividerY = tabHeight - dividerHeight;
            // Draw a bar at the bottom of the enabled tabs
            for (int i = 0; i < tabCount; i++) {
                if (tabEnabled[i]) {
                    canvas.drawRect(tabWidth * i, dividerY, tabWidth * i + tabWidth - 1 + x, dividerY + dividerHeight,
                                    checkedPaint);
                }
            }

            // Draw the vertical dividing lines between the tabs
            float y = 0.2f * tabHeight;
            for (int i = 1; i < tabCount; i++) {
                // The divider on the pressed tab's left is drawn in the text color so it stands
                // out.
                if (pressedTab != i) {
                    canvas.drawLine(x + tabWidth * i, y, x + tabWidth * i, tabHeight - y, dividerPaint);
                } else {
                    canvas.drawLine(x + tabWidth * i, y, x + tabWidth * i, tabHeight - y, tabTextPaint);
                }
            }
            // the currently active indicator
            if (currentTab >= 0) {
                canvas.drawRect(tabWidth * currentTab, tabHeight - indicatorHeight, x + tabWidth * currentTab + tabWidth - 1,
                                tabHeight, indicatorPaint);
            }
            // and finally the tab labels
            for (int i = 0; i < tabCount; i++) {
                if (tabEnabled[i]) {
                    // Centred in the slot. The baseline is half the area above the divider plus a
                    // quarter of the text size: 43.5 + 6 = 49.5 at density 2.
                    canvas.drawText(labels[i], x + (i + 0.5f) * tabWidth, x + 0.5f * dividerY + 0.25f * textSize, i == currentTab ?
                            selectedTextPaint : tabTextPaint);
                } else {
                    canvas.drawText(labels[i], x + (i + 0.5f) * tabWidth, x + 0.5f * dividerY + 0.25f * textSize, disabledTextPaint);
                }
            }
        }
        // Drawn before the superclass, inside the top padding that setShowTabs reserves, so
        // children do not cover the bar.
        super.onDraw(canvas);
    }

    /*
     * (non-Javadoc)
     * @see android.view.ViewGroup#onInterceptTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!showTabs) {
            // Without tabs, touches are routed normally.
            return super.onInterceptTouchEvent(ev);
        } else if (ev.getY() <= tabHeight) {
            // the touch is in the tab area, do not propagate it to the children;
            // this view handles it
            return true;
        }
        // touch was below tab height, go on
        pressedTab = -1;
        // Below the tab bar the highlight is dropped and children get the touch.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see android.view.ViewGroup#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!showTabs) {
            return super.onTouchEvent(ev);
        }
        float x = ev.getX();
        float y = ev.getY();
        // check which tab has been pressed
        int width = getWidth();
        // setLabels must have set at least one label before touches arrive. Integer division: 720
        // / 3 = 240, and x = 500 hits tab 2.
        int tabWidth = width / tabCount;
        int touchedTab = (int) (x / tabWidth);
        if (y < 0 || tabHeight < y || touchedTab < 0 || tabCount <= touchedTab) {
            // we are outside any tab area, do nothing
            pressedTab = -1;
            invalidate(0, 0, getWidth(), (int) tabHeight);
            return super.onTouchEvent(ev);
        }
        // we are within the tab area: ACTION_DOWN marks the touched tab, ACTION_MOVE away from it
        // clears the highlight, ACTION_UP on the pressed tab switches to it
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressedTab = touchedTab;
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedTab != touchedTab) {
                    pressedTab = -1;
                }
                break;
            case MotionEvent.ACTION_UP:
                // a disabled tab never keeps pressedTab, so only an enabled tab is switched to
                if (pressedTab == touchedTab) setCurrentTab(touchedTab);
                pressedTab = -1;
                break;
        }
        // A disabled tab never stays highlighted.
        if (pressedTab >= 0 && !tabEnabled[pressedTab]) {
            // the tab pressed is disabled, nothing to do here other
            // than keep the user from pressing anything else
            pressedTab = -1;
        }
        invalidate(0, 0, getWidth(), (int) tabHeight);
        // Every event inside the tab area is consumed.
        return true;
    }

    /**
     * Changes the current visible tab
     *
     * @param tabId The new tab id
     */
    public void setCurrentTab(int tabId) {
        int old = currentTab;
        currentTab = tabId;
        // The tab index is used directly as the child index, so tabs and children must share the
        // same order.
        super.setDisplayedChild(currentTab);
        invalidate(0, 0, getWidth(), (int) tabHeight);
        // The listener is notified even if the tab did not change.
        notifyTabChanged(currentTab, old);
    }

    /**
     * Sets the labels to show on each tab; all tabs are enabled.
     *
     * @param labels Array containing each tab label
     */
    public void setLabels(String[] labels) {
        // The array is kept as given and every tab is enabled again.
        tabCount = labels.length;
        visibleTabs = tabCount;
        this.labels = labels;
        tabEnabled = new boolean[tabCount];
        for (int i = 0; i < tabCount; i++) {
            tabEnabled[i] = true;
        }
        invalidate();
    }

    /**
     * Sets the listener object responsible to receive tab change notifications
     *
     * @param listener The listener object
     */
    public void setOnTabChangedListener(TabChangeListener listener) {
        this.listener = listener;
    }

    public void setShowTabs(boolean v) {
        showTabs = v;
        if (showTabs) {
            // Children start below the tab bar: original top padding plus tabHeight.
            setPadding(getPaddingLeft(), tabTopPadding + (int) tabHeight, getPaddingRight(), getPaddingBottom());
        } else {
            setPadding(getPaddingLeft(), tabTopPadding, getPaddingRight(), getPaddingBottom());
        }
        invalidate();
    }

    /**
     * Tab change listener
     */
    public interface TabChangeListener {
        /**
         * Called when the tab change
         *
         * @param tabId    The tab id currently presented
         * @param previous The previous tab
         */
        void onTabChanged(int tabId, int previous);
    }
}
