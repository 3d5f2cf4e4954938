/*
 * Builds the phone settings screen from one of two XML layouts, chosen by the launching intent's
 * "from_login" extra. In the full settings layout it fills read-only summaries (version, host,
 * account) from package info and the default shared preferences. It also wires up logout,
 * streaming quality, download folder and watch-ratio controls, then removes categories that the
 * stored flags or the connected server report as unsupported. The download folder is kept in a
 * separate preferences file named "Preference", while the other values come from the default
 * shared preferences.
 */
package com.zalvono.dsvideo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;

import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.lib.SynoFolderBrowser.FolderBrowserDialogPreference;

import java.io.File;
import java.util.Locale;

public class Preference extends PreferenceActivity  {
    private static final String TAG = Preference.class.getSimpleName();

    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //enable action bar home button as backward button
        if (Build.VERSION.SDK_INT >= 11)
        	getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// A cache color hint of 0 is transparent, so the list does not paint a solid color behind
		// its rows while scrolling.
		getListView().setCacheColorHint(0);

		// preference depends on normal login or document login 
		boolean fromLogin = false;
		Intent intent = getIntent();
		if (null != intent)
			fromLogin = intent.getBooleanExtra("from_login", false);
        // With the extra set, only the documents layout is loaded and none of the lookups or
        // listeners in the else branch run.
        if (fromLogin) {
        	addPreferencesFromResource(R.xml.preferences_login_documents);
        	if (Build.VERSION.SDK_INT >= 11)
        		getActionBar().setTitle(R.string.document_title);
        } else {
        	addPreferencesFromResource(R.xml.preferences);

        	if (Build.VERSION.SDK_INT >= 11)
        		getActionBar().setTitle(R.string.settings);

        	String version = ""; 
        	int codeVersion = 0;
        	try {
        		version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        		codeVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        	} catch (PackageManager.NameNotFoundException e) {
        		e.printStackTrace();
        	}
        	// Pads the version code to three digits after the name, e.g. name "2.1" and code 7
        	// give "2.1-007"; if the package lookup failed, the defaults give "-000".
        	version = String.format(Locale.ENGLISH, "%s-%03d", version, codeVersion);
        	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        	String host = settings.getString("ip_port", "");
        	String account = settings.getString("account", "");

        	android.preference.Preference vPref = findPreference("version");
        	vPref.setSummary(version);

        	android.preference.Preference hPref = findPreference("host");
        	hPref.setSummary(host);

        	android.preference.Preference aPref = findPreference("account");
        	aPref.setSummary(account);
        	{ 
        		android.preference.Preference logoutPref = findPreference("logout");
        		logoutPref.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {
        			@Override
        			public boolean onPreferenceClick(android.preference.Preference preference) {	
        				Utils.askForLogout(Preference.this);
        				return true;
        			}
        		});
        	}

        	// initial streaming quality summary
        	final String auto = getString(R.string.str_stream_auto);
        	final String highQuality = String.format("%s (%s)", 
        			getString(R.string.stream_quality_high), 
        			getString(R.string.str_stream_quality_first)
        			);
        	final String mediumQuality = getString(R.string.stream_quality_medium); 
        	final String lowQuality =  String.format("%s (%s)", 
        			getString(R.string.stream_quality_low), 
        			getString(R.string.str_stream_speed_first)
        			);
        	final CharSequence[] entries = { auto, highQuality, mediumQuality, lowQuality }; 

        	// The entries are replaced at runtime with localized labels, and getEntry() picks a
        	// label by the index of the stored value. Their order must therefore match the entry
        	// values in the XML.
        	ListPreference listPref = (ListPreference)findPreference("quality");
        	listPref.setEntries(entries);
        	//show the current entry as summary
        	listPref.setSummary(listPref.getEntry());
        	listPref.setOnPreferenceChangeListener(new android.preference.Preference.OnPreferenceChangeListener() {

        		@Override
        		public boolean onPreferenceChange(android.preference.Preference preference, Object newValue) {
        			String newName = (String)newValue;
        			String summary = newName;

        			// A value ending in "auto" maps to the auto label, and an unknown value falls
        			// through and shows the raw value. Returning true lets the new value be
        			// stored.
        			if ( newName.endsWith("auto") ) {
        				summary = auto;
        			}
        			else if ( newName.equals("high") ) {
        				summary = highQuality;
        			}
        			else if ( newName.equals("medium") ) {
        				summary = mediumQuality;
        			}
        			else if ( newName.equals("low") ) {
        				summary = lowQuality;
        			}   
        			preference.setSummary(summary);
        			return true;
        		}

        	});

        	SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);
        	// Defaults to true, so the quality category stays when the flag was never stored.
        	boolean isSupportTranscode = setting.getBoolean("support_transcode", true);
        	if(!isSupportTranscode){
        		android.preference.Preference vsPref = findPreference("quality_category");
        		this.getPreferenceScreen().removePreference(vsPref);
        	}

			FolderBrowserDialogPreference fbPref = (FolderBrowserDialogPreference)findPreference("download");
			fbPref.setOnChosenFolderChangeListener(new FolderBrowserDialogPreference.OnChosenFolderChangeListener() {
				
				@Override
				public void onChosenFolderChanged(File path) {
					Log.i(TAG, "download path changed: " + path.getAbsolutePath());
					String newPath = path.getAbsolutePath();
					// Mode 0 is private; commit() writes synchronously to the same file that is
					// read below to seed the chooser.
					SharedPreferences settings = getSharedPreferences("Preference", 0);
					settings.edit().putString("FileDownloadPath", newPath).commit();
				}
			});

			// Falls back to Common.DEFAULT_DOWNLOAD_PATH when no folder has been chosen yet.
			String downloadPath = getSharedPreferences("Preference", 0).getString("FileDownloadPath", Common.DEFAULT_DOWNLOAD_PATH);
			
			File dir = new File(downloadPath);
			fbPref.setChosenDir(dir);
		
			
			// The download category is kept only when the server reports version 1 of this Web
			// API.
			if(!Utils.isSupportedWebAPI("SYNO.VideoStation.Video", 1)) {
				android.preference.Preference pref = findPreference("file_download_category");
        		this.getPreferenceScreen().removePreference(pref);
			}
			
			boolean isSupportWatchRatio = ConnectionManager.isSupportWatchRatio();
        	if(isSupportWatchRatio) {
	        	CheckBoxPreference displayWatchRatio = (CheckBoxPreference)findPreference("display_watch_ratio");
	        	displayWatchRatio.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(android.preference.Preference preference) {
						// Copies the stored checkbox value into the global flag. Returning false
						// leaves the click unconsumed, so the framework's default click handling
						// still runs.
						Common.gIsShowWatchRatio = PreferenceManager.getDefaultSharedPreferences(Preference.this).getBoolean("display_watch_ratio", true);
						return false;
					}
				});
        	} else {
        		android.preference.Preference displaySettingPref = findPreference("display_setting");
        		this.getPreferenceScreen().removePreference(displaySettingPref);
        	}
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The action bar home (up) button acts as back; all other items go to the superclass.
	    switch (item.getItemId()){
	    	case android.R.id.home:
	    		onBackPressed();
	    		return true;
	    	
	    	default:
	            return super.onOptionsItemSelected(item);
	    }
	} 
}
