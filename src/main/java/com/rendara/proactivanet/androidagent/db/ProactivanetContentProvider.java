/*
 * Serves the agent's four SQLite tables (operations, data usage, profiles, applications) through
 * Android content URIs. Each CRUD method opens the database from the helper made in onCreate, maps
 * the URI to a match code, and from that code picks the table and builds the row filter. List URIs
 * use the caller's selection as given; ID URIs add an `_id=<id>` condition. Only the operations
 * and applications tables send change notifications, and only on some operations, so observers of
 * profiles or data usage never hear of changes through this provider.
 */
package com.rendara.proactivanet.androidagent.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Proveedor de contenidos que permite almacenar operaciones en la base de datos.
 */
public class ProactivanetContentProvider extends ContentProvider {

    /**
     * Codes come in pairs for each table: the odd code is the whole-table URI and the even code is
     * the same path followed by a numeric row id.
     */
    private static final int OPERATION_LIST = 1;
    private static final int OPERATION_ID = 2;
    private static final int DATAUSAGE_LIST = 3;
    private static final int DATAUSAGE_ID = 4;
    private static final int PROFILES_LIST = 5;
    private static final int PROFILES_ID = 6;
    private static final int APPLICATIONS_LIST = 7;
    private static final int APPLICATIONS_ID = 8;

    /**
     * Built once in the static block and only read afterwards; match() returns UriMatcher.NO_MATCH
     * for unknown URIs, which every switch below sends to its default branch.
     */
    private static final UriMatcher mUriMatcher;

    static {
        //Matching code when the match method encounters a URI that represents the entire table,
        //it returns a code that matches the whole table, and when it encounters a URI that represents a single row, it returns a code for that row.
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(ProactivanetContract.AUTHORITY, ProactivanetContract.OPERATIONS_PATH, OPERATION_LIST);
        mUriMatcher.addURI(ProactivanetContract.AUTHORITY, ProactivanetContract.OPERATIONS_PATH + "/#", OPERATION_ID);
        mUriMatcher.addURI(ProactivanetContract.AUTHORITY, ProactivanetContract.DATAUSAGE_PATH, DATAUSAGE_LIST);
        mUriMatcher.addURI(ProactivanetContract.AUTHORITY, ProactivanetContract.DATAUSAGE_PATH + "/#", DATAUSAGE_ID);
        mUriMatcher.addURI(ProactivanetContract.AUTHORITY, ProactivanetContract.PROFILES_PATH, PROFILES_LIST);
        mUriMatcher.addURI(ProactivanetContract.AUTHORITY, ProactivanetContract.PROFILES_PATH + "/#", PROFILES_ID);
        mUriMatcher.addURI(ProactivanetContract.AUTHORITY, ProactivanetContract.APPLICATIONS_PATH, APPLICATIONS_LIST);
        mUriMatcher.addURI(ProactivanetContract.AUTHORITY, ProactivanetContract.APPLICATIONS_PATH + "/#", APPLICATIONS_ID);
    }

    /**
     * Set in onCreate and shared by query, insert, delete and update, which ask it for a readable
     * or writable database on each call instead of holding a database reference.
     */
    private ProactivanetOpenHelper mHelper;
    public ProactivanetContentProvider() {
    }

    //----------------------------------------------------------------------------------------------
    // CONTENT PROVIDER IMPLEMENTATION
    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onCreate() {
        // Creating the helper does not open the database, so this stays cheap; the file is opened,
        // and created or upgraded if needed, on the first getReadableDatabase or
        // getWritableDatabase call.
        mHelper = new ProactivanetOpenHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Returns the "dir" MIME type for whole-table URIs and the "item" type for single-row
        // URIs, as declared in the contract classes.
        switch (mUriMatcher.match(uri)) {
            case OPERATION_LIST:
                return ProactivanetContract.Operations.CONTENT_TYPE;
            case OPERATION_ID:
                return ProactivanetContract.Operations.CONTENT_ITEM_TYPE;
            case DATAUSAGE_LIST:
                return ProactivanetContract.DataUsage.CONTENT_TYPE;
            case DATAUSAGE_ID:
                return ProactivanetContract.DataUsage.CONTENT_ITEM_TYPE;
            case PROFILES_LIST:
                return ProactivanetContract.Profiles.CONTENT_TYPE;
            case PROFILES_ID:
                return ProactivanetContract.Profiles.CONTENT_ITEM_TYPE;
            case APPLICATIONS_LIST:
                return ProactivanetContract.Applications.CONTENT_TYPE;
            case APPLICATIONS_ID:
                return ProactivanetContract.Applications.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Invalid URI: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // A readable database is enough because query only runs SELECT statements.
        SQLiteDatabase db = mHelper.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        switch (mUriMatcher.match(uri)) {
            case OPERATION_LIST:
                queryBuilder.setTables(OperationTable.TABLENAME);
                // Only list URIs get a default sort when the caller passes none; ID URIs keep the
                // caller's sortOrder, which may be null since at most one row comes back.
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = ProactivanetContract.Operations.SORT_ORDER_DEFAULT;
                }
                break;

            case OPERATION_ID:
                queryBuilder.setTables(OperationTable.TABLENAME);
                // The id comes from the last path segment, which the "#" pattern has already
                // limited to digits, so for .../datausage/12 the WHERE becomes "_id = 12" and is
                // ANDed with any selection passed by the caller.
                queryBuilder.appendWhere(ProactivanetContract.Operations._ID + " = " + uri.getLastPathSegment());
                break;

            case DATAUSAGE_LIST:
                queryBuilder.setTables(DataUsageTable.TABLENAME);
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = ProactivanetContract.DataUsage.SORT_ORDER_DEFAULT;
                }
                break;

            case DATAUSAGE_ID:
                queryBuilder.setTables(DataUsageTable.TABLENAME);
                queryBuilder.appendWhere(ProactivanetContract.DataUsage._ID + " = " + uri.getLastPathSegment());
                break;

            case PROFILES_LIST:
                queryBuilder.setTables(ProfilesTable.TABLENAME);
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = ProactivanetContract.Profiles.SORT_ORDER_DEFAULT;
                }
                break;

            case PROFILES_ID:
                queryBuilder.setTables(ProfilesTable.TABLENAME);
                queryBuilder.appendWhere(ProactivanetContract.Profiles._ID + " = " + uri.getLastPathSegment());
                break;

            case APPLICATIONS_LIST:
                queryBuilder.setTables(ApplicationsTable.TABLENAME);
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = ProactivanetContract.Applications.SORT_ORDER_DEFAULT;
                }
                break;

            case APPLICATIONS_ID:
                queryBuilder.setTables(ApplicationsTable.TABLENAME);
                queryBuilder.appendWhere(ProactivanetContract.Applications._ID + " = " + uri.getLastPathSegment());
                break;

            default:
                // If the URI doesn't match any of the known patterns, throw an exception.
                throw new IllegalArgumentException("Invalid URI: " + uri);
        }

        // No grouping or HAVING clause is ever used; projection, selection and selectionArgs pass
        // straight through, so a null projection returns every column.
        Cursor cursor = queryBuilder.query(
                db, projection, selection,selectionArgs,
                null /* groupBy */,
                null /* having */,
                sortOrder
        );

        // Registers the cursor against the requested URI so that a later notifyChange on this URI
        // can mark the cursor as stale for its observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        SQLiteDatabase db = mHelper.getWritableDatabase();
        long id;
        boolean notify = false;
        // Only whole-table URIs accept inserts; a row URI such as .../profiles/3 matches no case
        // here and reaches the default branch, which throws.
        switch (mUriMatcher.match(uri)) {
            case OPERATION_LIST:
                // Of the four tables only operations and applications inserts set notify; data
                // usage and profiles rows are added without notifying anyone.
                notify = true;
                id = db.insert(OperationTable.TABLENAME, null, values);
                break;

            case DATAUSAGE_LIST:
                id = db.insert(DataUsageTable.TABLENAME, null, values);
                break;

            case PROFILES_LIST:
                id = db.insert(ProfilesTable.TABLENAME, null, values);
                break;

            case APPLICATIONS_LIST:
                notify=true;
                id = db.insert(ApplicationsTable.TABLENAME, null, values);
                break;

            default:
                // If the URI doesn't match any of the known patterns, throw an exception.
                throw new IllegalArgumentException("Invalid URL for insertion: " + uri);
        }

        // SQLiteDatabase.insert returns -1 when the row cannot be written, for example when an
        // applications row repeats an existing app_id, which the table declares UNIQUE.
        if (id > -1) {

            // The new row URI is the table URI with the new row id appended, e.g. inserting into
            // .../operations with id 7 yields .../operations/7, and that row URI is the one
            // observers are told about.
            Uri newUri = ContentUris.withAppendedId(uri, id);
            // Notifies registered observers that row was inserted
            if(notify) getContext().getContentResolver().notifyChange(newUri, null);
            return newUri;

        } else {

            // If the insert didn't succeed, then the rowID is -1. Throws an exception.
            throw new SQLException("Failed to insert row into" + uri);
        }
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {

        SQLiteDatabase db = mHelper.getWritableDatabase();
        String tableToDelete;
        // For list URIs the caller's where is used unchanged, so a null where deletes every row of
        // the table.
        String mSelectionClause = "";
        boolean notify = false;
        switch (mUriMatcher.match(uri)) {
            case OPERATION_LIST:
                tableToDelete = OperationTable.TABLENAME;
                mSelectionClause = where;
                break;

            case OPERATION_ID:
                tableToDelete = OperationTable.TABLENAME;
                String idToDelete = uri.getLastPathSegment();
                // For example, deleting .../operations/5 with where "method=?" gives "_id=5 AND
                // method=?"; with an empty where it gives just "_id=5". The same pattern is
                // repeated for each table in delete and update.
                if ( !TextUtils.isEmpty( where ) )
                    mSelectionClause = String.format("%s=%s AND %s", ProactivanetContract.Operations._ID, idToDelete, where);
                else
                    mSelectionClause = String.format("%s=%s", ProactivanetContract.Operations._ID, idToDelete);
                break;

            case DATAUSAGE_LIST:
                tableToDelete = DataUsageTable.TABLENAME;
                mSelectionClause = where;
                break;

            case DATAUSAGE_ID:
                tableToDelete = DataUsageTable.TABLENAME;
                idToDelete = uri.getLastPathSegment();
                if ( !TextUtils.isEmpty( where ) )
                    mSelectionClause = String.format("%s=%s AND %s", ProactivanetContract.DataUsage._ID, idToDelete, where);
                else
                    mSelectionClause = String.format("%s=%s", ProactivanetContract.DataUsage._ID, idToDelete);
                break;

            case PROFILES_LIST:
                tableToDelete = ProfilesTable.TABLENAME;
                mSelectionClause = where;
                break;

            case PROFILES_ID:
                tableToDelete = ProfilesTable.TABLENAME;
                idToDelete = uri.getLastPathSegment();
                if ( !TextUtils.isEmpty( where ) )
                    mSelectionClause = String.format("%s=%s AND %s", ProactivanetContract.Profiles._ID, idToDelete, where);
                else
                    mSelectionClause = String.format("%s=%s", ProactivanetContract.Profiles._ID, idToDelete);
                break;

            case APPLICATIONS_LIST:
                tableToDelete = ApplicationsTable.TABLENAME;
                mSelectionClause = where;
                // Only applications deletes notify; deletes on operations, data usage and profiles
                // never call notifyChange.
                notify=true;
                break;

            case APPLICATIONS_ID:
                tableToDelete = ApplicationsTable.TABLENAME;
                idToDelete = uri.getLastPathSegment();
                if ( !TextUtils.isEmpty( where ) )
                    mSelectionClause = String.format("%s=%s AND %s", ProactivanetContract.Applications._ID, idToDelete, where);
                else
                    mSelectionClause = String.format("%s=%s", ProactivanetContract.Applications._ID, idToDelete);
                notify=true;
                break;

            default:
                // If the URI doesn't match any of the known patterns, throw an exception.
                throw new IllegalArgumentException("Invalid URL for delete: " + uri);
        }

        // The notification uses the requested URI rather than per-row URIs, and is skipped when
        // nothing was deleted so observers do not re-query for a no-op.
        int count = db.delete(tableToDelete, mSelectionClause, whereArgs);
        if(count > 0 && notify)
            getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {

        SQLiteDatabase db = mHelper.getWritableDatabase();
        String mSelectionClause = "";
        boolean notify = false;
        String tableToUpdate;
        // update mirrors delete: the same URI cases, the same way of building the `_id` clause,
        // and notifications only for the applications table.
        switch (mUriMatcher.match(uri)) {
            case OPERATION_LIST:
                tableToUpdate = OperationTable.TABLENAME;
                mSelectionClause = where;
                break;

            case OPERATION_ID:
                tableToUpdate = OperationTable.TABLENAME;
                String idToUpdate = uri.getLastPathSegment();
                if ( !TextUtils.isEmpty( where ) )
                    mSelectionClause = String.format("%s=%s AND %s", ProactivanetContract.Operations._ID, idToUpdate, where);
                else
                    mSelectionClause = String.format("%s=%s", ProactivanetContract.Operations._ID, idToUpdate);
                break;

            case DATAUSAGE_LIST:
                tableToUpdate = DataUsageTable.TABLENAME;
                mSelectionClause = where;
                break;

            case DATAUSAGE_ID:
                tableToUpdate = DataUsageTable.TABLENAME;
                idToUpdate = uri.getLastPathSegment();
                if ( !TextUtils.isEmpty( where ) )
                    mSelectionClause = String.format("%s=%s AND %s", ProactivanetContract.DataUsage._ID, idToUpdate, where);
                else
                    mSelectionClause = String.format("%s=%s", ProactivanetContract.DataUsage._ID, idToUpdate);
                break;

            case PROFILES_LIST:
                tableToUpdate = ProfilesTable.TABLENAME;
                mSelectionClause = where;
                break;

            case PROFILES_ID:
                tableToUpdate = ProfilesTable.TABLENAME;
                idToUpdate = uri.getLastPathSegment();
                if ( !TextUtils.isEmpty( where ) )
                    mSelectionClause = String.format("%s=%s AND %s", ProactivanetContract.Profiles._ID, idToUpdate, where);
                else
                    mSelectionClause = String.format("%s=%s", ProactivanetContract.Profiles._ID, idToUpdate);
                break;

            case APPLICATIONS_LIST:
                tableToUpdate = ApplicationsTable.TABLENAME;
                mSelectionClause = where;
                notify=true;
                break;

            case APPLICATIONS_ID:
                tableToUpdate = ApplicationsTable.TABLENAME;
                idToUpdate = uri.getLastPathSegment();
                if ( !TextUtils.isEmpty( where ) )
                    mSelectionClause = String.format("%s=%s AND %s", ProactivanetContract.Applications._ID, idToUpdate, where);
                else
                    mSelectionClause = String.format("%s=%s", ProactivanetContract.Applications._ID, idToUpdate);
                notify=true;
                break;

            default:
                // If the URI doesn't match any of the known patterns, throw an exception.
                throw new IllegalArgumentException("Invalid URL for update: " + uri);
        }

        // whereArgs are passed through unchanged, so the number of "?" placeholders in the
        // caller's where must match its length; the `_id` part adds no placeholder.
        int rows = db.update(tableToUpdate, values, mSelectionClause, whereArgs);
        if(rows > 0 && notify)
            getContext().getContentResolver().notifyChange(uri, null);

        return rows;
    }

}
