/*
 * Fills the about screen: shows the app version, makes the links in the icon and author credits
 * tappable, opens the Facebook and Twitter pages from string resources through whatever app
 * handles the URL, and lets a long press on the title toggle the experimental-features preference.
 */
package com.eltato.pacecontrol;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		((TextView)findViewById(R.id.appVersionLabelView)).setText(getString(R.string.app_version, "1.9.7"));
		
		((TextView)findViewById(R.id.iconsLabelView)).setMovementMethod(LinkMovementMethod.getInstance());
		((TextView)findViewById(R.id.authorLabelView)).setMovementMethod(LinkMovementMethod.getInstance());
		
		findViewById(R.id.facebookButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.facebookUrl))));
			}
		});

		findViewById(R.id.twitterButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.twitterUrl))));
			}
		});
		
		// Flips the stored flag, which reads as false when never set, and toasts the new state;
		// returning true consumes the long press so no ordinary click follows it.
		findViewById(R.id.appTitleLabelView).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AboutActivity.this); 
				
				boolean enabled = !pref.getBoolean("pref_key_experimental_features", false);
				pref.edit().putBoolean("pref_key_experimental_features", enabled).apply();
				
				int id = (enabled ? R.string.experimental_features_on : R.string.experimental_features_off);
				Toast.makeText(AboutActivity.this, id, Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		
	}

}
