/*
 * Binds a list of Warning objects to item_warning rows, each showing a title, a description and an
 * ignore button. Row taps and ignore taps go to the ItemClickListener set through
 * setClickListener, along with the row's position. The ignore button's label and enabled state
 * come from the per-warning ignore flags read from the Config singleton. A warning whose id is
 * NO_WARNINGS is shown as a plain row with the button hidden and no row click.
 */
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
import com.rendara.proactivanet.androidagent.utils.Constants;

import java.util.List;

public class WarningsListAdapter extends RecyclerView.Adapter<WarningsListAdapter.ViewHolder> {

    /**
     * Holds the caller's list itself rather than a copy, and the item count and bindings read it
     * directly.
     */
    private List<Warning> warningList;

    private Context mContext;
    /**
     * Null until setClickListener is called; until then, taps on a row or on the ignore button do
     * nothing.
     */
    private ItemClickListener mClickListener;



    public WarningsListAdapter(Context context, List<Warning> warnings) {
        mContext = context;
        warningList = warnings;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the row's layout params are built for it.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_warning, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // position is captured at bind time, so both click callbacks report the position the row
        // had when it was last bound.
        final Warning warning = warningList.get(position);

        holder.title.setText(warning.getTitle());

        holder.description.setText(warning.getDescription());

        // The NO_WARNINGS row gets neither an ignore button nor a row click listener.
        if (warning.getIdWarning() != Constants.NO_WARNINGS) {
            // Made visible explicitly because a recycled holder may still have it hidden from an
            // earlier NO_WARNINGS row.
            holder.ignoreButton.setVisibility(View.VISIBLE);
            holder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mClickListener != null) mClickListener.onWarningItemClick(position);
                }
            });

            //COMPROBAR SI LA ADVERTENCIA YA ESTÁ DESACTIVADA
            if (!isIgnoreActive(warning.getIdWarning()) && warning.getIdWarning() != Constants.NO_WARNINGS) {
                // Reached when Config does not report this warning as ignored; for example, a
                // CAMERA warning with isCameraPermissionIgnored() false gets an enabled button
                // labelled warnings_ignore.
                holder.ignoreButton.setText(mContext.getResources().getString(R.string.warnings_ignore));
                holder.ignoreButton.setEnabled(true);

                // A new listener is set on every bind and replaces the one left from the holder's
                // previous warning.
                holder.ignoreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mClickListener != null) {
                            // The button switches to the ignored label and is disabled before the
                            // callback runs, and only when a listener exists. Config is not
                            // changed here, so a later rebind shows the ignored state only if
                            // Config then reports the flag as set.
                            holder.ignoreButton.setText(mContext.getResources().getString(R.string.warnings_ignored));
                            holder.ignoreButton.setEnabled(false);
                            mClickListener.onWarningIgnoreItemClick(position, warning.getIdWarning());
                        }
                    }
                });
            } else {
                // When the warning is already ignored, the button shows the ignored label and is
                // disabled, so any listener left from an earlier bind receives no clicks.
                holder.ignoreButton.setText(mContext.getResources().getString(R.string.warnings_ignored));
                holder.ignoreButton.setEnabled(false);
            }
        }else{
            // GONE rather than INVISIBLE, so the hidden button takes no space in the row.
            holder.ignoreButton.setVisibility(View.GONE);
            // A recycled holder may still hold another warning's row listener
            holder.linearLayout.setOnClickListener(null);
        }
    }

    /**
     * Maps a warning id to its ignore flag in Config. Ids not listed, including NO_WARNINGS,
     * always count as not ignored.
     */
    private boolean isIgnoreActive(int idWarning) {
        Config config = Config.getInstance();

        // Each case maps one Constants id to its own Config getter, and a warning id without a
        // case here always shows an enabled ignore button.
        switch (idWarning) {
            case Constants.GET_ACCOUNTS:
                return config.isGetAccountsPermissionIgnored();
            case Constants.READ_CONTACTS:
                return config.isReadContactsPermissionIgnored();
            case Constants.READ_PHONE_STATE:
                return config.isReadPhoneStatePermissionIgnored();
            case Constants.CAMERA:
                return config.isCameraPermissionIgnored();
            case Constants.ACCESS_COARSE_LOCATION:
                return config.isCoarseLocationPermissionIgnored();
            case Constants.ACCESS_FINE_LOCATION:
                return config.isFineLocationPermissionIgnored();
            case Constants.WRITE_EXTERNAL_STORAGE:
                return config.isWriteExternalPermissionIgnored();
            case Constants.ADMIN:
                return config.isAdminPermissionIgnored();
            case Constants.STATS:
                return config.isStatsPermissionIgnored();
            case Constants.BATTERY_OPT:
                return config.isBatteryPermissionIgnored();
            case Constants.ACCESS_BACKGROUND_LOCATION:
                return config.isBackgroundLocationPermissionIgnored();
            case Constants.PERMISSIONS_AUTO_RESET:
                return config.isPermissionsAutoResetIgnored();
            default:
                return false;
        }
    }

    @Override
    public int getItemCount() {
        // Counts every entry in the list, including a NO_WARNINGS row when the list holds one.
        return warningList.size();
    }

    /**
     * Looks up the four row views once per inflated row so that binding does not repeat
     * findViewById. Each id must exist in item_warning, or the matching field is null.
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
     * The bound listeners read this field at click time, so a listener set after binding is still
     * the one called.
     */
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    /**
     * Receives the row's bind-time position; the ignore callback also gets the id of the Warning
     * bound to that row.
     */
    public interface ItemClickListener {
        void onWarningItemClick(int position);
        void onWarningIgnoreItemClick(int position, int warnignId);
    }



}
