/*
 * Shows each tour category's name as one row in a RecyclerView and reports row taps to one
 * optional listener, which can turn the tapped position back into a category through getCategory.
 */
package edu.evralix.android.apps.traveler.util.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.objects.TourCategory;
import edu.evralix.android.apps.traveler.util.ViewUtils;

import java.util.List;

/**
 * Displays a list of tour categories
 */
public class TourCategoryFilterAdapter extends RecyclerView.Adapter<TourCategoryFilterAdapter.CategoryViewHolder> {
    /**
     * This is the caller's list itself, kept without copying, so changes the caller makes to it
     * show up once the caller notifies the adapter.
     */
    private List<TourCategory> categories;
    private OnCategoryClickListener listener;

    public TourCategoryFilterAdapter(List<TourCategory> categories) {
        this.categories = categories;
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameText;

        public CategoryViewHolder(View view) {
            super(view);

            nameText = (TextView) view.findViewById(R.id.name);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the row is
                // being removed or before layout settles, so a listener should check the position
                // before passing it to getCategory.
                listener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_tour_category, viewGroup, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int i) {
        TourCategory category = categories.get(i);
        // A null entry binds nothing, so a recycled row keeps whatever text its previous bind set.
        if (category != null) {
            ViewUtils.setTextOrHide(holder.nameText, category.getCategoryName());
        }
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    /**
     * Positions here match the list one to one because this adapter adds no header rows.
     */
    public TourCategory getCategory(int position) {
        return categories.get(position);
    }

    public void setOnCategoryClickListener(OnCategoryClickListener listener) {
        this.listener = listener;
    }

    public interface OnCategoryClickListener {
        void onItemClick(View view, int position);
    }
}
