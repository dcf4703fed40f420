/*
 * Shows one web page under a title bar. The page URL comes from the "link" extra and the title
 * from the "title" extra, and the back area closes the screen.
 */
package com.brirolor.mrlife;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class WebActivity extends Activity 
	implements OnClickListener{

	
	private WebView wvAdPage;
	private TextView tvTitle;
	private RelativeLayout btnBack;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.web);
		
		btnBack = (RelativeLayout)findViewById(R.id.back_rl);
		btnBack.setOnClickListener(this);
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		wvAdPage = (WebView)findViewById(R.id.wvAdPage);
		
		Intent it = getIntent();
		tvTitle.setText(it.getStringExtra("title"));
		// The "link" extra is passed to loadUrl as given.
		wvAdPage.loadUrl(it.getStringExtra("link"));
	}

	
	
	@Override
	public void onClick(View v) {
		// Only the back area has this listener, so no other id arrives here.
		switch(v.getId()){
		case R.id.back_rl:
			finish();
			break;
		}
	}

}
