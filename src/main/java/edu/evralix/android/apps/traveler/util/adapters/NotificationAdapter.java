/*
 * Lists notifications, each with an icon or image, its sent time and its message. Rows come from
 * setNotifications, which copies the list and rebinds all rows. The bind step picks the image by
 * checking the media type first and the media GUID second. A tap calls the listener with the row's
 * adapter position, and getNotification turns that position back into the notification.
 */
package edu.evralix.android.apps.traveler.util.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.objects.Notification;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.FileUtils;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.AppConstants.FileExtension;
import edu.evralix.android.apps.traveler.util.AppConstants.ResourceType;

import java.util.ArrayList;
import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(View view, int position );
    }

    /**
     * Filled only by copying in setNotifications and emptied by clear.
     */
    private List<Notification> notifications;
    private OnItemClickListener itemClickListener;

    public NotificationAdapter() {
        this.notifications = new ArrayList<>();
    }

    @Override
    public NotificationAdapter.NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_notification, parent, false);
        return new NotificationViewHolder(view);
    }

    public class NotificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView dateView;
        private TextView messageView;
        private ImageView imageView;
        public NotificationViewHolder(View itemView) {
            super(itemView);
            dateView = (TextView)itemView.findViewById(R.id.date);
            messageView = (TextView)itemView.findViewById(R.id.message);
            imageView = (ImageView)itemView.findViewById(R.id.image);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns -1 when the row has no current position, and
            // getNotification cannot accept that value.
            if (itemClickListener != null)
                itemClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int position) {
        Notification item = notifications.get(position);
        if (item != null){
            // Order matters: the fixed-icon types win even when a media GUID is set, and only
            // other types fall through to the thumbnail check.
            if (item.getMediaTypeId() == ResourceType.JOIN_TRIP.getValue()) {
                holder.imageView.setImageResource(R.drawable.ic_notification_join_trip_dark);
            }
            else if (item.getMediaTypeId() == ResourceType.RATE_APP.getValue()) {
                holder.imageView.setImageResource(R.drawable.ic_notification_help_dark);
            }
            else if (!TextUtils.isEmpty(item.getMediaGuid())) {
                // The thumbnail location is built by FileUtils from the THUMBNAIL resource type,
                // the GUID and the JPG extension, so the notification stores no path of its own.
                String thumbPath = FileUtils.getNormalizedPath(ResourceType.THUMBNAIL, item.getMediaGuid(), FileExtension.JPG);
                // Loaded as a local file. The notification's updated date is the cache signature,
                // so a changed notification reloads instead of reusing the cached bitmap.
                Glide.with(holder.itemView.getContext())
                        .load("file://" + thumbPath)
                        .placeholder(R.drawable.ic_placeholder_notification)
                        .crossFade()
                        .dontAnimate()
                        .centerCrop()
                        .signature(new com.bumptech.glide.signature.StringSignature(Long.toString(item.getUpdatedDate())))
                        .into(holder.imageView);
            }
            else {
                // Cancels any load still pending on this recycled view and blanks it, so the image
                // of a previously bound notification cannot appear on this row.
                Glide.clear(holder.imageView);
                holder.imageView.setImageDrawable(null);
            }
            // The pattern gives the abbreviated month, day, year and 12-hour clock time with an
            // AM/PM marker.
            ViewUtils.setTextOrHide(holder.dateView, DateTimeUtils.formatDate(item.getSentDate(), "MMM d, yyyy h:mm a"));
            ViewUtils.setTextOrHide(holder.messageView, item.getMessageBody());

        }
    }
    @Override
    public int getItemCount() {
        return notifications.size();
    }

    public Notification getNotification(int position) {
        return notifications.get(position);
    }

    public void setNotifications(List<Notification> notifications) {
        this.notifications.clear();
        this.notifications.addAll(notifications);
        notifyDataSetChanged();
    }
    public void clear() {
        this.notifications.clear();
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }
}
