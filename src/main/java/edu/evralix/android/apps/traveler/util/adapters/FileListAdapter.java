/*
 * Binds a list of FileInfo records to file rows in a RecyclerView, showing each file's name and
 * modified date, and, when selection is enabled, a checkbox per row. Which rows are ticked is kept
 * in checkedPositions, keyed by adapter position. Each holder writes to it when its checkbox
 * changes, and bind reads from it. replaceFiles swaps the whole list and resets the ticks. Row
 * taps go to an optional OnFileClickListener with the row's adapter position.
 */
package edu.evralix.android.apps.traveler.util.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.objects.FileInfo;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileViewHolder> {

    private List<FileInfo> files;
    private Activity activity;
    private boolean selectionEnabled;
    private OnFileClickListener listener;
    /**
     * Tick state keyed by adapter position rather than by file, so it stays valid only while the
     * list order is unchanged; a missing key reads as false.
     */
    private final SparseBooleanArray checkedPositions = new SparseBooleanArray();

    public FileListAdapter(Activity activity, boolean selectionEnabled) {
        this.activity = activity;
        this.selectionEnabled = selectionEnabled;
        this.files = new ArrayList<>();
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_file, parent, false);
        return new FileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FileViewHolder viewHolder, int position) {
        FileInfo info = files.get(position);
        if(info != null) {
            // The date line is the localized label, ": ", then the date formatted as "MMM d, yyyy
            // h:mm a", for example "Modified: Mar 4, 2015 9:07 PM" with an English label.
            ViewUtils.setTextOrHide(viewHolder.modifiedDateView, activity.getString(R.string.content_modified_date)
            + ": " + DateTimeUtils.formatDate(info.getModifiedDat(), "MMM d, yyyy h:mm a"));
            ViewUtils.setTextOrHide(viewHolder.nameView, info.getName());
            if(selectionEnabled) {
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                viewHolder.checkBox.setTag(R.id.checkbox, position);
                // Restores this position's tick on a recycled checkbox. The change listener then
                // fires with the current adapter position and writes back the same value.
                viewHolder.checkBox.setChecked(checkedPositions.get(position));
            }
        }
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    public FileInfo getFile(int position) {
        return files.get(position);
    }

    public void replaceFiles(List<FileInfo> files) {
        this.files.clear();
        this.files.addAll(files);
        // Ticks refer to positions in the old list, so they are dropped together with it.
        checkedPositions.clear();
        notifyDataSetChanged();
    }

    public void setListener(OnFileClickListener listener) {
        this.listener = listener;
    }

    public class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private CheckBox checkBox;
        private TextView modifiedDateView;
        private TextView nameView;

        public FileViewHolder(View itemView) {
            super(itemView);
            modifiedDateView = (TextView) itemView.findViewById(R.id.modified_date);
            nameView = (TextView) itemView.findViewById(R.id.name);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The holder reads its position when the event fires instead of capturing it
                    // at bind time, so a recycled holder writes to the row it now shows;
                    // NO_POSITION (pending layout or removal) is ignored.
                    int pos = getAdapterPosition();
                    if(pos != RecyclerView.NO_POSITION) {
                        checkedPositions.put(pos, isChecked);
                    }
                }
            });
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(listener != null) {
                // Passes getAdapterPosition() unchecked, so a listener may receive
                // RecyclerView.NO_POSITION.
                listener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    public interface OnFileClickListener {
        void onItemClick(View v, int position);
    }
}
