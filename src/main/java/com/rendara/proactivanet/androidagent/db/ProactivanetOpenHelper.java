/*
 * Creates and versions the SQLite file behind the provider. Each dbVx method runs the CREATE
 * statements for the tables added in schema version x. A fresh install runs every step in order,
 * while an upgrade runs only the steps after the stored version, so the two paths end with the
 * same four tables.
 */
package com.rendara.proactivanet.androidagent.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rendara.proactivanet.androidagent.utils.Log;

/**
 * SQLiteOpenHelper class contains the database versioning. This is necessary to maintain
 * backward compatibility for existing data in previous versions of the database.
 */
public class ProactivanetOpenHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "espiral.db";

    // Database version
    private static final int DATABASE_VERSION = 2;

    /**
     * The version passed here is what SQLiteOpenHelper compares with the version stored in the
     * file to choose between onCreate and onUpgrade.
     */
    public ProactivanetOpenHelper(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Running the steps in order builds a new database straight to version 2: operations and
        // data usage first, then profiles and applications.
        dbV1(sqLiteDatabase);
        dbV2(sqLiteDatabase);
    }

    public void dbV1(SQLiteDatabase sqLiteDatabase) {
        Log.i("PROACTIVANET",this.getClass().getSimpleName(), "Base de datos v1");
        sqLiteDatabase.execSQL(OperationTable.createTableSQL());
        sqLiteDatabase.execSQL(DataUsageTable.createTableSQL());
    }

    public void dbV2(SQLiteDatabase sqLiteDatabase) {
        Log.i("PROACTIVANET", this.getClass().getSimpleName(),"Base de datos v2");
        sqLiteDatabase.execSQL(ProfilesTable.createTableSQL());
        sqLiteDatabase.execSQL(ApplicationsTable.createTableSQL());
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        Log.i("PROACTIVANET", this.getClass().getSimpleName(),"Updating BD from v" + oldVersion + " to v" + newVersion);

        // A database stored at version 1 already has the v1 tables and only gains profiles and
        // applications; any other old version runs no upgrade step.
        if (oldVersion == 1) {
            dbV2(sqLiteDatabase);
        }
    }
}
