/*
 * Adds a long-click callback to a checkbox preference. When its row view is created inside a
 * ListView, it installs an item long-click listener on the list unless one is already set; that
 * listener finds the adapter item at the pressed position and, if it is one of these preferences,
 * passes the press to its handler.
 */
package com.eltato.pacecontrol;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

public class ExtCheckBoxPreference extends CheckBoxPreference {
	
	private LongClickHandler longClickHandler = null;
	
	public interface LongClickHandler {
		public boolean onPreferenceLongClick(Preference pref);
	}
	
	public ExtCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExtCheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Returns false without a handler so the long press is not consumed.
	 */
	private boolean handleLongClick() {
		if (longClickHandler != null) {
			return longClickHandler.onPreferenceLongClick(this);
		} else {
			return false;
		}
	}
	
	public void setLongClickHandler(LongClickHandler handler) {
		longClickHandler = handler;
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		if (parent instanceof ListView) {
			ListView lv = (ListView)parent;
			// Only the first instance to get here installs the listener; later ones rely on it,
			// since it looks the preference up by position.
			if (lv.getOnItemLongClickListener() == null) {
				lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						if (parent instanceof ListView) {
							ListView lv = (ListView)parent;
							Object item = lv.getAdapter().getItem(position);
							if (item != null && item instanceof ExtCheckBoxPreference) {
								return ((ExtCheckBoxPreference)item).handleLongClick();
							}
						}
						
						return false;
					}
				});
			}
		}
		
		return super.onCreateView(parent);
	}
}
