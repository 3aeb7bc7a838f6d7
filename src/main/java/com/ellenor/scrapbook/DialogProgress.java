package com.ellenor.scrapbook;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Custom progress dialog will be used to show progress bar on the screen until some
 * async task is on work in background.
 */
public class DialogProgress extends Dialog {
	View.OnClickListener listener;
	String title;

	public DialogProgress(Context context, String title) {
		super(context);
		this.title = title;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// remove title and background for dialog window
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_progress);
		// A transparent window background leaves only the layout's own background visible.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// set dialog text title
		TextView t = (TextView) this.findViewById(R.id.dialog_progress_title);
		// The font file must exist in assets; createFromAsset throws if it is missing.
		t.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "Roboto-Regular.ttf"));
		t.setText(title);
		
		ProgressBar progressBar = (ProgressBar) this.findViewById(R.id.dialog_progress_progressbar);
		 progressBar. setIndeterminateDrawable(getContext().getResources().getDrawable(
				     R.drawable.drawable_progress_rotate_green));
		// prevent dialog from closing when touched outside of it
		setCancelable(false);
		
	}

	void setOnClickListener(View.OnClickListener l) {
		listener = l;
	}
}
