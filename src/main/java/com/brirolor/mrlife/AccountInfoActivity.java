/*
 * Shows the account name from Util.userAccount. The back row closes the screen, and the
 * modify-password row opens ModifyPwdActivity on top of it. The back key goes through the same
 * click handler, so both ways out end in finish.
 */
package com.brirolor.mrlife;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirolor.mrlife.util.Util;

public class AccountInfoActivity extends Activity implements OnClickListener {

	private TextView tvAccountName;
	private RelativeLayout btnBack, rlModifyPwd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before setContentView, because window features can only be requested
		// before content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.account_info);
		
		btnBack = (RelativeLayout) findViewById(R.id.back_rl);
		btnBack.setOnClickListener(this);
		
		rlModifyPwd = (RelativeLayout) findViewById(R.id.modify_pwd_rl);
		rlModifyPwd.setOnClickListener(this);
		
		tvAccountName = (TextView) findViewById(R.id.tvAccountName);
		tvAccountName.setText(Util.userAccount);
		
	}

	@Override
	public void onClick(View arg0) {
		int id = arg0.getId();
		switch (id) {
		case R.id.back_rl:
			finish();
			break;
		case R.id.modify_pwd_rl:
			Intent it = new Intent(AccountInfoActivity.this, ModifyPwdActivity.class);
			startActivity(it);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		onClick(btnBack);
	}

}
