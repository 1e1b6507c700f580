/*
 * Middle screen of the guide. Next opens Guide_2 and post opens Guide_0. Each button starts a new
 * activity and then finishes this one, so only one guide screen is alive at a time. Back is
 * consumed here as on the other guide screens.
 */
package cn.talvirix.fof.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import cn.talvirix.fof.R;

public class Guide_1 extends Activity{
	private Button post;
	private Button next;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.guide_welcome);
		setContentView(R.layout.guide_1);
		
		
		
		next = (Button)findViewById(R.id.btn_guide_1_next);
		post = (Button)findViewById(R.id.btn_guide_1_post);
		
		next.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(Guide_1.this,Guide_2.class);
				Guide_1.this.startActivity(intent);	
				Guide_1.this.finish();
			}
		});
		
		post.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Guide_0 finished itself when it opened this screen, so going back means creating
				// it again rather than returning to it on the stack.
				Intent intent = new Intent(Guide_1.this,Guide_0.class);
				Guide_1.this.startActivity(intent);
				Guide_1.this.finish();
			}
		});

	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
		{
			// Consuming Back keeps the user inside the guide; these buttons are the only way to
			// move between its screens.
			return true;
		}
    	}
    	return super.onKeyDown(keyCode, event);	
    }
	
}
