/*
 * Read-only view of one note, found by the title in the "title" extra, with buttons to grow or
 * shrink the content text and to open EditNoteView for the same title. refresh reloads the note on
 * create and again on each resume, so changes saved in the editor show on return.
 */
package cn.talvirix.fof.note;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.talvirix.fof.R;
import cn.talvirix.fof.data.Class_NoteDB;
import cn.talvirix.fof.data.Class_Relative;

public class ReadNoteView extends Activity implements View.OnClickListener {
    private TextView title_text;
    private TextView content_text;
    private Class_NoteDB noteDB;
    private String title = "";
    private Cursor cursor = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.readnoteview);

        noteDB = new Class_NoteDB(ReadNoteView.this);

        title_text = (TextView) findViewById(R.id.note_title);
        content_text = (TextView) findViewById(R.id.note_content);

        findViewById(R.id.text_size_big).setOnClickListener(this);
        findViewById(R.id.text_size_small).setOnClickListener(this);
        findViewById(R.id.text_edit).setOnClickListener(this);

        title = getIntent().getStringExtra("title");

        refresh();

    }

    @Override
    public void onResume() {
        refresh();
        super.onResume();
    }

    /**
     * Looks up the row whose stored title equals the encrypted title and shows its decrypted
     * content from column 2; when no row matches, the content view keeps its previous text. Cursor
     * and database are closed on both success and failure.
     */
    private void refresh() {
        try {

            title_text.setText(title);


            if (!isNull(title) || !"".equals(title)) {

                cursor = noteDB.SelectByCondition(" note_title= '"
                        + Class_Relative.encryptDES(title) + "'");

                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    content_text.setText(Class_Relative.decryptDES(
                            cursor.getString(2)).toString());

                }

                cursor.close();
                noteDB.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null)
                cursor.close();
            noteDB.close();
        }
    }

    private boolean isNull(String text) {
        return text == null || "".equals(text.trim());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_edit:
                Intent intent = new Intent(this, EditNoteView.class);
                // Passing the title makes the editor load this note with its title locked.
                intent.putExtra("title", title);
                startActivity(intent);
                break;

            case R.id.text_size_big:
                // Sizes are in pixels and move by 3. Growing is allowed while under 40, so 39
                // becomes 42 and the next press only disables the button; each step re-enables the
                // opposite button.
                if (content_text.getTextSize() < 40) {
                    content_text
                            .setTextSize(TypedValue.COMPLEX_UNIT_PX, content_text.getTextSize() + 3);
                    findViewById(R.id.text_size_small).setEnabled(true);
                } else {
                    findViewById(R.id.text_size_big).setEnabled(false);
                }
                break;

            case R.id.text_size_small:

                // Shrinking is allowed while above 10, so 11 becomes 8 and the next press only
                // disables this button.
                if (content_text.getTextSize() > 10) {
                    content_text
                            .setTextSize(TypedValue.COMPLEX_UNIT_PX, content_text.getTextSize() - 3);
                    findViewById(R.id.text_size_big).setEnabled(true);
                } else {
                    findViewById(R.id.text_size_small).setEnabled(false);
                }
                break;
        }
    }

}
