package edu.evralix.android.apps.traveler.util.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import edu.evralix.android.apps.traveler.util.ViewUtils;

/**
 * This class is a RecyclerView wrapper for presenting a single-choice selection list.
 */
public class SingleChoiceAdapter extends RecyclerView.Adapter {
    private String[] items;
    private int layoutResId;
    /**
     * A value of -1 means nothing is selected, and every row is then shown unchecked.
     */
    private int selectedPosition = -1;
    private OnItemClickListener listener;

    /**
     * The layout must contain a CheckedTextView with id android.R.id.text1, which the holder looks
     * up. The array is used as given and indexed directly by position.
     */
    public SingleChoiceAdapter(String[] items, int layoutResId) {
        this.items = items;
        this.layoutResId = layoutResId;
    }

    // Binds a recycled holder through the typed method below.
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((CheckViewHolder) holder, position);
    }

    public SingleChoiceAdapter.CheckViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutResId, parent, false);
        return new CheckViewHolder(view);
    }

    public void onBindViewHolder(SingleChoiceAdapter.CheckViewHolder holder, int position) {
        //need to reset it to false; otherwise, if you check something,
        //then scroll down and then scroll up again, the top item is still checked.
        //this behavior is caused by the view recycling of recyclerview
        holder.label.setChecked(false);
        if (selectedPosition > -1) {
            holder.label.setChecked(selectedPosition == position);
        }

        if (!TextUtils.isEmpty(items[position])) {
            ViewUtils.setTextOrHide(holder.label, items[position]);
        } else {
            holder.label.setText("");
        }
    }

    // Number of items in the list.
    @Override
    public int getItemCount() {
        return items.length;
    }

    /**
     * Only stores the index. Rows show it the next time they are bound.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    //region Classes

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public class CheckViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private CheckedTextView label;

        public CheckViewHolder(View view) {
            super(view);
            label = (CheckedTextView) view.findViewById(android.R.id.text1);
            // The whole row is clickable, not just the label.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // getAdapterPosition() is the holder's position in the adapter
                listener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    //endregion
}
