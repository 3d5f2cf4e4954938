/*
 * Runs a five-page onboarding wizard by supplying page resources and pager and indicator view ids
 * to AbsWizardActivity. On create it starts the GDPR agreement check, whose callback does nothing
 * here. The first page carries a link whose action opens a product web page in a browser. The
 * start button simply closes the activity.
 */
package com.zalvono.dsvideo;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.zalvono.sylib.ui3.wizard.AbsWizardActivity;
import com.zalvono.sylib.ui3.wizard.WizardResource;
import com.zalvono.sylibx.gdprhelper.AgreementInfo;
import com.zalvono.sylibx.gdprhelper.GDPRHelper;

public class WizardActivity extends AbsWizardActivity implements GDPRHelper.Callbacks {
	private static final String TAG = WizardActivity.class.getSimpleName();
	private static final String ACTION_SYNOLOGY = "synology";

	@Override
	public void setCustomTheme() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (getResources().getBoolean(R.bool.large_screen)) {
			setTheme(R.style.Theme_AppCompat_DialogWhenLarge);
		} else {
			setTheme(R.style.Theme_DSvideo);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {			
		super.onCreate(savedInstanceState);
		
		// GDPR agreement		
		GDPRHelper.checkAgreement(this, getSupportFragmentManager(), null);
	}
	

	@Override
	public WizardResource[] getWizardResArray() {
		// Only the first page has a link action, and the third page passes -1 for its icon.
		return new WizardResource[] {
			new WizardResource(R.drawable.wizard_1, R.drawable.wizard_1_icon,
				R.string.wizard_title_1, R.string.wizard_desc_1).setAction(R.string.wizard_link_1, ACTION_SYNOLOGY),
			new WizardResource(R.drawable.wizard_2, R.drawable.wizard_2_icon,
				R.string.wizard_title_2, R.string.wizard_desc_2),
			new WizardResource(R.drawable.wizard_3, -1, R.string.wizard_title_3, R.string.wizard_desc_3),
			new WizardResource(R.drawable.wizard_4, R.drawable.wizard_4_icon,
				R.string.wizard_title_4, R.string.wizard_desc_4),
			new WizardResource(R.drawable.wizard_5, R.drawable.wizard_5_icon,
				R.string.wizard_title_5, R.string.wizard_desc_5) };
	}

	@Override
	public void onStartClick(View v) {
		finish();
	}

	@Override
	public void onLinkAction(View v, String action) {
		// Only the action tagged on the first page opens the web page through ACTION_VIEW; other
		// actions are ignored.
		if (ACTION_SYNOLOGY.equals(action)) {
			Intent in = new Intent(Intent.ACTION_VIEW);
			in.setData(Uri.parse("http://www.vendor-site.example/products/index"));
			startActivity(in);
		}
	}

	@Override
	public int getIndicatorResId() {
		return R.id.indicator;
	}

	@Override
	public int getPagerResId() {
		return R.id.pager;
	}


	@Override
	public void onGDPRAgreed(boolean allAgreed, AgreementInfo agreement, Bundle data) {
	}

}
