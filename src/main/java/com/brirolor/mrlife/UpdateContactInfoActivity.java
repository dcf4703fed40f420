/*
 * Edits one contact field, either the name, address or phone, which is chosen by the "update_type"
 * extra and prefilled with the "content" extra. OK returns the edited text as "new-content" with
 * RESULT_OK. An unknown type shows a toast and closes at once.
 */
package com.brirolor.mrlife;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class UpdateContactInfoActivity extends Activity 
	implements OnClickListener{

	public static final int MSG_UPDATE_NICKNAME_SUCCEED = 1;
	public static final int MSG_UPDATE_NICKNAME_FAILED = 2;
	
	
	/**
	 * Values the caller passes as "update_type"; the default of 0 matches none of them.
	 */
	public static int UPDATE_TYPE_CONTACT_NAME = 1;
	public static int UPDATE_TYPE_CONTACT_ADDRESS = 2;
	public static int UPDATE_TYPE_CONTACT_PHONE = 3;
	
	
	private int updateType;
	
	private TextView tvTitle;
	private EditText edUpdateContent;
	private Button btnOk;
	private RelativeLayout btnBack;
	
	
	private String strOldContent;
	private String strNewContent;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.update_account_info);
		btnBack = (RelativeLayout)findViewById(R.id.back_rl);
		btnBack.setOnClickListener(this);
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		edUpdateContent = (EditText)findViewById(R.id.edUpdateContent);
		btnOk = (Button)findViewById(R.id.btnOK);
		btnOk.setOnClickListener(this);
		
		updateType = getIntent().getIntExtra("update_type", 0);
		strOldContent = getIntent().getStringExtra("content");
		edUpdateContent.setText(strOldContent);
		if(updateType == UPDATE_TYPE_CONTACT_NAME){
			tvTitle.setText(R.string.update_name);
		}
		else if(updateType == UPDATE_TYPE_CONTACT_ADDRESS){
			tvTitle.setText(R.string.update_address);
		}
		else if(updateType == UPDATE_TYPE_CONTACT_PHONE){
			tvTitle.setText(R.string.update_phone);
		}
		else{
			// Reached for any other type, including a missing extra, so the screen never stays
			// open without a title.
			Toast.makeText(this, "invalid parameters.", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void onClick(View arg0) {
		int id = arg0.getId();
		switch(id){
		case R.id.btnOK:
			onClickOnOkButton();
			break;
		case R.id.back_rl:
			finish();
			break;
		}
	}
	
	
	public void onClickOnOkButton(){
		strNewContent = edUpdateContent.getText().toString();
		// Empty input shows a toast and keeps the screen open with no result.
		if(strNewContent.equals("")){
			Toast.makeText(this, R.string.info_null, Toast.LENGTH_LONG).show();
		}
		else if(!strNewContent.equals(strOldContent)){
			Intent it = new Intent();
			it.putExtra("new-content", strNewContent);
			setResult(Activity.RESULT_OK, it);
			finish();
		}
	}
	
}
