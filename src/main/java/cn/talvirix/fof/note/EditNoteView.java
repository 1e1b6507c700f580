/*
 * Screen for creating or editing one note, keyed by its title, with title and content stored
 * through Class_NoteDB in DES-encrypted form. onCreate loads the content for the title passed in
 * the "title" extra. doSave then adds a row, updates the matching row, or asks before overwriting
 * a note the user did not open. The shared alert flag decides whether result messages show a
 * dialog or simply close the screen, which lets the back-key "save and exit" choice finish after
 * saving. onDestroy exports the note database each time the screen is destroyed.
 */
package cn.talvirix.fof.note;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import cn.talvirix.fof.R;
import cn.talvirix.fof.data.Class_FileHelper;
import cn.talvirix.fof.data.Class_NoteDB;
import cn.talvirix.fof.data.Class_Relative;

public class EditNoteView extends Activity implements View.OnClickListener {

    private EditText title_text;
    private EditText content_text;
    private Class_NoteDB noteDB;
    private String title = "";
    private String content = "";
    /**
     * When false, Alert closes the activity instead of showing its message; only the back-key
     * save-and-exit choice clears it.
     */
    private boolean alert = true;
    /**
     * Title this screen was opened with; it stays null when no "title" extra was sent, and doSave
     * uses that null to tell a new note from an edit.
     */
    private String originalTitle = "";
    /**
     * Shared by onCreate, doSave and Update; Update closes the cursor that doSave opened.
     */
    private Cursor cursor = null;
    /**
     * Set by any change to the content field and reset at the end of doSave.
     */
    private boolean note_edit = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.editnoteview);

        noteDB = new Class_NoteDB(EditNoteView.this);

        title_text = (EditText) findViewById(R.id.note_title);
        content_text = (EditText) findViewById(R.id.note_content);

        content_text.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                note_edit = true;
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        try {

            // A missing extra leaves both strings null, so the length check below throws into the
            // catch: the screen then opens blank, the title stays editable and no lookup runs.
            title = getIntent().getStringExtra("title");

            originalTitle = getIntent().getStringExtra("title");

            // An opened note's title is its lookup key, so it is locked to keep later saves aimed
            // at the same row.
            if (originalTitle.length() > 0)
                title_text.setEnabled(false);

            title_text.setText(title);


            if (!isNull(title) || !"".equals(title)) {

                // Rows are matched on the encrypted title, the same form doSave writes, so the
                // plain title is encrypted before it goes into the condition.
                cursor = noteDB.SelectByCondition(" note_title= '"
                        + Class_Relative.encryptDES(title) + "'");

                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    // Column 2 holds the encrypted content; only the first matching row is shown.
                    content_text.setText(Class_Relative
                            .decryptDES(cursor.getString(2)));

                }
                noteDB.close();
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Registered after the try so the save button works even when loading failed.
        findViewById(R.id.save_note).setOnClickListener(this);
    }

    public void onDestroy() {
        // Runs on every destroy, whether or not anything was saved.
        Class_FileHelper.exportDBNote(EditNoteView.this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        try {
            if (v.getId() == R.id.save_note) {
                doSave();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the two fields. A blank title only shows a warning. If a row already has this title, a
     * screen opened with a title updates it directly, while a new note asks first; otherwise a new
     * row of encrypted title, encrypted content and the current time is added. For example,
     * opening the screen from an add button and typing an existing title leads to the overwrite
     * prompt.
     */
    public void doSave() {

        title = title_text.getText().toString();
        content = content_text.getText().toString();

        if (!isNull(title)) {

            try {
                cursor = noteDB.SelectByCondition(" note_title= '"
                        + Class_Relative.encryptDES(title) + "'");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (cursor.getCount() > 0) {
                if (originalTitle != null) {
                    Update();

                } else {

                    // The negative button carries the overwrite action and the positive one
                    // cancels; Update runs only once the user confirms, by which time the code
                    // below has already closed the database and cursor.
                    new AlertDialog.Builder(this)
                            .setIcon(R.drawable.warning)
                            .setTitle(R.string.filesearch_prompt)
                            .setMessage(R.string.editnoteview_ifoverwrite)
                            .setNegativeButton(R.string.editnoteview_overwrite,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            Update();
                                        }
                                    })
                            .setPositiveButton(R.string.global_cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {

                                        }
                                    }).show();

                }
            } else {
                try {

                    // A false result from Add is turned into an exception, so both kinds of
                    // failure reach the same fail message and early return.
                    if (!noteDB.Add(new String[]{
                            Class_Relative.encryptDES(((EditText) findViewById(R.id.note_title))
                                    .getText().toString()),
                            Class_Relative.encryptDES(((EditText) findViewById(R.id.note_content))
                                    .getText().toString()),
                            Class_Relative.getTime()}))
                        throw new Exception("note not added");
                    noteDB.close();

                } catch (Exception e) {

                    e.printStackTrace();
                    Alert(alert, getString(R.string.editnoteview_add_fail));
                    noteDB.close();
                    cursor.close();
                    return;
                }
                // With alert cleared by save-and-exit, this finishes the activity instead of
                // showing the message.
                Alert(alert, getString(R.string.editnoteview_add_ok));
            }


        } else {
            Alert(alert, getString(R.string.editnoteview_no_title));
        }
        // Reached after every branch except a failed add; resetting note_edit marks the current
        // text as saved.
        noteDB.close();
        if (cursor != null)
            cursor.close();
        note_edit = false;
    }

    /**
     * Overwrites content and date of the row whose encrypted title matches; the title itself is
     * not changed. The database is closed and reopened first because, on the overwrite-prompt
     * path, doSave has already closed it before the user confirms.
     */
    private void Update() {
        try {
            noteDB.close();
            noteDB = new Class_NoteDB(this);
            if (!noteDB.Modify(
                    " note_title= '" + Class_Relative.encryptDES(title) + "'",
                    new String[][]{
                            {"note_content",
                                    Class_Relative.encryptDES(content)},
                            {"note_date", Class_Relative.getTime()}}))
                throw new Exception("note not updated");
        } catch (Exception e) {

            e.printStackTrace();
            Alert(alert, getString(R.string.editnoteview_update_fail));
            noteDB.close();
            cursor.close();
            // Returning here skips the success message.
            return;
        }
        noteDB.close();
        cursor.close();
        Alert(alert, getString(R.string.editnoteview_update_ok));
    }

    /**
     * The parameter shadows the field, so each caller picks the mode; the back-key handler passes
     * true to keep the screen open when the title is missing.
     */
    private void Alert(Boolean alert, String message_content) {

        if (!alert) {
            EditNoteView.this.finish();
        } else {
            Dialog dialog = new AlertDialog.Builder(EditNoteView.this)
                    .setTitle(R.string.editnoteview_alert)
                    .setMessage(message_content)
                    .setPositiveButton(R.string.global_ok,
                            new DialogInterface.OnClickListener() {

                                public void onClick(
                                        DialogInterface dialogInterface,
                                        int i) {
                                }
                            }).create();
            dialog.show();
        }
    }

    /**
     * True for null, empty or whitespace-only text, so a title of "   " counts as missing.
     */
    private boolean isNull(String text) {
        return text == null || "".equals(text.trim());
    }

    /**
     * Back key: with both fields blank the screen just closes; otherwise the user chooses between
     * leaving without saving and saving first. Every other key goes to the default handling, and
     * the back key is always reported as handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The title check inside the dialog uses the text captured here, when back was
            // pressed.
            title = title_text.getText().toString();
            content = content_text.getText().toString();
            if (isNull(title) && isNull(content)) {
                EditNoteView.this.finish();
            } else {
                new AlertDialog.Builder(this)
                        .setIcon(R.drawable.warning)
                        .setTitle(R.string.filesearch_prompt)
                        .setMessage(R.string.quit)
                        .setNegativeButton(R.string.editnoteview_exit,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        EditNoteView.this.finish();
                                    }
                                })
                        .setPositiveButton(R.string.editnoteview_save_and_exit,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        if (isNull(title)) {
                                            Alert(true,
                                                    getString(R.string.editnoteview_no_title));
                                        } else {
                                            // Makes doSave's closing message finish the activity,
                                            // so a save also exits.
                                            alert = false;
                                            doSave();
                                        }

                                    }
                                }).show();
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
}
