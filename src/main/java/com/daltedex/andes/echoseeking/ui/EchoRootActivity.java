/*
 * Entry screen offering two paths, confiding or listening. Each tap checks the network first. With
 * a connection it opens the matching activity and records the choice; without one it shows the
 * network error dialog and stays on this screen.
 */
package com.daltedex.andes.echoseeking.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.tools.TPBaseActivity;
import com.daltedex.andes.tools.uitools.AndesNormalHeadBar;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.DialogUtils;
import com.daltedex.andes.utils.NetworkUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.walkietalkie.R;

public class EchoRootActivity extends TPBaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(SkinManager.getInst().inflate(this, R.layout.echo_layout));
		ScreenSizeUtil.initStatusBarBackground(this);
		AndesNormalHeadBar headBar = (AndesNormalHeadBar)findViewById(R.id.head_bar);
		headBar.setBackClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		headBar.setTitle(getString(R.string.echo_title));
		
		View confide = findViewById(R.id.confide);
		confide.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Checked on each tap, so a connection lost after the screen opened still blocks
				// the move.
				if (NetworkUtil.isNetworkAvailable())
				{
					Intent confideIntent = new Intent(EchoRootActivity.this, EchoConfideActivity.class);
					startActivity(confideIntent);
					UsageUtils.record("/UI/ECHO_SEEKING/",
							"WANT_TO_TALK", "CLICK");
				} else
				{
				    	DialogUtils.showNetworkAccessErrorDialog(EchoRootActivity.this);
				}
			}
		});

		View listen = findViewById(R.id.listen);
		listen.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Same check as the confide path, leading to the listen screen.
				if (NetworkUtil.isNetworkAvailable())
				{
					Intent listenIntent = new Intent(EchoRootActivity.this, EchoListenActivity.class);
					startActivity(listenIntent);
					UsageUtils.record("/UI/ECHO_SEEKING/",
							"WANT_TO_LISTEN", "CLICK");
				} else
				{
				    	DialogUtils.showNetworkAccessErrorDialog(EchoRootActivity.this);
				}
			}
		});
	}

}
