/*
 * Shows the RoomListModel's rows in a RecyclerView, using each row's item type as its view type to
 * pick between a profile header layout and a checkable room layout. The constructor registers the
 * adapter as the model's only change listener, so every rebuild of the model reloads the whole
 * list. Tapping a room flips the selected flag stored on that room's own info.
 */
package io.seltatro.seltatro_client.file_sharing;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

class RoomListViewAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements RoomListModel.DataChangeListener {
    static class ProfileNameItemViewHolder extends RecyclerView.ViewHolder {
        TextView profileNameView;

        public ProfileNameItemViewHolder(@NonNull View itemView) {
            super(itemView);
            profileNameView = itemView.findViewById(R.id.profileNameView);
        }
    }

    static class RoomItemViewHolder extends RecyclerView.ViewHolder {
        ImageView avatarView;
        CheckedTextView roomNameView;

        RoomItemViewHolder(@NonNull View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.imageView);
            roomNameView = itemView.findViewById(R.id.textView);
        }
    }

    private final RoomListModel model;

    RoomListViewAdapter(RoomListModel model) {
        this.model = model;
        this.model.setOnDataChangedListener(this);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder;
        // Any view type other than ROOM_ITEM gets the profile header layout.
        if (viewType == RoomListItem.ROOM_ITEM) {
            final View itemView = inflater.inflate(R.layout.room_item, parent, false);
            viewHolder = new RoomItemViewHolder(itemView);
        } else {
            final View itemView = inflater.inflate(R.layout.profile_name_item, parent, false);
            viewHolder = new ProfileNameItemViewHolder(itemView);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The casts rely on the holder type matching the item type, which holds because both come
        // from getItemViewType for the model item at this position.
        if (holder.getItemViewType() == RoomListItem.ROOM_ITEM)
            bindRoomItemViewHolder((RoomItemViewHolder) holder, position);
        if (holder.getItemViewType() == RoomListItem.PROFILE_NAME_ITEM)
            bindProfileNameItemViewHolder((ProfileNameItemViewHolder) holder, position);
    }

    private void bindRoomItemViewHolder(RoomItemViewHolder holder, int position) {
        final RoomItem item = (RoomItem) model.getItem(position);
        holder.avatarView.setImageBitmap(item.getAvatar());
        holder.roomNameView.setText(item.getRoomName());
        holder.roomNameView.setChecked(item.isSelected());
        // The listener is replaced on every bind and captures this bind's item, so a recycled view
        // toggles the room it currently shows. The checkmark is refreshed directly rather than
        // through a list notification.
        holder.roomNameView.setOnClickListener(view -> {
            item.setSelected(!item.isSelected());
            holder.roomNameView.setChecked(item.isSelected());
        });
    }

    private void bindProfileNameItemViewHolder(ProfileNameItemViewHolder holder, int position) {
        final ProfileNameItem item = (ProfileNameItem) model.getItem(position);
        holder.profileNameView.setText(item.getProfileName());
    }

    @Override
    public int getItemCount() {
        return model.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return model.getItem(position).getItemType();
    }

    @Override
    public void onDataChanged() {
        // Rebinds every visible row, since the model reports only that something changed, not
        // which rows.
        notifyDataSetChanged();
    }
}
