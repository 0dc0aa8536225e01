package com.rendara.proactivanet.androidagent.db;

/**
 * Esta clase contiene el SQL para generar la tabla de perfiles.
 *
 */
class ProfilesTable {

    public static final String TABLENAME = "profiles";

    public static String createTableSQL(){

        StringBuffer SQL = new StringBuffer();

        // If you change the database schema, you must increment the database version and update dbVx()
        SQL.append("CREATE TABLE ");
        SQL.append(TABLENAME);
        SQL.append("( ");
        SQL.append(ProactivanetContract.Profiles._ID);
        SQL.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        SQL.append(ProactivanetContract.Profiles.PROFILE_ID);
        SQL.append(" TEXT NOT NULL, ");
        SQL.append(ProactivanetContract.Profiles.NAME);
        SQL.append(" TEXT NOT NULL, ");
        SQL.append(ProactivanetContract.Profiles.VALUE);
        SQL.append(" TEXT");
        SQL.append(" );");

        //Create the table
        return SQL.toString();
    }
}
