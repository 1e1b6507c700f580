/*
 * Asks the system activity manager to stop a package's background processes. It looks up
 * killBackgroundProcesses through reflection and falls back to restartPackage when that lookup
 * fails. It returns true only when one of them was found and invoked without throwing.
 */
package cn.talvirix.fof;

import android.app.ActivityManager;
import android.content.Context;

import java.lang.reflect.Method;

public class ClassKill
{
	public static boolean kill(Context context, String processName)
	{
		boolean success = false;
		Method killBackgroundProcesses = null;
		try
		{
			killBackgroundProcesses = ActivityManager.class.getMethod("killBackgroundProcesses", String.class);
		}
		catch(Exception e)
		{
		}
		// Older platforms only offer restartPackage
		if(killBackgroundProcesses == null)
		{
			try
			{
				killBackgroundProcesses = ActivityManager.class.getMethod("restartPackage", String.class);
			}
			catch(Exception e)
			{
			}
		}
		if(killBackgroundProcesses != null)
		{
			try
			{
				// Any failure in the lookups or in the call is swallowed, so the false result is
				// the caller's only signal.
				killBackgroundProcesses.invoke(context.getSystemService(Context.ACTIVITY_SERVICE), processName);
				success = true;
			}
			catch(Exception e)
			{
			}
		}
		
		return success;
	}
}
