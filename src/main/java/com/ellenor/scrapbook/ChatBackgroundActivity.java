package com.ellenor.scrapbook;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;

import com.ellenor.scrapbook.library.WintuData;

/**
 * Chat background screen. Offers the backgrounds the chat knows ("0", "1"); confirm sets
 * WintuData.CHAT_BACKGROUND and BACKGROUND_FLAG, so SettingsActivity sends chat_background_image
 * on its next save, and returns to Settings.
 */
public class ChatBackgroundActivity extends Activity {
	private RadioButton rbBackground0, rbBackground1;
	private Button btnConfirm, btnBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_background);

		if (Build.VERSION.SDK_INT >= 21) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(getResources().getColor(R.color.color_status_bar));
		}

		rbBackground0 = (RadioButton) findViewById(R.id.chat_background_0);
		rbBackground1 = (RadioButton) findViewById(R.id.chat_background_1);
		btnConfirm = (Button) findViewById(R.id.chat_background_confirm);
		btnBack = (Button) findViewById(R.id.chat_background_back);

		if (WintuData.CHAT_BACKGROUND.equals("1"))
			rbBackground1.setChecked(true);
		else
			rbBackground0.setChecked(true);

		btnConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				WintuData.CHAT_BACKGROUND = rbBackground1.isChecked() ? "1" : "0";
				WintuData.BACKGROUND_FLAG = 1;
				finish();
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
