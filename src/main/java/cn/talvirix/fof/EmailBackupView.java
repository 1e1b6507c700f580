/*
 * Shows two rows. The first sets a backup email address, which is checked by a regex and saved in
 * shared preferences. The second exports the database, zips a folder on external storage and mails
 * the zip to that address on a background thread behind a progress dialog. select_email starts as
 * the "no selected email" placeholder text until buildListForSimpleAdapter loads the saved value.
 * The row order built there must match the positions handled in ItemClickListener.
 */
package cn.talvirix.fof;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.talvirix.fof.data.Class_FileHelper;
import cn.talvirix.fof.data.Class_Relative;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmailBackupView extends Activity {

	ListView itemlist = null;
	
	List<Map<String, Object>> list;
	
	/**
	 * While this equals the placeholder string, no address is set; the send check and the
	 * preference load both compare against it.
	 */
	private String select_email;
	
	private String zipFileName;
	
	private EditText edit;	
	
	private ProgressDialog progressDialog = null;
	 /*存储设置的字符串*/
	private String SETTING = Class_Relative.XmlTag.SETTING.getDesc();
	private String EMAIL = Class_Relative.XmlTag.EMAIL.getDesc();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_backup);
        setContentView(R.layout.loginmanageview);
        itemlist = (ListView) this.findViewById(R.id.loginmanage_itemlist);
        select_email = getString(R.string.emailbackupview_no_selected_email);
        refreshListItems();
    }
    
    /**
     * Also runs right after onCreate, so the list is built twice at start.
     */
    @Override
    public void onResume(){
    	refreshListItems();
    	super.onResume();
    }
    
    /**
     * Makes a new adapter on each call instead of updating the old one, and reattaches the click
     * listener.
     */
    private void refreshListItems(){
        list = null;
        list = buildListForSimpleAdapter();
        SimpleAdapter adapter = new SimpleAdapter(this,
                list, // 数据源
                R.layout.loginmanageview_list,// ListItem的XML实现
                // 动态数组与ImageItem对应的子项
                new String[] {"name", "desc", "img"},
                // ImageItem的XML文件里面的一个ImageView,两个TextView ID
                new int[] {R.id.loginmanageview_list_name, R.id.loginmanageview_list_desc, R.id.loginmanageview_list_img}
        );
        // 添加并且显示
        itemlist.setAdapter(adapter);

        itemlist.setOnItemClickListener(ItemClickListener);
    }
    
    AdapterView.OnItemClickListener ItemClickListener = new AdapterView.OnItemClickListener() {

    	@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			switch (position) {
				case 0:
					AlertDialog.Builder dialog = new AlertDialog.Builder(EmailBackupView.this);
					LayoutInflater inflater = (LayoutInflater) getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
							LinearLayout layout = (LinearLayout) inflater.inflate(
									R.layout.dialogview, null);
							dialog.setView(layout);
							
							dialog.setTitle(getString(R.string.emailbackupview_set_backup_email));
							
							edit=(EditText)layout.findViewById(R.id.dialogview_set_email);
							
							
							dialog.setPositiveButton(getString(R.string.global_ok),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											// Only text that passes Check_Email_Name is committed
											// under the EMAIL key, and the list is then rebuilt to
											// show it. Invalid text only shows a toast.
											if (Check_Email_Name(edit.getText().toString()))
											{
												 select_email = edit.getText().toString();
											   	 SharedPreferences settings=getSharedPreferences(SETTING, Context.MODE_PRIVATE);
												 settings.edit().putString(EMAIL, select_email).commit();
											   	 refreshListItems();
											}
											else
												Toast.makeText(EmailBackupView.this,	R.string.emailbackupview_error_email_format,
														Toast.LENGTH_SHORT).show();	
										}
									});
							dialog.setNegativeButton(getString(R.string.global_cancel),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog,
												int which) {
										}
									});
							dialog.show();							
					break;
				case 1:
					// Sending is refused while select_email is still the placeholder text.
					if(!getString(R.string.emailbackupview_no_selected_email).equals(select_email)) {
						progressDialog = ProgressDialog.show(EmailBackupView.this, 
								getString(R.string.global_waiting), 
								getString(R.string.emailbackupview_waiting_desc), 
								true);

							// The export, zip and mail steps run off the UI thread, and toasts are
							// posted back through runOnUiThread. A mail failure and an earlier
							// failure show different messages, and the progress dialog is
							// dismissed after either path.
							new Thread(new Runnable() {
								public void run() {
									try {
										Class_FileHelper.exportDB(EmailBackupView.this);
										zipFileName = Class_FileHelper.zipFile("/sdcard/.fof/");

										try {					
											Class_Relative.mailWithAtt(EmailBackupView.this,select_email, zipFileName);
										} 
										catch (Exception e) {
											runOnUiThread(new Runnable() {
												public void run() {
													Toast.makeText(EmailBackupView.this,
															R.string.emailbackupview_file_read_error,
															Toast.LENGTH_SHORT).show();
												}
											});
											
											e.printStackTrace();
										}
										
									}
									catch (Exception e){
										e.printStackTrace();
										Class_Relative.LogB("备份失败");
										runOnUiThread(new Runnable() {
											public void run() {
												Toast.makeText(EmailBackupView.this,
														R.string.mainmanageview_backup_error,
														Toast.LENGTH_SHORT).show();
											}
										});
									}
									progressDialog.dismiss();
								}
							}).start();
					}
					else 
						Toast.makeText(EmailBackupView.this, 
						R.string.emailbackupview_no_email_info, 
						Toast.LENGTH_SHORT).show();			
					break;
			}
			
		}
    };
    
    
    /**
     * Builds two rows in click order: row 0 shows the current address as its description, and row
     * 1 is the backup action. The saved address is read only while select_email is still the
     * placeholder, so an address set in this session is kept. If none is saved, the placeholder
     * remains.
     */
    private List<Map<String, Object>> buildListForSimpleAdapter() {
		
    	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(3);
		Map<String, Object> map = new HashMap<String, Object>();
		
		map.put("name",getString( R.string.emailbackupview_set_backup_email));
		
		SharedPreferences settings=getSharedPreferences(SETTING, Context.MODE_PRIVATE);

    	if(select_email.equals(getString(R.string.emailbackupview_no_selected_email)))
    	{
    		select_email = settings.getString(EMAIL, getString(R.string.emailbackupview_no_selected_email));							
		}
    	map.put("desc",select_email);
    	map.put("img", R.drawable.emailbackup_list_setemail);
    	list.add(map);
    	
    	map = new HashMap<String, Object>();
		map.put("name", getString(R.string.emailbackupview_remote_backup));
		map.put("desc", getString(R.string.emailbackupview_remote_backup_desc));
		map.put("img", R.drawable.emailbackup_list_emailbackup);
		list.add(map);
		
		return list;
	} 
    
	private static boolean Check_Email_Name(String mailText) {
		if (mailText == null)
		{
			return false;
		}
		else
		{
			final String emailReg = "^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$";
			return mailText.matches(emailReg);
		}
	}
}
