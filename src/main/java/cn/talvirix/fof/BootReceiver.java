/*
 * Starts UninstallCheckService for every broadcast delivered here; the intent's action is never
 * checked.
 */
package cn.talvirix.fof;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver 
{
    @Override
    public void onReceive(Context context, Intent intent) 
    {
    	Intent newIntent = new Intent (context, UninstallCheckService.class);
    	context.startService(newIntent);
    }
    
}
