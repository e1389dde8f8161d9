/*
 * Shows the static contact screen from the contact_us layout, with no state or logic of its own.
 */
package com.tortarex.sitereporter;

import android.app.Activity;
import android.os.Bundle;

public class contactus extends Activity {


	 	@Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.contact_us);
	 	}


		}
