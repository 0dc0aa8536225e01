package com.rendara.proactivanet.androidagent.warnings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rendara.proactivanet.androidagent.R;
import com.rendara.proactivanet.androidagent.settings.Config;

import java.util.List;

public class WarningsListAdapter extends RecyclerView.Adapter<WarningsListAdapter.ViewHolder> {

    private List<Warning> warningList;

    private Context mContext;
    private ItemClickListener mClickListener;



    public WarningsListAdapter(Context context, List<Warning> warnings) {
        mContext = context;
        warningList = warnings;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_warning, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Warning warning = warningList.get(position);

        holder.title.setText(warning.getTitle());

        holder.description.setText(warning.getDescription());

        // Warnings with id 99999 get neither an ignore button nor a row click listener.
        if (warning.getIdWarning() != 99999) {
            holder.ignoreButton.setVisibility(View.VISIBLE);
            // The listener captures the position at bind time, so it is rebound whenever the
            // holder is reused.
            holder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Row clicks do nothing until a listener has been set.
                    if (mClickListener != null) mClickListener.onWarningItemClick(position);
                }
            });

            //COMPROBAR SI LA ADVERTENCIA YA ESTÁ DESACTIVADA
            if (!isIgnoreActive(warning.getIdWarning()) && warning.getIdWarning() != 99999) {
                // Text, enabled state and listener are all set again on every bind because holders
                // are recycled and would otherwise keep another warning's state.
                holder.ignoreButton.setText(mContext.getResources().getString(R.string.warnings_ignore));
                holder.ignoreButton.setEnabled(true);

                holder.ignoreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Without a listener the click changes nothing, so the button only shows
                        // "ignored" once the ignore is actually reported.
                        if (mClickListener != null) {
                            holder.ignoreButton.setText(mContext.getResources().getString(R.string.warnings_ignored));
                            holder.ignoreButton.setEnabled(false);
                            mClickListener.onWarningIgnoreItemClick(position, warning.getIdWarning());
                        }
                    }
                });
            } else {
                holder.ignoreButton.setText(mContext.getResources().getString(R.string.warnings_ignored));
                holder.ignoreButton.setEnabled(false);
            }
        }else{
            holder.ignoreButton.setVisibility(View.GONE);
            // A recycled holder may still hold another warning's row listener
            holder.linearLayout.setOnClickListener(null);
        }
    }

    /**
     * Maps a warning id to its ignore flag in Config. Ids not listed, including 99999, always
     * count as not ignored.
     */
    private boolean isIgnoreActive(int idWarning) {
        Config config = Config.getInstance();

        switch (idWarning) {
            case 2:
                return config.isGetAccountsPermissionIgnored();
            case 3:
                return config.isReadContactsPermissionIgnored();
            case 9:
                return config.isReadPhoneStatePermissionIgnored();
            case 10:
                return config.isCameraPermissionIgnored();
            case 13:
                return config.isCoarseLocationPermissionIgnored();
            case 14:
                return config.isFineLocationPermissionIgnored();
            case 15:
                return config.isWriteExternalPermissionIgnored();
            case 16:
                return config.isAdminPermissionIgnored();
            case 17:
                return config.isStatsPermissionIgnored();
            case 18:
                return config.isBatteryPermissionIgnored();
            case 20:
                return config.isBackgroundLocationPermissionIgnored();
            case 21:
                return config.isPermissionsAutoResetIgnored();
            default:
                return false;
        }
    }

    @Override
    public int getItemCount() {
        return warningList.size();
    }

    /**
     * Views are looked up once per holder and reused across binds.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout linearLayout;
        public TextView title;
        public TextView description;
        public Button ignoreButton;


        public ViewHolder(View view) {
            super(view);
            linearLayout = (LinearLayout) view.findViewById(R.id.linearWarningItem);
            title = (TextView) view.findViewById(R.id.item_warning_title);
            description = (TextView) view.findViewById(R.id.item_warning_description);
            ignoreButton = (Button) view.findViewById(R.id.item_warning_button);
        }
    }

    /**
     * May be called after the adapter is attached; passing null turns off both row and ignore
     * clicks.
     */
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onWarningItemClick(int position);
        void onWarningIgnoreItemClick(int position, int warnignId);
    }



}
