/*
 * Edits one account entry, used both to add a new one and to edit an existing title passed as the
 * title intent extra. onCreate wires the fields and watchers; when a title arrives, it loads that
 * row, decodes account and password, and posts PasswordStrength.level to handler to update the
 * strength bar. saveAccount reads the three fields and queries by encoded title. It then either
 * updates the existing row through updateAccount or inserts a new one, and reports through
 * showResultAlert. alertEnabled and overwriteFlag are shared with the dialog listeners through the
 * static setters.
 */
package cn.talvirix.fof.codebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.talvirix.fof.R;
import cn.talvirix.fof.data.Class_FileHelper;
import cn.talvirix.fof.common.DatabaseHelper;
import cn.talvirix.fof.data.Class_Relative;

public class EditCodeView extends Activity implements View.OnClickListener {

	private EditText titleEdit;
	private EditText accountEdit;
	EditText passwordEdit;
	TextView levelText;
	TextView adviseText;
	ProgressBar levelBar;
	String title = "";
	private String account = "";
	private String password = "";
	boolean alertEnabled = true;
	private DatabaseHelper db;
	private Cursor cursor = null;
	private String originalTitle = "";
	boolean overwriteFlag = false;
	/**
	 * Six labels indexed by strength level, filled in onCreate because getString needs a created
	 * activity.
	 */
	String[] levelNames = null;
	/**
	 * Drawable per level 0 to 5; levels 0 and 1 share the same bar image.
	 */
	int[] levelDrawables = { R.drawable.pwd_security_progressbar_0,
			R.drawable.pwd_security_progressbar_0,
			R.drawable.pwd_security_progressbar_1,
			R.drawable.pwd_security_progressbar_2,
			R.drawable.pwd_security_progressbar_3,
			R.drawable.pwd_security_progressbar_4 };

	static final int[] strengthScores = new int[] { 0, 9, 6, 3, 0, 0 };
	Handler handler = new StrengthHandler(this);
	/**
	 * The what code of messages sent to handler; arg1 carries the level.
	 */
	static final int MSG_UPDATE_PROGRESS_BAR = 4096;

	/**
	 * With alerts disabled the activity finishes at once; otherwise the OK listener of the dialog
	 * handles what follows.
	 */
	final void showResultAlert(Boolean alertEnabled, String message) {
		if (!alertEnabled) {
			finish();
		} else {
			new AlertDialog.Builder(this)
					.setTitle(R.string.editnoteview_alert).setMessage(message)
					.setPositiveButton(R.string.global_ok,
							new DialogOkListener(this)).create().show();
		}
	}

	/**
	 * Whitespace-only text counts as blank, so a title made only of spaces is refused by
	 * saveAccount.
	 */
	static boolean isBlank(String content) {
		return content == null || "".equals(content.trim());
	}

	/**
	 * Matches the row by encoded title and rewrites only code_account and code_pwd, so the title
	 * column is left unchanged. It closes the cursor that saveAccount opened.
	 */
	final void updateAccount() {
		try {
			this.db.close();
			this.db = new DatabaseHelper(this);
			this.db.update(" code_title= '"
					+ Class_Relative.encryptDES(title) + "'", new String[][] {
					{ "code_account",
							Class_Relative.encryptDES(account) },
					{ "code_pwd",
							Class_Relative.encryptDES(password) } });
		} catch (Exception e) {
			e.printStackTrace();
			showResultAlert(alertEnabled,
					getString(R.string.editnoteview_update_fail));
			this.db.close();
			cursor.close();
			return;
		}
		this.db.close();
		cursor.close();
		showResultAlert(alertEnabled, getString(R.string.editnoteview_update_ok));
	}

	// 供对话框监听器设置状态
	static void setOverwrite(EditCodeView view) {
		view.overwriteFlag = true;
	}

	/**
	 * Nothing shown here sets alertEnabled back to true, so after this call every later result
	 * finishes the activity instead of showing a dialog.
	 */
	static void disableAlert(EditCodeView view) {
		view.alertEnabled = false;
	}

	// db保存密码
	public final void saveAccount() {
		// These look up the same views as titleEdit, accountEdit and passwordEdit; only the insert
		// branch reads from them.
		EditText titleInput = (EditText) (findViewById(R.id.account_name));
		EditText accountInput = (EditText) (findViewById(R.id.accountID));
		EditText passwordInput = (EditText) (findViewById(R.id.account_passwword));
		String titleContent = titleEdit.getText().toString();
		String accountContent = accountEdit.getText().toString();
		String passwordContent = passwordEdit.getText().toString();
		title = titleContent;
		account = accountContent;
		password = passwordContent;
		// A blank title never reaches the database and only reports editnoteview_no_title.
		if (!isBlank(title)) {
			try {
				cursor = this.db.query(" code_title= '"
						+ Class_Relative.encryptDES(title) + "'");
			} catch (Exception e) {
				e.printStackTrace();
			}

			// A matching title means the row exists. If originalTitle is non-null, it is updated at
			// once; otherwise the overwrite dialog leaves the choice to its listeners.
			if (cursor.getCount() > 0) {
				if (originalTitle != null) {
					updateAccount();
				} else {
					new AlertDialog.Builder(EditCodeView.this)
							.setIcon(R.drawable.warning)
							.setTitle(R.string.filesearch_prompt)
							.setMessage(R.string.editnoteview_ifoverwrite)
							.setNegativeButton(
									R.string.editnoteview_overwrite,
									new OverwriteListener(this))
							.setPositiveButton(R.string.global_cancel,
									new CancelOverwriteListener(this)).show();
				}
			} else {
				try {
					// Values go in title, account, password order, each encoded.
					this.db.insert(new String[] {
							Class_Relative.encryptDES(titleInput.getText().toString()),
							Class_Relative.encryptDES(accountInput.getText().toString()),
							Class_Relative.encryptDES(passwordInput.getText().toString()) });
					this.db.close();
				} catch (Exception e) {
					e.printStackTrace();
					showResultAlert(alertEnabled,
							getString(R.string.editnoteview_add_fail));
					this.db.close();
					cursor.close();
					return;
				}
				showResultAlert(alertEnabled,
						getString(R.string.editnoteview_add_ok));
			}
		} else {
			showResultAlert(alertEnabled,
					getString(R.string.editnoteview_no_title));
		}
		this.db.close();
		if (cursor != null) {
			cursor.close();
		}
		// Reset so an overwrite confirmation applies to one save only.
		overwriteFlag = false;
	}

	public void onClick(View v) {
		// Exceptions from saving are caught here, so they are logged instead of ending the
		// activity.
		try {
			switch (v.getId()) {
			case R.id.edit_code_add_button:

				saveAccount();
				break;
			case R.id.edit_code_cancel_button:
				finish();
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 重写onCreate方法
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(this.getString(R.string.editcodeview_title));
		setContentView(R.layout.editcodeview);
		db = new DatabaseHelper(this);
		levelNames = new String[] { getString(R.string.editcodeview_lv1),
				getString(R.string.editcodeview_lv2),
				getString(R.string.editcodeview_lv3),
				getString(R.string.editcodeview_lv4),
				getString(R.string.editcodeview_lv5),
				getString(R.string.editcodeview_lv6)
		};

		titleEdit = (EditText) findViewById(R.id.account_name);
		accountEdit = (EditText) findViewById(R.id.accountID);
		passwordEdit = (EditText) findViewById(R.id.account_passwword);
		levelText = (TextView) findViewById(R.id.psw_level);
		levelBar = (ProgressBar) findViewById(R.id.show_psw_level);
		adviseText = (TextView) findViewById(R.id.advise_psw_text);
		adviseText.setOnClickListener(new AdviseClickListener(this));
		accountEdit.addTextChangedListener(new AccountTextWatcher(this));
		passwordEdit.addTextChangedListener(new PasswordTextWatcher(this));

		// 从Intent中读取编辑的账号名称

		try {
			// Started from the add menu, the extra is absent, so originalTitle is null and the
			// length call throws. The catch then skips the rest of this block, and the form starts
			// empty and editable.
			this.title = getIntent().getStringExtra("title");
			originalTitle = getIntent().getStringExtra("title");

			if (originalTitle.length() > 0) {
				// An existing entry's title is locked because updates find the row by title.
				titleEdit.setEnabled(false);
			}
			titleEdit.setText(title);

			if (!isBlank(title) || !"".equals(title)) {
				cursor = db.query(" code_title= '" + Class_Relative.encryptDES(title) + "'");
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					accountEdit.setText(Class_Relative.decryptDES(cursor.getString(2)));
					String editPassword = Class_Relative.decryptDES(cursor.getString(3));
					passwordEdit.setText(editPassword);
					Message message = new Message();
					message.what = MSG_UPDATE_PROGRESS_BAR;
					// StrengthHandler receives this level as arg1.
					message.arg1 = PasswordStrength.level(editPassword); // 密码强度
					handler.sendMessage(message);

				}
				db.close();
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		findViewById(R.id.edit_code_add_button).setOnClickListener(this);
		findViewById(R.id.edit_code_cancel_button).setOnClickListener(this);
		// A maximum of 5 matches the highest index of levelDrawables and levelNames.
		levelBar.setMax(5);
		// Added after the loaded password is set, so that setText does not reach this watcher.
		passwordEdit.addTextChangedListener(new StrengthWatcher(this));

	}

	public void onDestroy() {
		// Exports the databases whenever the editor goes away, saved or not.
		Class_FileHelper.exportDB(this);
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// If both title and account are blank, Back leaves at once; otherwise a dialog offers to
		// exit or to save and exit. Back is consumed in both cases.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			title = titleEdit.getText().toString();
			account = accountEdit.getText().toString();
			password = passwordEdit.getText().toString();
			if (isBlank(title) && isBlank(account)) {
				finish();
			} else {
				new AlertDialog.Builder(this)
						.setIcon(R.drawable.warning)
						.setTitle(R.string.filesearch_prompt)
						.setMessage(R.string.quit)
						.setNegativeButton(R.string.editnoteview_exit,
								new ExitListener(this))
						.setPositiveButton(R.string.editnoteview_save_and_exit,
								new SaveAndExitListener(this)).show();
			}
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

}
