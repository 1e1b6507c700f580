/*
 * Renders a list of DecryptItem entries, one row each, showing the name, a progress bar, and
 * either a spinner or a status icon with a status text. Rows are inflated once and reused through
 * ViewHolder. The items list belongs to the caller and is read on every getView, so a change
 * appears once the view asks for rows again.
 */
package cn.talvirix.fof;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * ListView适配器
 */
public class DecryptListAdapter extends BaseAdapter
{
	private LayoutInflater layoutInflater;
	/**
	 * The caller's list itself is kept, so changes the caller makes through its own reference show
	 * up here too.
	 */
	private ArrayList<DecryptItem> select_item;
	private String[] errorReasonStrings;


	public DecryptListAdapter(Context ctx, ListView listView, ArrayList<DecryptItem> selectedFile)
	{
		select_item = selectedFile;
		layoutInflater = LayoutInflater.from(ctx);
		// The order matters: the string at index n is the one shown for result_state n.
		errorReasonStrings = new String[] {
				ctx.getString(R.string.error_code_1),
				ctx.getString(R.string.error_code_2),
				ctx.getString(R.string.error_code_3),
				ctx.getString(R.string.error_code_4),
				ctx.getString(R.string.error_code_5),
				ctx.getString(R.string.error_code_6),
		};
	}

	/**
	 * 用传入的条目替换指定位置的数据
	 * 
	 * @param position
	 * @param efi
	 */
	public void updateData(int position, DecryptItem efi)
	{
		// Only replaces the item; the adapter does not ask the list view to redraw here.
		select_item.set(position, efi);
	}

	@Override
	public int getCount()
	{
		return select_item.size();
	}

	@Override
	public Object getItem(int position)
	{
		return select_item.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		// A new row is inflated and its child views are looked up once; a reused row gets them
		// back from its tag.
		if (convertView == null)
		{
			convertView = layoutInflater.inflate(R.layout.item_encrypting, null);
			holder = new ViewHolder();
			holder.tv_info = (TextView) convertView.findViewById(R.efi.efi_info);
			holder.tv_state_info = (TextView) convertView.findViewById(R.efi.efi_info_state);
			holder.pb = (ProgressBar) convertView.findViewById(R.efi.efi_progress);
			holder.im = (ImageView) convertView.findViewById(R.efi.efi_img);
			holder.cycle = (ProgressBar) convertView.findViewById(R.efi.efi_cycle);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		String path = select_item.get(position).name;
		int state = select_item.get(position).state;

		// A null name skips every update, so a reused row keeps whatever it showed last.
		if (path != null)
		{
				holder.pb.setProgress(select_item.get(position).progress);

				holder.tv_info.setText(path);
				// The show flag overrides the state, so a busy item always shows the spinner.
				if (select_item.get(position).show)
				{
					holder.cycle.setVisibility(View.VISIBLE);
					holder.im.setVisibility(View.INVISIBLE);
					holder.tv_state_info.setText(R.string.decrypt_state_ing);
				}
				else
				{
					holder.cycle.setVisibility(View.INVISIBLE);
					holder.im.setVisibility(View.VISIBLE);
					
					switch (state)
					{
					// State 1 looks like the show flag: the spinner hides the icon set just above
					// it.
					case 1:
						holder.im.setImageResource(R.drawable.encrypt_waiting);
						holder.cycle.setVisibility(View.VISIBLE);
						holder.im.setVisibility(View.INVISIBLE);
						holder.tv_state_info.setText(R.string.decrypt_state_ing);
						break;
					case 2:
						holder.im.setImageResource(R.drawable.encrypt_end);
						holder.tv_state_info.setText(R.string.decrypt_state_done);
						break;
					case 3:
						holder.im.setImageResource(R.drawable.encrypt_error);
						// For example, result_state 2 shows the third string; a value outside 0 to
						// 5 throws ArrayIndexOutOfBoundsException.
						holder.tv_state_info.setText(errorReasonStrings[select_item.get(position).result_state]);
						break;
					// State 0 and any unexpected value both show the waiting text.
					default:
						
						holder.im.setImageResource(R.drawable.encrypt_waiting);
						holder.tv_state_info.setText(R.string.decrypt_state_wait);
						break;
					}
				}
		}

		return convertView;
	}

	static class ViewHolder
	{
		TextView tv_info;	//显示文件名
		TextView tv_state_info;	//状态显示
		ImageView im;	//图片标识显示
		ProgressBar cycle;	//等待
		ProgressBar pb;	//进度条显示
	}
}
