/*
 * Builds the tablet settings as a list of headers, each opening its own fragment page.
 * onBuildHeaders picks the documents header set when the launching intent carries "from_login",
 * and the settings headers otherwise. It then drops the video, download and display headers when
 * the stored transcode flag, the server Web API or ConnectionManager report them as unsupported.
 * Each nested PreferenceFragment repeats the phone screen's logic for one section, and
 * isValidFragment limits which fragment classes a header may open. The download path is kept in
 * the "Preference" preferences file, and the other values in the default shared preferences.
 */
package com.zalvono.dsvideo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.lib.SynoFolderBrowser.FolderBrowserDialogPreference;
import com.zalvono.lib.app.HelpActivity;
import com.zalvono.lib.faq.FaqFragmentV11;
import com.zalvono.lib.feedback.CommentFragmentV11;
import com.zalvono.lib.feedback.SupportFragmentV11;
import com.zalvono.lib.preference.SynoPreferenceActivity;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class PreferenceTablet extends SynoPreferenceActivity {

    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //enable action bar home button as backward button
        try {
        	getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
        	// Do nothing
        }
    }

    @SuppressLint("NewApi")
	public void onBuildHeaders(List<Header> target)
    {
        super.onBuildHeaders(target);

        boolean fromLogin = false;
        Intent intent = getIntent();
        if (null != intent) {
        	fromLogin = intent.getBooleanExtra("from_login", false);
        }


        if (fromLogin) {
        	loadHeadersFromResource(R.xml.preference_login_documents_headers, target);
        	setTitle(R.string.document_title);
    	} else {
    		// The support checks are read up front, but headers can be removed only after
    		// loadHeadersFromResource has filled target.
    		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);
        	boolean isSupportTranscode = setting.getBoolean("support_transcode", true);
    		boolean isSupportDownload = Utils.isSupportedWebAPI("SYNO.VideoStation.Video", 1);
    		boolean isSupportWatchRatio = ConnectionManager.isSupportWatchRatio();
    		loadHeadersFromResource(R.xml.preference_settings_headers, target);
    		
    		// The transcode flag defaults to true, so the video header stays when it was never
    		// stored.
    		if (!isSupportTranscode) {
    			removeHeaderById(target, R.id.setting_video_setting_header);
    		}
    
    		// The download header is kept only when the server reports version 1 of this Web API.
    		if (!isSupportDownload) {
    			removeHeaderById(target, R.id.setting_file_download_header);
    		}
    		
    		setTitle(R.string.settings);
    		
    		if (!isSupportWatchRatio) {
    			removeHeaderById(target, R.id.setting_display_setting_header);
    		}
    	}       
    }    
	
	@SuppressLint("NewApi")
	private void removeHeaderById(List<Header> target, int id) {
		for (Iterator<Header> iter = target.iterator();  
			 iter.hasNext(); ) {
			Header header = iter.next();
			if(header.id == id) {
				iter.remove();
				break;
			}
		}	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Home acts as back, and every item, home or not, is reported as handled because true is
	    // returned after the switch.
	    switch (item.getItemId()){
	    	case android.R.id.home:
	    		onBackPressed();
    	}
	    return true;
	} 

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // PreferenceActivity asks this before it instantiates a fragment named by a header or an
        // intent. Only the listed classes pass, matched by name ignoring case; any other name
        // returns false.
        if (SettingLoginInfoFragment.class.getName().equalsIgnoreCase(fragmentName) ||
            SettingVSFragment.class.getName().equalsIgnoreCase(fragmentName) ||
            SettingFileDownloadFragment.class.getName().equalsIgnoreCase(fragmentName) ||
            HelpActivity.HelpFragment.class.getName().equalsIgnoreCase(fragmentName) ||
            CommentFragmentV11.class.getName().equalsIgnoreCase(fragmentName) ||
            SupportFragmentV11.class.getName().equalsIgnoreCase(fragmentName) ||
            FaqFragment.class.getName().equalsIgnoreCase(fragmentName) ||
            SettingDisplayWatchRatioFragment.class.getName().equalsIgnoreCase(fragmentName) ) {
            return true;
        }
        return false;
    }
	
    /**
     * Supplies the app name to the shared FAQ fragment.
     */
    public static class FaqFragment extends FaqFragmentV11 {
    	@Override
    	public String getAppName() { return "DSvideo"; }
    }
    
    @SuppressLint("NewApi")
	public static class SettingDisplayWatchRatioFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference_display_watch_ratio);
            
            CheckBoxPreference displayWatchRatio = (CheckBoxPreference)findPreference("display_watch_ratio");
            displayWatchRatio.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(android.preference.Preference preference) {
					// Copies the stored checkbox value into the global flag. Returning false
					// leaves the click unconsumed, so the framework's default click handling still
					// runs.
					Common.gIsShowWatchRatio = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("display_watch_ratio", true);
					return false;
				}
			});
		}
    }
    
    @SuppressLint("NewApi")
	public static class SettingFileDownloadFragment extends PreferenceFragment {
    	private static final String TAG = SettingFileDownloadFragment.class.getSimpleName();
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference_file_download);
            
			FolderBrowserDialogPreference fbPref = (FolderBrowserDialogPreference)findPreference("download");
			// Obtained once and captured by the listener, so the read below and later writes both
			// use the same private "Preference" file.
			final SharedPreferences settings = getActivity().getSharedPreferences("Preference", 0);
			fbPref.setOnChosenFolderChangeListener(new FolderBrowserDialogPreference.OnChosenFolderChangeListener() {
				
				@Override
				public void onChosenFolderChanged(File path) {
					Log.i(TAG, "download path changed: " + path.getAbsolutePath());
					String newPath = path.getAbsolutePath();
					// commit() writes synchronously, so the new path is stored before the listener
					// returns.
					settings.edit().putString("FileDownloadPath", newPath).commit();
				}
			});

			// Falls back to Common.DEFAULT_DOWNLOAD_PATH when no folder has been chosen yet.
			String downloadPath = settings.getString("FileDownloadPath", Common.DEFAULT_DOWNLOAD_PATH);
			
			File dir = new File(downloadPath);
			fbPref.setChosenDir(dir);
		}
    }
    

    
	@SuppressLint("NewApi")
    public static class SettingVSFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference_quality);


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

        	// The localized labels replace the XML entries by position, and getEntry() looks up
        	// the label by the index of the stored value, so the order must match the entry
        	// values.
        	ListPreference listPref = (ListPreference)findPreference("quality");
        	listPref.setEntries(entries);
        	//show the current entry as summary
        	listPref.setSummary(listPref.getEntry());
        	listPref.setOnPreferenceChangeListener(new android.preference.Preference.OnPreferenceChangeListener() {

        		@Override
        		public boolean onPreferenceChange(android.preference.Preference pref, Object obj) {
        			String newName = (String)obj;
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
        			pref.setSummary(summary);
        			return true;
        		}

        	});		
		
		}
    }

	@SuppressLint("NewApi")
    public static class SettingLoginInfoFragment extends PreferenceFragment {

		@SuppressWarnings("deprecation")
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference_login_info);

        	String version = ""; 
        	int codeVersion = 0;
        	// Package info and default preferences are read through the application context from
        	// App rather than the hosting activity.
        	Context c = App.getContext();
        	try {
        		version = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        		codeVersion = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        	} catch (PackageManager.NameNotFoundException e) {
        		e.printStackTrace();
        	}
        	// Pads the version code to three digits, e.g. name "3.0" and code 12 give "3.0-012"; a
        	// failed lookup leaves "-000".
        	version = String.format(Locale.US, "%s-%03d", version, codeVersion);
        	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(c);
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
        				// The logout prompt is shown on the activity that currently hosts this
        				// fragment.
        				Utils.askForLogout(SettingLoginInfoFragment.this.getActivity());
        				return true;
        			}
        		});
        	}
        }

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Only delegates to the superclass and returns its view unchanged.
			View v = super.onCreateView(inflater, container, savedInstanceState);
			
			return v;
		}
    }

}
