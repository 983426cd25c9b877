/*
 * Shows alerts in one RecyclerView list split into system messages, active alerts and ended
 * alerts. setAlerts flattens the three lists into rows, placing a header's string resource id
 * before each non-empty section, and the Java type of a row then picks the view type and holder.
 * Alert rows show an icon and background colour from ImageMapper, the event name, a location name
 * from the alerts manager and the sent time formatted in the alert's own language. A tap reports
 * the row's current position and its alert to the listener.
 */
package com.zalvovo.alertable.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvovo.alertable.AlertableApp;
import com.zalvovo.alertable.R;
import com.zalvovo.alertable.api.model.AlertsResponse;
import com.zalvovo.alertable.utils.ImageMapper;
import com.zalvovo.alertable.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.threeten.bp.ZoneId;
import org.threeten.bp.format.DateTimeFormatter;

/**
 * One list in three sections (system messages, active, ended), each under a header and left out
 * when empty.
 */
public class AlertsAllAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position, AlertsResponse.Alert alert);
    }

    /**
     * View types; getItemViewType chooses between them by whether a row is an Integer.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ALERT = 1;

    private final Context context;
    private final OnItemClickListener listener;
    // Each row is either a header's string resource id (Integer) or an alert.
    private final List<Object> rows = new ArrayList<>();

    public AlertsAllAdapter(Context context, List<AlertsResponse.Alert> adminMessages, List<AlertsResponse.Alert> activeAlerts,
                            List<AlertsResponse.Alert> inactiveAlerts, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        setAlerts(adminMessages, activeAlerts, inactiveAlerts);
    }

    /**
     * Rebuilds all rows and refreshes the whole list; none of the three lists may be null, since
     * addSection calls isEmpty on each.
     */
    public void setAlerts(List<AlertsResponse.Alert> adminMessages, List<AlertsResponse.Alert> activeAlerts, List<AlertsResponse.Alert> inactiveAlerts) {
        rows.clear();
        addSection(R.string.section_system_messages, adminMessages);
        addSection(R.string.section_active_alerts, activeAlerts);
        addSection(R.string.section_ended_alerts, inactiveAlerts);
        notifyDataSetChanged();
    }

    private void addSection(int titleId, List<AlertsResponse.Alert> alerts) {
        // An empty section gets no header either. Example: 0 admin messages, 2 active and 1 ended
        // give 5 rows: active header, 2 alerts, ended header, 1 alert.
        if (alerts.isEmpty()) return;
        rows.add(titleId);
        rows.addAll(alerts);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Works because rows only ever hold Integer header ids and Alert objects, so anything that
        // is not an Integer is an alert.
        return rows.get(position) instanceof Integer ? TYPE_HEADER : TYPE_ALERT;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            return new HeaderViewHolder(inflater.inflate(R.layout.list_item_section_header, parent, false));
        }
        return new AlertViewHolder(inflater.inflate(R.layout.list_item_alert, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).title.setText((Integer) rows.get(position));
            return;
        }
        final AlertViewHolder alertHolder = (AlertViewHolder) holder;
        final AlertsResponse.Alert alert = (AlertsResponse.Alert) rows.get(position);
        // The alert's language picks both the date pattern, read from that language's resources,
        // and the formatter's locale.
        String language = alert.getAlertLanguage();

        alertHolder.iconGroup.setBackgroundColor(ImageMapper.getAlertImageBackgroundColor(context, alert));
        alertHolder.icon.setImageResource(ImageMapper.getAlertResourceId(context, alert.getCode(), alert.isCritical(), alert.isActive()));
        alertHolder.title.setText(StringUtils.capitalizeWords(alert.getEvent()));
        alertHolder.location.setText(AlertableApp.getAlertsManager().getAlertLocationName(alert));

        // Stays empty when the alert has no sent time, so a recycled row shows no old time.
        String time = "";
        if (alert.sent != null) {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(StringUtils.getLocalizedString(context, language, R.string.alert_date_format))
                    .withZone(ZoneId.systemDefault()).withLocale(new Locale(language));
            // sent must be ISO zoned date-time text with date, time and offset, or parse throws;
            // the instant is then printed in the device's default zone.
            time = formatter.format(DateTimeFormatter.ISO_ZONED_DATE_TIME.parse(alert.sent));
        }
        alertHolder.time.setText(time);

        alertHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than captured at bind, so it stays
                // correct after rows move without a rebind.
                listener.onItemClick(alertHolder.getAdapterPosition(), alert);
            }
        });
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        HeaderViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.section_title);
        }
    }

    static class AlertViewHolder extends RecyclerView.ViewHolder {
        final View iconGroup;
        final ImageView icon;
        final TextView title;
        final TextView location;
        final TextView time;

        AlertViewHolder(View itemView) {
            super(itemView);
            iconGroup = itemView.findViewById(R.id.alert_icon_group);
            icon = itemView.findViewById(R.id.alert_icon);
            title = itemView.findViewById(R.id.alert_title);
            location = itemView.findViewById(R.id.alert_location);
            time = itemView.findViewById(R.id.alert_time);
        }
    }
}
