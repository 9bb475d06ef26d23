/*
 * Shows the settings screen with a single watermark checkbox that is backed by the app's own
 * SharedPreferences file (Constant.HOLIDAYCARDS) rather than by the default preferences. onResume
 * loads the checkbox state from that file. onPreferenceChange writes the new value there itself
 * and returns false, so the framework keeps none of the change. An ad view is added to the
 * adlayout container.
 */
package cn.brirovia.holidaycards.international;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.menue.adlibs.openxad.OpenXAdView;

public class Setting extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {
	private CheckBoxPreference watermark;
	private SharedPreferences pre;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pre = getSharedPreferences(Constant.HOLIDAYCARDS, Context.MODE_PRIVATE);
		// The preference XML is inflated before setContentView, and the setting_ad layout must
		// supply the adlayout container that is used below.
		addPreferencesFromResource(R.xml.setting);
		setContentView(R.layout.setting_ad);
		watermark = (CheckBoxPreference) findPreference("watermark");
		watermark.setOnPreferenceChangeListener(this);
		
		LinearLayout openXAdlayout = new LinearLayout(Setting.this);
		openXAdlayout.addView(new OpenXAdView(this, null));
		ViewGroup container = (ViewGroup) findViewById(R.id.adlayout);
		container.addView(openXAdlayout);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		watermark.setChecked(pre.getBoolean(Constant.SHOW_WATERMARK, Constant.SHOW_WATERMARK_DEF));
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference.getKey().equals("watermark")) {
			watermark.setChecked((Boolean) newValue);
			SharedPreferences.Editor editor = pre.edit();
			editor.putBoolean(Constant.SHOW_WATERMARK, (Boolean) newValue);
			editor.commit();
		}
		// Returning false stops the framework from applying and saving the change itself; the
		// checkbox was already set by hand above.
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
