package com.rendara.proactivanet.androidagent.db;

/**
 * Esta clase contiene el SQL para generar la tabla de aplicaciones.
 *
 */
class ApplicationsTable {

    public static final String TABLENAME = "applications";

    public static String createTableSQL(){

        StringBuffer SQL = new StringBuffer();

        // If you change the database schema, you must increment the database version and update dbVx()
        SQL.append("CREATE TABLE ");
        SQL.append(TABLENAME);
        SQL.append("( ");
        SQL.append(ProactivanetContract.Applications._ID);
        SQL.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        SQL.append(ProactivanetContract.Applications.APP_ID);
        SQL.append(" TEXT NOT NULL UNIQUE, ");
        SQL.append(ProactivanetContract.Applications.NAME);
        SQL.append(" TEXT NOT NULL, ");
        SQL.append(ProactivanetContract.Applications.URL);
        SQL.append(" TEXT, ");
        SQL.append(ProactivanetContract.Applications.PATH);
        SQL.append(" TEXT, ");
        SQL.append(ProactivanetContract.Applications.STATUS);
        SQL.append(" INTEGER");
        SQL.append(" );");

        //Create the table
        return SQL.toString();
    }
}
