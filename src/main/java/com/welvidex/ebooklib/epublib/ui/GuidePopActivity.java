/*
 * Shows the guide layout with a checkbox and a close button. Checking the box stores the opposite
 * value as the show-guide setting, so checked means the guide should not be shown, and unchecking
 * turns the setting back on. The close button only finishes the activity.
 */
package com.welvidex.ebooklib.epublib.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import app.settings.AppSettings;

public class GuidePopActivity extends androidx.appcompat.app.AppCompatActivity{
	// Close Button
	private ImageButton imageButton;
	// Toggle Check Box
	private CheckBox guideCheckBox;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_guide);
		
		guideCheckBox = (CheckBox)findViewById(R.id.guideCheckBox);
		guideCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppSettings.setShowGuideImage(GuidePopActivity.this, !isChecked);
			}
			
		});
		
		imageButton = (ImageButton)findViewById(R.id.imageButton);
		imageButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
