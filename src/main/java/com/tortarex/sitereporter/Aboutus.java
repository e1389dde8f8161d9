package com.tortarex.sitereporter;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the about_us layout only; it has no other behaviour.
 */
public class Aboutus extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us);
	}
}
