/*
 * Last guide screen. Post returns to Guide_1. Next opens LoginManageView with the integer extra
 * "state" set to 1, shows a long toast asking the user to set a password, and finishes. Back is
 * consumed, so the guide can only be left through next.
 */
package cn.talvirix.fof.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.talvirix.fof.LoginManageView;
import cn.talvirix.fof.R;

public class Guide_2 extends Activity{
	private Button post;
	private Button next;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.guide_welcome);
		setContentView(R.layout.guide_2);
		
		
		
		next = (Button)findViewById(R.id.btn_guide_2_next);
		post = (Button)findViewById(R.id.btn_guide_2_post);
		
		
		
		post.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(Guide_2.this,Guide_1.class);
				Guide_2.this.startActivity(intent);	
				Guide_2.this.finish();
			}
		});
		
		next.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(Guide_2.this,LoginManageView.class);
				// The receiving activity reads this value under the key "state"; the key and the
				// value must match what it expects.
				i.putExtra("state", 1);
				Guide_2.this.startActivity(i);
				// The toast uses this activity as its context but stays on screen after finish()
				// below.
				Toast.makeText(Guide_2.this, R.string.guide_firstuse_setpwd, Toast.LENGTH_LONG).show();
				Guide_2.this.finish();
			}
		});

	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
		{
			return true;
		}
    	}
    	return super.onKeyDown(keyCode, event);	
    }
	
}
