/*
 * Runs a batch of decryption jobs for the database records whose IDs arrive in the launching
 * intent's "list" extra, and shows each item's progress in a list. init loads the rows into
 * DecryptItem entries and starts MyThread, whose handler posts what 0 to the main handler once it
 * is ready. The main handler then sends one job at a time through initDecryptMessage, and the
 * worker runs decryptAction and replies with what 2 on success or what 3 on failure. Each reply
 * advances current until it reaches sum, and then showResult runs. Encrypter progress broadcasts
 * reach the list as what 1 messages through progressReceiver.
 */
package cn.talvirix.fof;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvirix.fof.data.Class_DBManager;
import cn.talvirix.fof.data.Class_FileHelper;
import cn.talvirix.fof.data.Class_Relative;
import cn.talvirix.fof.encmodule.Encrypter;

import java.io.File;
import java.util.ArrayList;

public class DecryptListView extends Activity
{
	/**
	 * Kept in the same order as the ID list, and current indexes into it, so this order is the
	 * processing order.
	 */
	private ArrayList<DecryptItem> select_item = new ArrayList<DecryptItem>();
	
	private ListView lv;
	
	private DecryptListAdapter adapter;

	private Button btn1;
	
	private DecryptItem decryptItem;
	
	/**
	 * Each send obtains a fresh Message first, so this field only ever holds the latest one.
	 */
	private Message message;
	
	/**
	 * Index of the item now being decrypted; it equals sum once every item has been handled, which
	 * onResume and showResult use to tell that the run has finished.
	 */
	private int current = 0;
	
	private Bundle bundle = new Bundle();
	
	private int sum;
	
	private Encrypter encr;
	
	private Handler mMainHandler;
	
	private Handler mChildHandler;
	
	/**
	 * Written on the worker thread: 0 means success, 1 a failed password check and 5 an exception;
	 * other nonzero values come from Encrypter.geterr.
	 */
	private int encrypt_result = 0;
	
	private MyThread mt;
	
	/**
	 * Entered once per run and sent with every job; it stays empty unless the password dialog was
	 * answered.
	 */
	private String passWord = "";
	
	/**
	 * Set when the result dialog is built. After that the stop button just finishes the activity,
	 * and showResult does not build a second dialog.
	 */
	private boolean hasDialog = false;
	
	/**
	 * Set when any loaded row has "3" in column 5, so that a password is asked for before the
	 * first job is sent.
	 */
	private boolean haveEncrypt3 = false;
	
	private TextView tv;
	
	private String show_text;

	private Class_DBManager myDB;
	
	/**
	 * Set by the worker when any item returns code 1; it adds a retry button to the result dialog.
	 */
	private boolean passWordError = false;
	
	/**
	 * Turns each "en_module_state" broadcast into a what 1 message that carries its "state" int as
	 * "progress", so the list is only touched on the main thread.
	 */
	private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent)
		{
			bundle = new Bundle();
			bundle.putInt("progress", intent.getIntExtra("state", 0));
			message = mMainHandler.obtainMessage();
			message.setData(bundle);
			message.what = 1;
			mMainHandler.sendMessage(message);
		}
	};
	
	private IntentFilter progressFilter = new IntentFilter("en_module_state");

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.filesearch_running));
	       	
        setContentView(R.layout.layout_encrypt_list);
        
        show_text = getString(R.string.encrypt_text_info);
        
        hasDialog = false;
        
       		myDB = new Class_DBManager(this);
       		
       		// When the extra is missing or empty, only a toast is shown and init never runs. No
       		// worker, handler or receiver exists then, and tv stays null, so onResume skips
       		// showResult.
       		ArrayList<String> buf = this.getIntent().getStringArrayListExtra("list");
       		
       		if(buf != null)
       		{
       			if(buf.size() != 0)
        			init(buf);
       			else
       				Toast.makeText(DecryptListView.this, this.getResources().getString(R.string.encrypt_no_item_info),Toast.LENGTH_LONG).show();
       		}
       		else
       			Toast.makeText(DecryptListView.this, this.getResources().getString(R.string.encrypt_no_item_info),Toast.LENGTH_LONG).show();
	}
    
	/**
	 * Does the same two steps as the stop dialog's OK button: it zeroes encr.m_goonrnot and quits
	 * the worker's Looper, so no queued job runs afterwards. The catch covers the case where init
	 * never ran and mChildHandler is null.
	 */
	@Override
	public void onPause() 
	{
		super.onPause();
		if(encr != null)
			encr.m_goonrnot = 0;
		try
		{
			mChildHandler.getLooper().quit();
		}
		catch(Exception e4)
		{
			e4.printStackTrace();
		}
	}
	
	/**
	 * Shows the summary on return only when all items have been handled and no dialog has been
	 * shown yet; tv is non-null only after init.
	 */
	@Override
	public void onResume() 
	{
		super.onResume();
		if(!hasDialog && current == sum && tv != null)
			showResult();
	}

	/**
	 * Exports the database first. Each release step has its own try, so a failure in one step does
	 * not skip the rest; for example, unregistering the receiver fails when init never ran.
	 */
	@Override
	public void onDestroy()
	{
		Class_FileHelper.exportDB(this);
		try
		{
			this.unregisterReceiver(progressReceiver);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
			mChildHandler.getLooper().quit();
		}
		catch(Exception e4)
		{
			e4.printStackTrace();
		}
		try
		{
			mt.interrupt();
		}
		catch(Exception e2)
		{
			e2.printStackTrace();
		}
		
		super.onDestroy();
	}
    
	/**
	 * Also used by the retry path. It resets current and hasDialog, makes a new Encrypter,
	 * registers the progress receiver and reads each ID's row. Column 5 is the encryption type,
	 * and the last segment of the column 1 path becomes the display name, so "/sdcard/a/b.jpg"
	 * shows as "b.jpg". The worker is started last, after mMainHandler exists, because the worker
	 * posts what 0 to that handler.
	 */
	private void init(ArrayList<String> buf)
	{
		current = 0;
		hasDialog = false;
		encr = new Encrypter();
		encr.setbroadcastcontent(this);
        this.registerReceiver(progressReceiver, progressFilter);
        
        sum = buf.size();
       
        for(int i = 0;i < sum;i ++)
        {
        	Cursor myCursor = myDB.SelectByCondition("_ID=" + buf.get(i));
       		if(myCursor.moveToFirst())
       		{
       			if(myCursor.getString(5).equals("3"))
       				haveEncrypt3 = true;

				String oriPath = myCursor.getString(1);
       			select_item.add(new DecryptItem(buf.get(i), 
       					oriPath.substring(oriPath.lastIndexOf("/") + 1), 
       					myCursor.getString(2), 
       					myCursor.getString(1), 
       					myCursor.getString(3), 
       					myCursor.getString(5), 
       					0, 0));
       		}
       		myCursor.close();
			
		}
       	   	
    	tv = (TextView)findViewById(R.enl.enlinfo);
		
    	btn1 = (Button)findViewById(R.enl.button1);
    	btn1.setText(R.string.decrypt_button_stop);
    	// Before the result dialog exists, the button asks for confirmation. OK zeroes
    	// encr.m_goonrnot, quits the worker's Looper and shows the summary for the items handled
    	// so far.
    	btn1.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	if(hasDialog)
            		finish();
            	else
            	{
            		AlertDialog.Builder builder = new AlertDialog.Builder(DecryptListView.this);
        			builder.setTitle(R.string.decrypt_stop_warning)
        			.setPositiveButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() 
        			{
        				public void onClick(DialogInterface dialog, int which) 
        				{
        					encr.m_goonrnot = 0;
        			   		try
        					{
        						mChildHandler.getLooper().quit();
        					}
        					catch(Exception e4)
        					{
        						e4.printStackTrace();
        					}
        					showResult();
        				}
        			})
        			.setNegativeButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() 
        			{
        				public void onClick(DialogInterface dialog, int which) 
        				{
        					return;
        				}
        			})
        			.setOnKeyListener(new DialogInterface.OnKeyListener() {

     					// Returning true consumes every key, so Back cannot dismiss the
     					// confirmation dialog.
     					@Override
     					public boolean onKey(DialogInterface dialog, int keyCode,
     							KeyEvent event) {
     						return true;
     					}
        				
        			}
        			);
                	AlertDialog ad = builder.create();
                	ad.show();
            	}
            }
		});
        
        lv = (ListView)findViewById(R.enl.encrypt_list);
        
        adapter = new DecryptListAdapter(this,lv,select_item);
        lv.setAdapter(adapter);
        
        mMainHandler = new Handler(){
    		@Override
    		public void handleMessage(Message msg) 
    		{
    			switch(msg.what)
    			{
	    			// Sent once by the worker after mChildHandler is assigned, so the first job is
	    			// never posted to a null handler. If any item is type 3, the first job waits
	    			// for OK in a dialog that cannot be cancelled.
	    			case 0:
	    				
	    				if(haveEncrypt3)
	    				{
	    					final EditText et = new EditText(DecryptListView.this);
	    					AlertDialog.Builder builder = new AlertDialog.Builder(DecryptListView.this);
		        			builder.setTitle(R.string.decrypt_input_password_warning)
		        					.setView(et)
		        					.setCancelable(false)
		        					.setPositiveButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() 
		        					{
		        						public void onClick(DialogInterface dialog, int which) 
		        						{
		        							String pass = et.getText().toString();
		        							passWord = pass;
		        							initDecryptMessage();
		        						}
		        					})
		        					.show();
	    				}
	    				else
	    					initDecryptMessage();
	    				
	    				// Replaces ^ with the total and & with the 1-based number of the item now
	    				// running.
	    				tv.setText(show_text.replace("^", String.valueOf(sum)).replace("&", "1"));
	    				
	    				break;
	    				
	    			// Progress for the current item; a count of 0 clears the item's cycle flag.
	    			// The guard drops broadcasts that arrive after current has reached sum.
	    			case 1:
	    				if(current < sum)
	    				{
	    					decryptItem = select_item.get(current);
	    					int count = msg.getData().getInt("progress");
	    					
	    					if(count == 0)
	    						decryptItem.setCycle(false);
	    					
	    					decryptItem.setProgress(count);
	    					adapter.updateData(current, decryptItem);
	    					adapter.notifyDataSetChanged();
	    				}
						break;
						
	    			// Marks the item done at 100% with state 2, advances current, and then queues
	    			// the next job or shows the summary.
	    			case 2:
	    				if(current < sum)
	    				{
	    					decryptItem = select_item.get(current);
	    					decryptItem.setProgress(100);
	    					decryptItem.setState(2);
	    					adapter.updateData(current, decryptItem);
	    					adapter.notifyDataSetChanged();
	    					
	    					current ++;
	    					
	    					if(current < sum)
	    					{
	    						initDecryptMessage();
	    						// Scrolls only when the new item lies past the last visible row;
	    						// for example, current 7 with last visible 6 selects row 6.
	    						if(current > lv.getLastVisiblePosition())
	    							lv.setSelection(current - 1);
	    						
	    						// After the first of five items finishes, current is 1 and &
	    						// becomes "2".
	    						tv.setText(show_text.replace("^", String.valueOf(sum)).replace("&", String.valueOf(current + 1)));
	    					}
	    					else
	    						showResult();
	    				}
	    				else
	    					showResult();
	    				
	    				break;
	    			
	    			// Advances the same way as case 2, but stores state 3, progress 0 and the
	    			// worker's code, so that the retry can find the password failures.
	    			case 3:
	    				if(current < sum)
	    				{
	    					decryptItem = select_item.get(current);
	    					decryptItem.setProgress(0);
	    					decryptItem.setState(3);
	    					decryptItem.setResultState(msg.getData().getInt("result"));
	    					adapter.updateData(current, decryptItem);
	    					adapter.notifyDataSetChanged();
	    					
	    					current ++;
	    					
	    					if(current < sum)
	    					{
	    						initDecryptMessage();
	    						if(current > lv.getLastVisiblePosition())
	    							lv.setSelection(current - 1);
	    						
	    						tv.setText(show_text.replace("^", String.valueOf(sum)).replace("&", String.valueOf(current + 1)));
	    					}
	    					else
	    						showResult();
	    				}
	    				else
	    					showResult();
	    				
	    				break;
	    			
    			}
    		}
    	};

		mt = new MyThread();
		mt.start();
	}
	
	/**
	 * Must run on the main thread because it updates the adapter. It sends the current item's
	 * fields and the password to the worker as a what 0 message, then marks the item running with
	 * state 1 and progress 0. It does nothing once current reaches sum.
	 */
	private void initDecryptMessage()
	{
		if(current < sum)
		{
			bundle = new Bundle();
			bundle.putString("id", select_item.get(current).id);
			bundle.putString("isFolder", select_item.get(current).isFolder);
			bundle.putString("oriPath", select_item.get(current).oriPath);
			bundle.putString("newPath", select_item.get(current).newPath);
			bundle.putInt("type", select_item.get(current).encryptType);
			bundle.putString("passWord", passWord);
			message = mChildHandler.obtainMessage();
			message.setData(bundle);
			message.what = 0;
			mChildHandler.sendMessage(message);
		
			decryptItem = select_item.get(current);
			decryptItem.setProgress(0);
			decryptItem.setState(1);
			adapter.updateData(current, decryptItem);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Runs on the worker thread. For types other than 3, it calls the Encrypter's directory or
	 * file method, depending on whether isFolder is "1". For type 3, it first checks the password
	 * against the record, and a mismatch gives code 1 without touching any file. Any exception
	 * gives code 5. The caller judges the outcome by the returned code, not by the boolean result.
	 */
	private int decryptAction(String id, String isFolder, String oriPath, String newPath, int type, String password)
	{
		boolean result = false;
		int resultState = 0;
		
		if(type != 3)
		{
			if(isFolder.equals("1"))
			{
				try
				{
					result = encr.decryptsingledir(oriPath, newPath, type);
					resultState = encr.geterr();
				}
				catch(Exception e)
				{
					e.printStackTrace();
					resultState = 5;
				}
			}
			else
			{
				try
				{
					result = encr.decryptsinglefile(oriPath, newPath, type);
					resultState = encr.geterr();
				}
				catch(Exception e)
				{
					e.printStackTrace();
					resultState = 5;
				}
			}
		}
		else
		{
			// Password-protected entries: the stored MD5 must match before decrypting
			Cursor myCursor = myDB.SelectByCondition("_ID=" + id);
			if(myCursor.moveToFirst())
			{
				// Column 6 holds the stored MD5, which is compared with the MD5 of the entered
				// password.
				if(Class_Relative.md5(password).equals(myCursor.getString(6)))
				{
					if(isFolder.equals("1"))
					{
						try
						{
							result = encr.decryptsingledir(oriPath, newPath, 3, password);
							resultState = encr.geterr();
						}
						catch(Exception e)
						{
							e.printStackTrace();
							resultState = 5;
						}
					}
					else
					{
						try
						{
							result = encr.decryptsinglefile(oriPath, newPath, 3, password);
							resultState = encr.geterr();
						}
						catch(Exception e)
						{
							e.printStackTrace();
							resultState = 5;
						}
					}
				}
				else
				{
					result = false;
					resultState = 1;
				}
			}
			myCursor.close();
		}
		
		// When result is true, the file at newPath is deleted and the record removed, so a later
		// retry will not pick this ID up again.
		if(result)
		{
			new File(newPath).delete();
			myDB.Del("_ID="+id);
			Class_Relative.LogA(getString(R.string.decrypt_action_ok_log));
		}
		else
		{
			Class_Relative.LogA(getString(R.string.decrypt_action_error_log));
		}
		
		return resultState;
	}

	/**
	 * Called from the stop dialog, onResume or the main handler after the last job. The first call
	 * stops the worker and builds a summary that cannot be cancelled: ^ is the total, & is current
	 * and * is sum - current. Stopping after 3 of 5 gives 5, 3 and 2, and failed items count as
	 * handled. Later calls only reset the status text and resend the broadcast.
	 */
	private void showResult()
	{
		tv.setText(R.string.decrypt_state_done);
		if(!hasDialog)
		{
			hasDialog = true;
			try
			{
				mChildHandler.getLooper().quit();
			}
			catch(Exception e4)
			{
				e4.printStackTrace();
			}
			try
			{
				mt.interrupt();
			}
			catch(Exception e2)
			{
				e2.printStackTrace();
			}
			
			String buf;
			if(current == sum)
			{
				buf = getResources().getString(R.string.encrypt_result_info)
				.replace("^", String.valueOf(sum))
				.replace("&", String.valueOf(current))
				.replace("*", String.valueOf(sum - current));
			}
			else
			{
				buf = getResources().getString(R.string.encrypt_result_info)
				.replace("^", String.valueOf(sum))
				.replace("&", String.valueOf(current))
				.replace("*", String.valueOf(sum - current));
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setTitle(R.string.decrypt_result_title)
			.setMessage(buf)
			.setPositiveButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					btn1.setText(R.string.decrypt_button_stop_finish);
				}
			}).setCancelable(false);
			// Offered only when at least one item returned code 1.
			if(passWordError)
				builder.setNegativeButton(getString(R.string.decryptlist_retry), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						// Retry only the items that failed with a wrong password
						passWordError = false;
						ArrayList<String> tmp = new ArrayList<String>();
						for(int i = 0; i < sum; i ++)
						{
							if(select_item.get(i).result_state == 1)
							{
								tmp.add(select_item.get(i).id);
							}
						}
						// init appends to select_item, so the list is cleared first. init then
						// resets the counters, builds a new Encrypter and starts a new worker,
						// with sum equal to the number of retried IDs.
						select_item.clear();
						init(tmp);
					}
				});
			AlertDialog ad = builder.create();
			try
			{
				ad.show();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// Sent on every call: a media-mounted broadcast for the external storage root, which
		// prompts media listeners to rescan.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,Uri.parse("file://"+
                Environment.getExternalStorageDirectory()))); 
	}
	
	/**
	 * Back is consumed, so the activity can only be left through the stop button.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
        	return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

	// Worker thread that runs the decryption jobs sent by the main handler
	class MyThread extends Thread
    {
		@Override
		public void run() 
		{
			setName("MyThread"); 
			// The Looper has to be prepared before the Handler is created, so that mChildHandler
			// binds to this thread's queue. The what 0 signal is sent only after the field is
			// assigned.
			Looper.prepare();
            mChildHandler = new Handler() 
            {
				@Override
				public void handleMessage(Message msg) 
				{
					switch(msg.what) 
    				{
    					case 0:
    						encrypt_result = decryptAction(msg.getData().getString("id"),
    								msg.getData().getString("isFolder"),
    								msg.getData().getString("oriPath"), 
    								msg.getData().getString("newPath"), 
    								msg.getData().getInt("type"), 
    								msg.getData().getString("passWord"));
    						// Code 0 is reported as what 2. Any other code goes back as what 3
    						// with the code under "result", and code 1 also sets passWordError.
    						if(encrypt_result == 0)
    							mMainHandler.sendEmptyMessage(2);
    						else
    						{
    							if(encrypt_result == 1)
    								passWordError = true;
    							
    							Message mmessage = mMainHandler.obtainMessage();
        						mmessage.what = 3;
        						Bundle bundle = new Bundle();
        						bundle.putInt("result", encrypt_result);
        						mmessage.setData(bundle);
        						mMainHandler.sendMessage(mmessage);
    						}
    						
    						break;
    				}
    			}
            };
			mMainHandler.sendEmptyMessage(0);
			// Blocks and handles jobs one at a time until the stop, pause, destroy or result path
			// quits this Looper.
			Looper.loop(); 
		}
    }
	
}
