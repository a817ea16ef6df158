/*
 * Shows a timestamp string as a localized time followed by the long date.
 */
package org.prirerel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Date;

public class DateView extends TextView {

	private Date date;

	public DateView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public DateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		if (this.isInEditMode()) {
			super.setText(text, type);
		} else {
			// Empty or non-numeric text falls back to 0, so the view then shows time 0 of the
			// epoch rather than failing. Otherwise the text is read as milliseconds since the
			// epoch and formatted with the device's date and time settings.
			long timeStamp = 0L;
			if (text.length() != 0) {
				try {
					timeStamp = Long.parseLong(text.toString());
				} catch (NumberFormatException e) {
				}
			}
			date = new Date(timeStamp);
			String dateFormat = android.text.format.DateFormat
					.getLongDateFormat(getContext().getApplicationContext())
					.format(date);
			String timeFormat = android.text.format.DateFormat
					.getTimeFormat(getContext().getApplicationContext()).format(
							date);
			super.setText(timeFormat + " " + dateFormat, type);
		}
	}

}
