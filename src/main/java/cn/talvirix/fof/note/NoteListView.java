/*
 * Lists every stored note with its decrypted title, a content preview and the stored time, and
 * routes the user to read, edit, add or delete notes. refreshListItems rebuilds the adapter from
 * buildListForSimpleAdapter, which reads all rows, so the list is rebuilt on create, on every
 * resume and after each deletion. The list field holds the same maps the adapter shows, so a
 * context-menu position maps straight to a note title. Deletions re-export the note database
 * through Class_FileHelper before the list is rebuilt.
 */
package cn.talvirix.fof.note;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.talvirix.fof.R;
import cn.talvirix.fof.data.Class_FileHelper;
import cn.talvirix.fof.data.Class_NoteDB;
import cn.talvirix.fof.data.Class_Relative;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoteListView extends Activity implements AdapterView.OnItemClickListener {

    ListView itemlist = null;
    private Class_NoteDB noteDB;
    /**
     * Rows currently shown, in adapter order; onContextItemSelected indexes it by menu position.
     */
    List<Map<String, Object>> list;
    private Intent intent = null;
    private static final int ITEM0 = Menu.FIRST;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notelistview);
        itemlist = (ListView) findViewById(R.id.note_itemlist);

        findViewById(R.id.note_add_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Started without a "title" extra, so the editor treats the note as new.
                        intent = new Intent(NoteListView.this, EditNoteView.class);
                        startActivity(intent);
                    }
                });

        noteDB = new Class_NoteDB(this);
        refreshListItems();

    }

    @Override
    public void onResume() {
        // Rebuilding on resume shows notes added or edited in the screens started from here.
        refreshListItems();
        super.onResume();
    }

    private void refreshListItems() {
        list = buildListForSimpleAdapter();


        // Each map's "name", "content" and "time" values fill the three text views of one row
        // layout.
        SimpleAdapter notes = new SimpleAdapter(NoteListView.this, list,
                R.layout.note_list, new String[]{"name", "content", "time"},
                new int[]{R.id.note_name, R.id.note_content, R.id.note_time});

        itemlist.setAdapter(notes);
        itemlist.setOnItemClickListener(this);
        // Returns to the top of the list after each rebuild.
        itemlist.setSelection(0);

        itemlist.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                // These ids 1 to 3 are what onContextItemSelected switches on.
                menu.add(0, 1, 0, R.string.notelistview_view);
                menu.add(0, 2, 0, R.string.notelistview_edit);
                menu.add(0, 3, 0, R.string.global_delete);

            }
        });
    }

    /**
     * Reads every row, puts the row count in the window title and swaps between the empty
     * placeholder and the list. Columns 1 and 2 give the decrypted title and content, column 3 the
     * time as stored. A row whose decryption throws is logged and left out, though it still counts
     * in the title.
     */
    private List<Map<String, Object>> buildListForSimpleAdapter() {

        Map<String, Object> map = null;

        // The capacity of 3 is only a starting size; the list grows with the rows.
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(3);

        Cursor cursor = noteDB.SelectALL();

        // For example, five rows append "5" to the label string.
        NoteListView.this.setTitle(getString(R.string.notelistview_note_number)
                + cursor.getCount());

        if (cursor.getCount() > 0) {

            findViewById(R.id.note_add_layout).setVisibility(View.INVISIBLE);
            findViewById(R.id.note_itemlist).setVisibility(View.VISIBLE);

        } else {
            findViewById(R.id.note_add_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.note_itemlist).setVisibility(View.INVISIBLE);
        }


        if (cursor.moveToFirst()) {
            do {

                map = new HashMap<String, Object>();

                try {

                    map.put("name", Class_Relative.decryptDES(cursor.getString(1)));

                    // The preview is the whole decrypted content behind a bracketed label from the
                    // string resources.
                    map.put("content", "[" + getString(R.string.notelistview_abstract) + "]:" + Class_Relative.decryptDES(cursor.getString(2)));

                    map.put("time", cursor.getString(3));

                    list.add(map);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        noteDB.close();

        return list;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Passes the plain title shown in the tapped row; ReadNoteView encrypts it again to find
        // the note.
        Intent intent = new Intent(NoteListView.this, ReadNoteView.class);
        intent.putExtra("title", ((TextView) v.findViewById(R.id.note_name)).getText());
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Ids 1 and 2 match the cases in onOptionsItemSelected.
        menu.add(0, 1, 0, R.string.notelistview_add_note);
        menu.add(0, 2, 0, R.string.notelistview_clear_all);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case 1:
                Intent intent = new Intent(this, EditNoteView.class);
                startActivity(intent);
                break;

            case 2:
                Dialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.editnoteview_alert)
                        .setMessage(R.string.notelistview_clear_all_confirm)
                        .setPositiveButton(R.string.global_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialogInterface, int i) {
                                        // The always-true condition deletes every note; the export
                                        // and rebuild then reflect the empty store.
                                        noteDB.Del(" 1=1 ");
                                        Class_FileHelper.exportDBNote(NoteListView.this);

                                        refreshListItems();
                                    }
                                })
                        .setNegativeButton(R.string.global_cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                    }
                                }).create();

                dialog.show();
                noteDB.close();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        // The pressed position indexes list directly because the adapter was built from this same
        // list.
        String title = list.get(menuInfo.position).get("name").toString();

        switch (item.getItemId()) {
            case 1:
                intent = new Intent(NoteListView.this, ReadNoteView.class);
                intent.putExtra("title", title);
                startActivity(intent);
                break;
            case 2:
                intent = new Intent(NoteListView.this, EditNoteView.class);
                intent.putExtra("title", title);
                startActivity(intent);
                break;
            case 3:
                try {
                    // Stored titles are encrypted, so the plain title is encrypted to match the
                    // row to delete.
                    noteDB.Del(" note_title = '"
                            + Class_Relative.encryptDES(title) + "'");
                    Class_FileHelper.exportDBNote(NoteListView.this);
                    noteDB.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                refreshListItems();
                break;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }
}
