/*
 * Shows one row per file being encrypted, with its path, a progress bar and a status drawn from
 * that entry's state, packing flag and error code. The list is held by reference, so entries
 * changed through updateData or by the owner show up the next time rows are drawn. Rows are
 * recycled through a ViewHolder kept in each view's tag.
 */
package cn.talvirix.fof.explorer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.talvirix.fof.R;

import java.util.ArrayList;

public class Adapter_Encrypt_info extends BaseAdapter {
    private ArrayList<Class_Encrypt_File_Info> select_item;
    private LayoutInflater layoutInflater;
    /**
     * Messages for error codes 0 to 5, in the order of the error_code_1 to error_code_6 resources.
     */
    private String[] errorReasonStrings;

    public Adapter_Encrypt_info(Context ctx, ListView listView, ArrayList<Class_Encrypt_File_Info> select_item) {
        this.select_item = select_item;
        this.layoutInflater = LayoutInflater.from(ctx);

        errorReasonStrings = new String[] {
                ctx.getString(R.string.error_code_1),
                ctx.getString(R.string.error_code_2),
                ctx.getString(R.string.error_code_3),
                ctx.getString(R.string.error_code_4),
                ctx.getString(R.string.error_code_5),
                ctx.getString(R.string.error_code_6),
        };
    }

    public void updateData(int position, Class_Encrypt_File_Info efi) {
        // Replaces one entry without notifying the list, so the row changes only when the caller
        // requests a redraw.
        select_item.set(position, efi);
    }

    public int getCount() {
        return select_item.size();
    }

    public Object getItem(int position) {
        return select_item.get(position);
    }

    public long getItemId(int position) {
        // Positions serve as ids, so ids move when entries shift.
        return position;
    }

    static class ViewHolder {
        TextView tv_info;
        TextView tv_state_info;
        ImageView im;
        ProgressBar pb;
        ProgressBar cycle;
    }

    public View getView(int position, View convertView, ViewGroup viewg) {
        ViewHolder holder = null;
        // Inflates and caches the child views only for a new row; a recycled view reuses the
        // holder from its tag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_encrypting, null);

            holder = new ViewHolder();
            holder.tv_info = (TextView) convertView.findViewById(R.efi.efi_info);
            holder.tv_state_info = (TextView) convertView.findViewById(R.efi.efi_info_state);
            holder.pb = (ProgressBar) convertView.findViewById(R.efi.efi_progress);
            holder.im = (ImageView) convertView.findViewById(R.efi.efi_img);
            holder.cycle = (ProgressBar) convertView.findViewById(R.efi.efi_cycle);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String path = select_item.get(position).info;
        int state = select_item.get(position).state;

        // When info is null, nothing on the row is set.
        if(path != null) {
            holder.pb.setProgress(select_item.get(position).progress);
            holder.tv_info.setText(path);

            // The packing flag overrides the state: the spinner shows and the state icon is
            // hidden.
            if(select_item.get(position).show) {
                // packing
                holder.cycle.setVisibility(View.VISIBLE);
                holder.im.setVisibility(View.INVISIBLE);
                holder.tv_state_info.setText(R.string.adapter_encrypt_info_folder_packing);
            } else {
                holder.cycle.setVisibility(View.INVISIBLE);
                holder.im.setVisibility(View.VISIBLE);

                // State 1 encrypting, 2 done, 3 failed; any other value counts as waiting.
                switch (state) {
                    case 1:
                        // encrypting
                        holder.im.setImageResource(R.drawable.encrypt_waiting);
                        // While encrypting, the spinner stands in for the waiting icon, which is
                        // set but hidden.
                        holder.cycle.setVisibility(View.VISIBLE);
                        holder.im.setVisibility(View.INVISIBLE);
                        holder.tv_state_info.setText(R.string.adapter_encrypt_info_file_encoding);
                        break;
                    case 2:
                        // success
                        holder.im.setImageResource(R.drawable.encrypt_end);
                        holder.tv_state_info.setText(R.string.adapter_encrypt_info_file_encode_ok);
                        break;
                    case 3:
                        // error
                        holder.im.setImageResource(R.drawable.encrypt_error);
                        // error_code is an index into errorReasonStrings, so code 0 shows the
                        // error_code_1 message and values outside 0 to 5 throw.
                        holder.tv_state_info.setText(errorReasonStrings[select_item.get(position).error_code]);
                        break;
                    default:
                        holder.im.setImageResource(R.drawable.encrypt_waiting);
                        holder.tv_state_info.setText(R.string.adapter_encrypt_info_waiting_todo);
                        break;
                }
            }
        }

        return convertView;
    }

}
