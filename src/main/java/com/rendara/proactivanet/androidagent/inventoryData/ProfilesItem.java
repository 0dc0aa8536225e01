/*
 * Copies every row of the agent's profiles content provider into a Profile entry carrying the
 * profile_id, name and value columns, then completes the list. The query has no selection or sort
 * order, so entries follow the order the provider returns. An empty table still completes, with no
 * children.
 */
package com.rendara.proactivanet.androidagent.inventoryData;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.rendara.proactivanet.androidagent.db.ProactivanetContract;
import com.rendara.proactivanet.androidagent.inventory.InventoryErrors;
import com.rendara.proactivanet.androidagent.inventory.InventoryItem;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemList;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemListener;

public class ProfilesItem extends InventoryItemList {

	public static final String PROFILES_TAG = "Profiles";
	public static final String PROFILE_TAG = "Profile";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String VALUE_ATT = "value";
	public static final String PASSWDQUALITY_NAME = "PasswdQuality";
	public static final String PASSWORDLENGTH_NAME = "PasswdLength";
	public static final String COMPLEXCHARS_NAME = "ComplexChars";
	public static final String RETRIES_NAME = "Retries";
	public static final String TIMETOLOCK_NAME = "TimeToLock";
	public static final String EXPIRATION_NAME = "Expiration";
	public static final String DATAENCRYPTION_NAME = "DataEncryption";
	private ContentResolver mContentResolver;

	public ProfilesItem(Context context, InventoryErrors errorList,
			InventoryItemListener listener) {

		super(context, PROFILES_TAG, errorList);

		setListener(listener);
		mContentResolver = context.getContentResolver();
	}

	protected void fillItems() {

		// All columns and rows are requested; only the three named columns are read below.
		Cursor cursor = mContentResolver.query(
				ProactivanetContract.Profiles.CONTENT_URI, null, null, null, null);

		while (cursor.moveToNext()) {
			InventoryItem profile = new InventoryItem(mContext, PROFILE_TAG,
					mErrorList);

			profile.addAttribute(
					ID_ATT,
					cursor.getString(cursor
							.getColumnIndex("profile_id")));

			profile.addAttribute(NAME_ATT,
					cursor.getString(cursor
							.getColumnIndex("name")));

			profile.addAttribute(VALUE_ATT,
					cursor.getString(cursor
							.getColumnIndex("value")));

			// Each row becomes its own child, so duplicate rows produce duplicate entries.
			addInventoryItem(profile);
		}

		// The cursor is closed before complete is called, so nothing reads it after the list is
		// finished.
		cursor.close();

		super.complete();
	}

}
