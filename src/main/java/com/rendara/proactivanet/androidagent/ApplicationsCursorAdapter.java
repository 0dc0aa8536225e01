/*
 * Binds rows of the applications cursor to list rows. Each row shows the app's name and, from its
 * status column, a background, name color and status icon for a pending removal, a pending install
 * or an installed app. ApplicationsListActivity creates it over a cursor sorted by status and
 * reads the same cursor's columns when a row is tapped.
 */
package com.rendara.proactivanet.androidagent;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

class ApplicationsCursorAdapter extends CursorAdapter {

    public ApplicationsCursorAdapter (final Context context, final Cursor cursor, final boolean autoRequery) {
        super(context, cursor, autoRequery);
    }

    @Override
    public View newView (final Context context, final Cursor cursor, final ViewGroup rootParent) {
        // attachToRoot is false so the ListView adds the row itself, while passing the parent
        // still lets the row layout's layout parameters apply.
        View view = LayoutInflater.from(context).inflate(R.layout.list_row_application, rootParent, false);
        bindView(view, context, cursor);
        return view;
    }

    @Override
    public void bindView (final View view, final Context context, final Cursor cursor) {
        final TextView tvAppName = (TextView) view.findViewById(R.id.tvAppName);
        final TextView tvAppStatus = (TextView) view.findViewById(R.id.tvAppStatus);
        // The cursor is already positioned on this row; a status other than 0, 1 or 2 matches no
        // branch and leaves the view's appearance as it was.
        final int status = cursor.getInt(cursor.getColumnIndex("status"));
        tvAppName.setText(cursor.getString(cursor.getColumnIndex("name")));
        if (status == AppProactivanetInfo.APK_TO_REMOVE) {
            view.setBackgroundResource(R.drawable.background_list_row_application_pending);
            tvAppName.setTextColor(context.getResources().getColor(R.color.app_list_to_remove_name_color));
            tvAppStatus.setBackgroundResource(R.drawable.remove_app);
        }else if (status == AppProactivanetInfo.APK_TO_INSTALL) {
            view.setBackgroundResource(R.drawable.background_list_row_application_pending);
            tvAppName.setTextColor(context.getResources().getColor(R.color.app_list_to_install_name_color));
            tvAppStatus.setBackgroundResource(R.drawable.install_app);
        }else if (status == AppProactivanetInfo.APK_INSTALLED) {
            view.setBackgroundResource(R.drawable.background_list_row_application);
            tvAppName.setTextColor(context.getResources().getColor(R.color.app_list_installed_name_color));
            tvAppStatus.setBackgroundResource(R.drawable.installed_app);
        }
    }

}
