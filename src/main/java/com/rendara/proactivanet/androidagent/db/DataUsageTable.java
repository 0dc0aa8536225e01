package com.rendara.proactivanet.androidagent.db;

/**
 * Esta clase contiene el SQL para generar la tabla de historico de datos manejados por las aplicaciones.
 *
 */
class DataUsageTable {

    public static final String TABLENAME = "datausage";

    public static String createTableSQL(){

        StringBuffer SQL = new StringBuffer();

        // If you change the database schema, you must increment the database version and update dbVx()
        SQL.append("CREATE TABLE ");
        SQL.append(TABLENAME);
        SQL.append("( ");
        SQL.append(ProactivanetContract.DataUsage._ID);
        SQL.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        SQL.append(ProactivanetContract.DataUsage.UID);
        SQL.append(" TEXT NOT NULL, ");
        SQL.append(ProactivanetContract.DataUsage.PACKAGENAME);
        SQL.append(" TEXT NOT NULL, ");
        SQL.append(ProactivanetContract.DataUsage.KBSENT);
        SQL.append(" REAL NOT NULL, ");
        SQL.append(ProactivanetContract.DataUsage.KBRECEIVED);
        SQL.append(" REAL NOT NULL, ");
        SQL.append(ProactivanetContract.DataUsage.TOTALMOBILESENT);
        SQL.append(" REAL NOT NULL, ");
        SQL.append(ProactivanetContract.DataUsage.TOTALMOBILERECEIVED);
        SQL.append(" REAL NOT NULL, ");
        SQL.append(ProactivanetContract.DataUsage.BOOTDATE);
        SQL.append(" INTEGER NOT NULL, ");
        SQL.append(ProactivanetContract.DataUsage.SHUTDOWNDATE);
        SQL.append(" INTEGER NOT NULL");
        SQL.append(" );");

        //Create the table
        return SQL.toString();
    }
}
