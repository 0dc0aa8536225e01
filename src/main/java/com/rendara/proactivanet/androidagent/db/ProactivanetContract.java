/*
 * Holds the names shared by the provider and its callers: the authority and path segments the
 * provider's UriMatcher is built from, the column names the table classes use in their CREATE
 * statements, each table's content URI and default sort, and the MIME types returned by getType.
 * Callers pass these constants instead of literal strings, so renaming a column here also renames
 * it in the schema.
 */
package com.rendara.proactivanet.androidagent.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * A database contract defines the schema of the db, the relationship of the db and a table,
 * and URIs that are used to access the data in the content provider.
 */
public final class ProactivanetContract {

    public static final String AUTHORITY = "com.rendara.proactivanet.androidagent.db";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    public static final String OPERATIONS_PATH = "operations";
    public static final String DATAUSAGE_PATH = "datausage";
    public static final String PROFILES_PATH = "profiles";
    public static final String APPLICATIONS_PATH = "applications";

    /**
     * Defines the schema and content URI for the operations table in the database
     */
    public static final class Operations implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(ProactivanetContract.CONTENT_URI, OPERATIONS_PATH);
        /**
         * Written as a raw column name, so it has to stay in step with the TIMESTAMP constant
         * below; the provider applies it only to list queries with no sort order.
         */
        public static final String SORT_ORDER_DEFAULT = "timestamp ASC";

        /**
         * Leaves out the TIMESTAMP column, so cursors read with this projection can be ordered by
         * time but do not carry it.
         */
        public static final String[] DEFAULT_PROJECTION = new String[] {
                Operations._ID,
                Operations.METHOD,
                Operations.PARAMS,
                Operations.NOTIFICATIONID
        };

        public static final String TIMESTAMP = "timestamp";
        public static final String METHOD = "method";
        public static final String PARAMS = "params";
        public static final String NOTIFICATIONID = "notificationID";

        /**
         * The "vnd.android.cursor.dir/" prefix marks a set of rows and "vnd.android.cursor.item/"
         * a single row, following the Android convention for cursor MIME types.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.proactivanet.operations";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.proactivanet.operations";
    }

    public static final class DataUsage implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(ProactivanetContract.CONTENT_URI, DATAUSAGE_PATH);
        /**
         * Sorts on the PACKAGENAME column, named here by its literal value.
         */
        public static final String SORT_ORDER_DEFAULT = "package_name ASC";

        public static final String UID = "package_uid";
        public static final String PACKAGENAME = "package_name";
        public static final String KBSENT = "kb_sent";
        public static final String KBRECEIVED = "kb_received";
        public static final String TOTALMOBILESENT = "total_mobile_sent";
        public static final String TOTALMOBILERECEIVED = "total_mobile_received";
        public static final String BOOTDATE = "boot_date";
        public static final String SHUTDOWNDATE = "shutdown_date";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.proactivanet.datausage";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.proactivanet.datausage";
    }

    public static final class Profiles implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(ProactivanetContract.CONTENT_URI, PROFILES_PATH);
        public static final String SORT_ORDER_DEFAULT = "profile_id ASC";

        public static final String PROFILE_ID = "profile_id";
        public static final String NAME = "name";
        public static final String VALUE = "value";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.proactivanet.profiles";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.proactivanet.profiles";
    }

    /**
     * Applications and Profiles both have a NAME column called "name", so each default sort of
     * "name ASC" or "profile_id ASC" depends on the provider querying one table at a time.
     */
    public static final class Applications implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(ProactivanetContract.CONTENT_URI, APPLICATIONS_PATH);
        public static final String SORT_ORDER_DEFAULT = "name ASC";
        public static final String APP_ID = "app_id";
        public static final String NAME = "name";
        public static final String URL = "url";
        public static final String PATH = "path";
        public static final String STATUS = "status";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.proactivanet.applications";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.proactivanet.applications";
    }
}
