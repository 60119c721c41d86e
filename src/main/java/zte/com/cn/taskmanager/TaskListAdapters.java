/*
 * Supplies the task list rows. ProcessListAdapter holds the same DetailProcess list the
 * TaskManager passed in and maps each entry to a row with icon, title, memory size and a kill
 * button. sortlist reorders that list in place by memory or by title, then refreshes the view.
 */
package zte.com.cn.taskmanager;

import android.content.pm.PackageManager;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class TaskListAdapters{	
	
	public static final class ProcessListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<DetailProcess> list;
		private PackageManager pm;
		private TaskManager ctx;
		public static String title=null;

		public ProcessListAdapter(TaskManager context,
                ArrayList<DetailProcess> list) {
			mInflater = LayoutInflater.from(context);
			this.list = list;
			ctx = context;
			pm = ctx.getPackageManager();
		}

		public int getCount() {
			return list.size();
		}

		/**
		 * Returns the position itself, not the DetailProcess at that position.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a fresh row and holder, so the content of convertView is never
			// reused.
			ViewHolder holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.list_main, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.list_icon);
			holder.text_name = (TextView) convertView
					.findViewById(R.id.list_name);
			holder.text_size = (TextView) convertView
					.findViewById(R.id.list_size);
			holder.btn_task_kill = (ImageButton) convertView
			                .findViewById(R.id.btn_kill_task);
			convertView.setTag(holder);
			final DetailProcess dp = list.get(position);
			convertView.setVisibility(View.VISIBLE);

			final ImageButton btnTaskKill = (ImageButton) convertView
					.findViewById(R.id.btn_kill_task);
			// A focusable button inside a list row would take the row's click and focus, so it is
			// made non-focusable to keep the row itself clickable.
			btnTaskKill.setFocusable(false);
			// remove kill button for system exception
			if (dp.cannotEndProcess()) {
				btnTaskKill.setVisibility(View.GONE);
			} else {
				btnTaskKill.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dp.kill();
					}
				});
			}
			holder.icon.setImageDrawable(dp.getIcon());
			holder.text_name.setText(dp.getTitle());
			ProcessInfo.PsRow proc = dp.getPsrow();
			if (proc == null) {
				holder.text_size.setText(R.string.memory_unknown);
			} else {
				// The memory figure is rounded up to a whole number and formatted as a byte count,
				// so 10.2 becomes 11 before formatSize.
				long size = (int) Math.ceil(proc.mem);
				holder.text_size.setText(" "+formatSize(size));
			}
			return convertView;
		}

		/**
		 * TaskManager.SORT_BY_MEM sorts by memory, largest first. Any other value sorts by title.
		 */
		public void sortlist(int flag) {
			if (flag == TaskManager.SORT_BY_MEM)
				Collections.sort(list, this.compareMEM);
			else
				Collections.sort(list, this.compareName);
			// The list is sorted in place, so the view has to be told the data changed before it
			// redraws its rows.
			notifyDataSetChanged();
		}

		public Comparator<Object> compareName = new Comparator<Object>() {
            // Titles are compared with a Chinese-locale collator rather than by raw character
            // codes.
            Comparator<Object> cmp = Collator.getInstance(Locale.CHINA);
			public int compare(Object object1, Object object2) {
				DetailProcess o1 = (DetailProcess) object1;
				DetailProcess o2 = (DetailProcess) object2;
				return cmp.compare(o1.getTitle(), o2.getTitle());
			}
		};

		public Comparator<Object> compareMEM = new Comparator<Object>() {
			public int compare(Object object1, Object object2) {
				DetailProcess o1 = (DetailProcess) object1;
				DetailProcess o2 = (DetailProcess) object2;
				// A process without a PsRow sorts after every process with one.
				if (o1.getPsrow() != null && o2.getPsrow() != null)
					if (o1.getPsrow().mem < o2.getPsrow().mem) {
						return 1;
					} else if (o1.getPsrow().mem > o2.getPsrow().mem) {
						return -1;
					} else {
						return 0;
					}
				else
					return (o1.getPsrow() == null ? 1 : 0) - (o2.getPsrow() == null ? 1 : 0);
			}
		};
		
		private String formatSize(long size) {
		return Formatter.formatFileSize(mInflater.getContext(), size);
		}
	}
	/**
	 * Holds the views of one row; getView sets it as that row's tag.
	 */
	private static class ViewHolder {
		ImageView icon;
		TextView text_name;
		TextView text_size;
		ImageButton btn_task_kill;
	}
}
