/*
 * Binds each UserLocation of a list it shares with its owner to one row. Row taps and remove taps
 * go to an OnItemClickListener with the row's current position. labelFor resolves the label line,
 * which is hidden when nothing resolves, and an empty subtitle is hidden the same way. The adapter
 * itself never changes the list, so the owner must notify it after adding, removing or editing
 * entries.
 */
package com.zalvovo.alertable.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvovo.alertable.R;
import com.zalvovo.alertable.api.model.UserLocation;
import com.zalvovo.alertable.utils.LabelProvider;

import java.util.List;

/**
 * Rows of the user's locations: label (typed, else the template's text), title, subtitle and a
 * remove button. The list is the fragment's own, which calls notifyDataSetChanged after changes.
 */
public class UserLocationsRecyclerAdapter extends RecyclerView.Adapter<UserLocationsRecyclerAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemRemove(int pos, UserLocation userLocation);

        void onItemClick(int pos, UserLocation userLocation);

        void onCheckChanged(int pos, UserLocation userLocation);
    }

    private final Context context;
    /**
     * The very list object the caller passed, not a copy, so edits made to it show after a notify.
     */
    private final List<UserLocation> items;
    private final LabelProvider labelProvider;
    private final OnItemClickListener listener;

    public UserLocationsRecyclerAdapter(Context context, List<UserLocation> items,
                                        LabelProvider labelProvider, OnItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.labelProvider = labelProvider;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_user_location, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final UserLocation userLocation = items.get(position);
        // Example: a typed label "Home" wins over any template; a blank label with template key k
        // shows the provider's text for k; a blank label with "NONE" gives null, which hides the
        // line.
        String label = labelFor(userLocation, labelProvider);
        holder.label.setText(label);
        holder.label.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
        holder.title.setText(userLocation.title);
        holder.subTitle.setText(userLocation.subTitle);
        holder.subTitle.setVisibility(TextUtils.isEmpty(userLocation.subTitle) ? View.GONE : View.VISIBLE);
        // getAdapterPosition is read at tap time, so the position stays current after earlier rows
        // are removed; the UserLocation passed is the one bound here.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(holder.getAdapterPosition(), userLocation));
        holder.remove.setOnClickListener(v -> listener.onItemRemove(holder.getAdapterPosition(), userLocation));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** The typed label, else the template's text ("NONE" is no template), else null. */
    private static String labelFor(UserLocation userLocation, LabelProvider labelProvider) {
        if (!TextUtils.isEmpty(userLocation.label)) {
            return userLocation.label;
        }
        // With no provider, only a typed label can show.
        if (labelProvider != null && !userLocation.templateLabel.equals("NONE")) {
            // The key must be one the provider knows, since the returned Label is used directly.
            return labelProvider.getLabelByKey(userLocation.templateLabel).text;
        }
        return null;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView label;
        final TextView title;
        final TextView subTitle;
        final View remove;

        ViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.user_location_label);
            title = itemView.findViewById(R.id.user_location_title);
            subTitle = itemView.findViewById(R.id.user_location_subtitle);
            remove = itemView.findViewById(R.id.user_location_remove);
        }
    }
}
