/*
 * Reports the last line's baseline instead of the first's, so baseline alignment follows the final
 * line of multi-line text.
 */
package com.eltato.pacecontrol;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public final class BaselineTextView extends TextView {
	public BaselineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public int getBaseline() {
		return getLineBounds(getLineCount() - 1, null);
	}
}
