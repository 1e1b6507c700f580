/*
 * Shows a title-less screen whose text view displays the app's about description, with link
 * detection enabled for all link kinds.
 */
package cn.talvirix.fof;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Window;
import android.widget.TextView;

public class AboutView extends Activity 
{
	private TextView tv;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView installs the layout.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.aboutview);
        
        tv = (TextView)findViewById(R.id.aboutview_text);
        tv.setText(R.string.main_about_desc);
        Linkify.addLinks(tv, Linkify.ALL);
       
    }
    
}
