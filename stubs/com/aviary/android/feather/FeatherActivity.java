// Stand-in for the outside photo editor, which no registry here serves. The app opens it only on
// Android 20 and below; it closes at once, answers RESULT_CANCELED and leaves the photo as it was.
package com.aviary.android.feather;

import android.app.Activity;
import android.os.Bundle;

public class FeatherActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
