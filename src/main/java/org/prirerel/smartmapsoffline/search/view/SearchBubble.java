/*
 * A text bubble that shows or hides its text with an add or delete animation and switches between
 * three background and text-color styles. setSearchBar links it to a SearchBar. Tapping the bubble
 * then focuses the bar and scrolls it to the end, and both animations report to the bar as their
 * listener, so the bar's running flag and onAnimationEnd follow this bubble's animations.
 */
package org.prirerel.smartmapsoffline.search.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import org.prirerel.smartmapsoffline.R;
import org.prirerel.views.STextView;

/**
 * Text bubble of the search bar, with add/delete animations and selectable styles.
 */
public class SearchBubble extends STextView {

    private final Animation addAnimation;
    private final Animation deleteAnimation;
    private final int greyTextColor;
    private int bubbleStyle = 0;

    public SearchBubble(Context context, AttributeSet attrs) {
        super(context, attrs);

        addAnimation = AnimationUtils.loadAnimation(context, R.anim.bubble_add);
        deleteAnimation = AnimationUtils.loadAnimation(context, R.anim.bubble_del);
        greyTextColor = getResources().getColor(R.color.searchTxtGrey);
    }

    public void showText(String text, boolean visible, boolean animate) {
        setVisibility(visible ? View.VISIBLE : View.GONE);
        setText(text);
        if (animate) {
            // Showing plays the add animation and hiding plays the delete animation; without
            // animation, any running animation is cleared.
            startAnimation(visible ? addAnimation : deleteAnimation);
        } else {
            clearAnimation();
        }
    }

    public void setSearchBar(final SearchBar searchBar) {
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                searchBar.requestFocus();
                searchBar.scrollToEnd();
            }

        });

        // connect the active search bar to the animation (clearAnimation), so it looks normal after ending
        addAnimation.setAnimationListener(searchBar);
        // A later call replaces these listeners, so only the most recently linked bar receives the
        // animation callbacks.
        deleteAnimation.setAnimationListener(searchBar);
    }

    public void setBubbleViewStyle(int style) {
        // The style starts at 0, so a first call with 0 changes nothing and the bubble keeps the
        // look it was inflated with.
        if (bubbleStyle != style) { // only redraw, if difference in style
            bubbleStyle = style;

            switch (bubbleStyle) {
                case 0:
                    setBackgroundResource(R.drawable.bubble_rounded);
                    setTextColor(greyTextColor);
                    break;
                case 1:
                    setBackgroundResource(R.drawable.bubble_rounded_selected);
                    setTextColor(Color.WHITE);
                    break;
                case 2:
                    setBackgroundResource(R.drawable.bubble_rounded_red);
                    setTextColor(Color.WHITE);
                    break;
                // Unknown style values fall back to the look of style 0.
                default:
                    setBackgroundResource(R.drawable.bubble_rounded);
                    setTextColor(greyTextColor);
            }
        }
    }
}
