/*
 * Lays out photo attachments as a header row followed by one row per Image in a RecyclerView
 * arranged with SuperSLiM sections. setImages flattens the images into PhotoRow entries and
 * records the position of their section's header. getItemViewType and onCreateViewHolder pick the
 * header or photo layout from that flag. onBindViewHolder fills the row and sets GridSLM layout
 * params so the layout manager places each row under its header. The failed flag, fixed at
 * construction, decides the header's icon, colours and message, and taps on its status button go
 * to statusClickListener.
 */
package edu.evralix.android.apps.traveler.util.adapters;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.thetravelerapp.library.imagepicker.model.Image;
import com.tonicartos.superslim.GridSLM;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.objects.Header;
import edu.evralix.android.apps.traveler.ui.widget.BezelImageView;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.SystemUtils;
import edu.evralix.android.apps.traveler.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for photo attachments.
 */
public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {

    private List<Image> images;
    private boolean failed;
    private View.OnClickListener statusClickListener;
    private AppCompatActivity activity;
    /**
     * Flattened display list: a header row followed by photo rows, indexed by adapter position.
     */
    private final ArrayList<PhotoRow> rows;


    public PhotoAdapter(AppCompatActivity context, boolean failed) {
        this.activity = context;
        this.failed = failed;
        this.images = new ArrayList<>();
        this.rows = new ArrayList<>();
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // View type 0 marks a header row (see getItemViewType); every other value inflates the
        // photo layout.
        if(viewType == 0) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_photo_add_header, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_photo_add, parent, false);
        }
        return new PhotoViewHolder(view);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onBindViewHolder(PhotoViewHolder viewHolder, int position) {
        PhotoRow row = rows.get(position);
        View view = viewHolder.itemView;
        if(row != null) {
            if(row.isHeader) {
                Header header = row.header;
                if(header != null) {
                    // The failed flag picks the icon, tint, ripple colour and message, so one
                    // adapter instance always shows a single outcome.
                    viewHolder.statusButton.setImageResource(failed ? R.drawable.ic_error : R.drawable.ic_success);
                    viewHolder.statusButton.setBackgroundTintList(failed ? ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.fab_normal_1))
                            : ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.fab_success)));
                    viewHolder.statusButton.setRippleColor(failed ? ContextCompat.getColor(activity, R.color.fab_pressed_1) :
                            ContextCompat.getColor(activity, R.color.fab_success_pressed));
                    viewHolder.statusButton.setOnClickListener(statusClickListener);
                    // The extra FAB touch listener is attached only when SystemUtils reports API
                    // 21 or higher.
                    if(SystemUtils.isSdkAtLeast21()) {
                        viewHolder.statusButton.setOnTouchListener(ViewUtils.createFabTouchListener(activity, viewHolder.statusButton));
                    }
                    // The header shows a status message chosen by failed, not the text stored in
                    // the row's Header.
                    ViewUtils.setTextOrHide(viewHolder.headerView, failed ? activity.getString(R.string.content_photo_add_failed) : activity.getString(R.string.content_photo_add_success));
                }

            } else {
                Image attachment = row.image;
                if(attachment != null) {

                    ViewUtils.setTextOrHide(viewHolder.nameView, attachment.getName());
                    // A date taken of -1 or less is treated as unknown and shown as empty text, so
                    // a recycled row does not keep an earlier date.
                    if(attachment.getDateTaken() > -1) {
                        ViewUtils.setTextOrHide(viewHolder.dateTakenView, DateTimeUtils.formatDate(attachment.getDateTaken(), "MMM d, yyyy"));
                    } else {
                        ViewUtils.setTextOrHide(viewHolder.dateTakenView, "");
                    }
                    if(!TextUtils.isEmpty(attachment.getPath())) {
                        Glide.with(viewHolder.itemView.getContext())
                                .load("file://" + attachment.getPath())
                                .placeholder(R.drawable.media_placeholder_photo)
                                .crossFade()
                                .dontAnimate()
                                .centerCrop()
                                .into(viewHolder.imageView);
                    }
                }
            }

            // Every row gets SuperSLiM params: LinearSLM as the section layout and the adapter
            // position of the section's header as its first position. Headers also span the full
            // width, centred with automatic side margins.
            GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(view.getLayoutParams());

            if (row.isHeader) {
                lp.headerDisplay = Gravity.CENTER_HORIZONTAL;
                lp.width = GridSLM.LayoutParams.MATCH_PARENT;

                lp.headerEndMarginIsAuto = true;

                lp.headerStartMarginIsAuto = true;
            }

            lp.setSlm(com.tonicartos.superslim.LinearSLM.ID);
            lp.setFirstPosition(row.position);
            view.setLayoutParams(lp);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Header rows map to view type 0 and photo rows to 1, matching the layouts chosen in
        // onCreateViewHolder.
        return (!rows.get(position).isHeader) ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    /**
     * Rebuilds rows from scratch. A null or empty list yields zero rows, with no header.
     */
    public void setImages(List<Image> images) {
        this.rows.clear();
        this.images.clear();
        if(images != null && !images.isEmpty()) {
            this.images.addAll(images);
        }
        int rowCount = 0;
        int section = -1;
        int primeSlot = 0;
        // Only i == 0 opens a section, so all images fall under one header at position 0, in
        // section 0. For example, three images give four rows: the header at 0, then photos at 1
        // to 3, each with first position 0.
        for(int i = 0; i < this.images.size(); i++) {
            if(i == 0) {
                section++;
                section %= 2;
                // primeSlot is the header's own adapter index: images before it (i) plus headers
                // already added (rowCount).
                primeSlot = i + rowCount;
                rowCount++;

                Header header = new Header();
                header.setFirstLine("first line");
                rows.add(new PhotoRow(null, header, true, section, primeSlot));
            }
            rows.add(new PhotoRow(this.images.get(i), null, false, section, primeSlot));
        }
        notifyDataSetChanged();
    }

    public void setStatusClickListener(View.OnClickListener statusClickListener) {
        this.statusClickListener = statusClickListener;
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder {

        private TextView headerView;
        private TextView nameView;
        private TextView dateTakenView;
        private BezelImageView imageView;
        private FloatingActionButton statusButton;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
            dateTakenView = (TextView) itemView.findViewById(R.id.date_taken);
            imageView = (BezelImageView) itemView.findViewById(R.id.image);
            headerView = (TextView) itemView.findViewById(R.id.header);
            statusButton = (FloatingActionButton) itemView.findViewById(R.id.status);
        }
    }

    /**
     * One display row: either a header or an image, the section index, and the adapter position of
     * its section's header.
     */
    private static class PhotoRow {
        public Image image;
        public Header header;
        boolean isHeader;
        int section;
        int position;

        PhotoRow(Image image, Header header, boolean isHeader, int section, int position) {
            this.isHeader = isHeader;
            this.image = image;
            this.header = header;
            this.section = section;
            this.position = position;
        }
    }
}
