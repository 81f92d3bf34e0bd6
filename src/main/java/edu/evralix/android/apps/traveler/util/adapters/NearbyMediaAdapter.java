/*
 * Shows a list of trip media items as tiles, each with a thumbnail or a type icon and, when no
 * image is requested, the item's title. The caller fills the adapter with setMedia or empties it
 * with clear; each replaces the internal list and asks RecyclerView to rebind every row.
 * onCreateViewHolder inflates one tile layout, and the holder looks up its views once.
 * onBindViewHolder then chooses what to draw from the media type id. A tap goes from the holder to
 * the single listener set with setOnItemClickListener, carrying the tile's adapter position.
 */
package edu.evralix.android.apps.traveler.util.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.AppConstants.ResourceType;

import java.util.ArrayList;
import java.util.List;

public class NearbyMediaAdapter extends  RecyclerView.Adapter<NearbyMediaAdapter.NearbyMediaViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(View view, int position );
    }

    /**
     * Owned by the adapter: setMedia copies entries in rather than keeping the caller's list, so
     * later changes to that list are not shown until setMedia is called again.
     */
    private List<MediaToTripPerson> media;
    /**
     * Optional; while it is null, taps are ignored.
     */
    private OnItemClickListener itemClickListener;

    public NearbyMediaAdapter() {
        this.media = new ArrayList<>();
    }

    @Override
    public NearbyMediaAdapter.NearbyMediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_nearby_media, parent, false);
        return new NearbyMediaViewHolder(view);
    }

    /**
     * Holds the three views a tile binds to. They are found once at creation, so binding does not
     * search the layout again, and the whole tile is the click target.
     */
    public class NearbyMediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameView;
        private ImageView thumbView;
        private FrameLayout thumbContainer;
        public NearbyMediaViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView)itemView.findViewById(R.id.media_name);
            thumbView = (ImageView)itemView.findViewById(R.id.media_thumb);
            thumbContainer = (FrameLayout)itemView.findViewById(R.id.media_thumb_container);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the data is
            // changing, so listeners should check the position before using it.
            if (itemClickListener != null)
                itemClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    @Override
    public void onBindViewHolder(NearbyMediaViewHolder holder, int position) {
        MediaToTripPerson item = media.get(position);

        if (item != null){

            // Chooses the placeholder shown while a load runs: photo by default, replaced for
            // sketches and videos. Only the Glide requests below use it.
            int placeholderResId = R.drawable.media_placeholder_photo;
            if (item.media.getMediaTypeId() == ResourceType.SKETCH.getValue()) {
                placeholderResId = R.drawable.media_placeholder_sketch;
            } else if (item.media.getMediaTypeId() == ResourceType.VIDEO.getValue()) {
                placeholderResId = R.drawable.media_placeholder_video;
            }
            boolean isBroken = false;
            // Photos load the full image from their own path. isBroken starts true and is cleared
            // only once a non-empty path is found, so an empty path and an exception thrown while
            // building the request both end in the fallback below.
            if (item.media.getMediaTypeId() == ResourceType.PHOTO.getValue()) {
                isBroken = true;
                try {
                    if (!TextUtils.isEmpty(item.media.getPath())) {
                        isBroken = false;
                        Glide.with(holder.itemView.getContext())
                                .load("file://" + item.media.getPath())
                                .placeholder(placeholderResId)
                                .crossFade()
                                .dontAnimate()
                                .centerCrop()
                                .signature(new com.bumptech.glide.signature.StringSignature(Long.toString(item.media.getUpdatedDate())))
                                .into(holder.thumbView);
                    }
                } catch (Exception ex) {
                    isBroken = true;
                }
                // Without an image the title is the only way to tell tiles apart, so it is shown;
                // once an image has been requested, the title is hidden.
                if (isBroken) {
                    holder.thumbView.setImageResource(R.drawable.media_placeholder_photo);
                    ViewUtils.setTextOrHide(holder.nameView,item.media.getMediaTitle());
                } else {
                    holder.nameView.setVisibility(View.GONE);
                }
                holder.thumbView.setVisibility(View.VISIBLE);
                holder.thumbView.setContentDescription(item.media.getMediaTitle());
            }
            else
            if (item.media.getMediaTypeId() == ResourceType.SKETCH.getValue() || item.media.getMediaTypeId() == ResourceType.VIDEO.getValue()) {
                isBroken = true;
                try {
                    if (!TextUtils.isEmpty(item.media.getThumbnailPath())) {
                        isBroken = false;
                        Glide.with(holder.itemView.getContext())
                                .load("file://" + item.media.getThumbnailPath())
                                .placeholder(placeholderResId)
                                .crossFade()
                                .dontAnimate()
                                .centerCrop()
                                .signature(new com.bumptech.glide.signature.StringSignature(Long.toString(item.media.getUpdatedDate())))
                                .into(holder.thumbView);
                    }
                } catch (Exception ex) {
                    isBroken = true;
                }
                if (isBroken) {
                    // Picks the fallback icon per type, the same choice as placeholderResId above.
                    if (item.media.getMediaTypeId() == ResourceType.SKETCH.getValue()) {
                        holder.thumbView.setImageResource(R.drawable.media_placeholder_sketch);
                    } else if (item.media.getMediaTypeId() == ResourceType.VIDEO.getValue()) {
                        holder.thumbView.setImageResource(R.drawable.media_placeholder_video);
                    }
                    ViewUtils.setTextOrHide(holder.nameView,item.media.getMediaTitle());
                } else {
                    holder.nameView.setVisibility(View.GONE);
                }
                holder.thumbView.setVisibility(View.VISIBLE);
                holder.thumbView.setContentDescription(item.media.getMediaTitle());
            } else {
                // The remaining types never load an image; they show a fixed icon plus the title.
                // A type id that matches none of these leaves the icon the view already had.
                if (item.media.getMediaTypeId() == ResourceType.AUDIO.getValue()) {
                    holder.thumbView.setImageResource(R.drawable.media_placeholder_audio);
                } else if (item.media.getMediaTypeId() == ResourceType.MAP_MARKER.getValue()) {
                    holder.thumbView.setImageResource(R.drawable.media_placeholder_marker);
                } else if (item.media.getMediaTypeId() == ResourceType.TEXT_NOTE.getValue()) {
                    holder.thumbView.setImageResource(R.drawable.media_placeholder_note);
                }
                ViewUtils.setTextOrHide(holder.nameView,item.media.getMediaTitle());
            }
            // Set on every bind because holders are reused between rows.
            holder.thumbContainer.setVisibility(View.VISIBLE);

        }
    }
    @Override
    public int getItemCount() {
        return media.size();
    }
    /**
     * Replaces the whole content; a null list makes addAll throw NullPointerException.
     */
    public void setMedia(List<MediaToTripPerson> media) {
        this.media.clear();
        this.media.addAll(media);
        notifyDataSetChanged();
    }
    public void clear() {
        this.media.clear();
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }
}
