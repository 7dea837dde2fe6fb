/*
 * Stand-in for the MuPDF viewer's activity (com.artifex.mupdfdemo.MuPDFActivity), which no package
 * registry serves. No PDF renderer is rebuilt: it only shows which file it was given (the intent's
 * data Uri, a plain file path) in a TextView.
 */
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

public class MuPDFActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		Uri uri = getIntent().getData();
		text.setText(uri != null ? uri.getPath() : "");
		setContentView(text);
	}
}
