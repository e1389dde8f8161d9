package com.tortarex.sitereporter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TabHost;

/**
 * Hosts the saved reports (ReportTab) and the saved PDF files (SendTab) in two tabs.
 */
public class GeneralTab extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.general_tab);

		TabHost tabs = (TabHost) findViewById(android.R.id.tabhost);
		tabs.setup();
		tabs.addTab(tabs.newTabSpec("reports").setIndicator("Reports").setContent(R.id.reporttab));
		tabs.addTab(tabs.newTabSpec("pdfs").setIndicator("PDF Files").setContent(R.id.sendtab));
		// The fragments are restored by the fragment manager when the activity is recreated.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.reporttab, new ReportTab())
					.add(R.id.sendtab, new SendTab())
					.commit();
		}
	}

	@Override
	public void onBackPressed() {
		// User_Main finished itself when it opened this screen.
		Intent newInt = new Intent(GeneralTab.this, User_Main.class);
		startActivity(newInt);
		finish();
	}
}
