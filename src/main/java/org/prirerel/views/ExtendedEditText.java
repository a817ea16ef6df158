/*
 * EditText that reports every text change as user activity to the InteractionListener in
 * AppSession, if there is one. It also wraps the keyboard's input connection, so a delete request
 * on an empty field is also sent as a DEL key down and up pair, which key listeners can react to.
 */
package org.prirerel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import org.prirerel.AppSession;
import org.prirerel.interaction.InteractionListener;

public class ExtendedEditText extends EditText {

	public ExtendedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExtendedEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// When the superclass gives no connection, none is wrapped and null is returned.
		InputConnection connection = super.onCreateInputConnection(outAttrs);
		if (connection == null) {
			return null;
		}

		return new DeleteAwareInputConnection(connection, true);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start,
			int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);

		// Skipped in the layout editor.
		if (!this.isInEditMode()) {
			InteractionListener l = AppSession.getInteractionListener();
			if (l != null) {
				l.onUserInteraction();
			}
		}
	}

	private class DeleteAwareInputConnection extends InputConnectionWrapper {

		public DeleteAwareInputConnection(InputConnection target,
				boolean mutable) {
			super(target, mutable);
		}

		@Override
		public boolean deleteSurroundingText(int beforeLength, int afterLength) {
			// Only when the field is empty. The key events go first, then the delete request is
			// passed on unchanged.
			if (ExtendedEditText.this.length() < 1) {
				ExtendedEditText.this.dispatchKeyEvent(new KeyEvent(
						KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
				ExtendedEditText.this.dispatchKeyEvent(new KeyEvent(
						KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
			}
			return super.deleteSurroundingText(beforeLength, afterLength);
		}

	}
}
