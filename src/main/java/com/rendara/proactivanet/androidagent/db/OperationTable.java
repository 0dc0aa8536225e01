package com.rendara.proactivanet.androidagent.db;

/**
 * This class generates the SQL Create statement to create the operations table on database.
 */
class OperationTable {

    public static final String TABLENAME = "operations";

    public static String createTableSQL(){

        StringBuffer SQL = new StringBuffer();
        // If you change the database schema, you must increment the database version and update dbVx()
        SQL.append("CREATE TABLE ");
        SQL.append(TABLENAME);
        SQL.append("( ");
        SQL.append(ProactivanetContract.Operations._ID);
        SQL.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        SQL.append(ProactivanetContract.Operations.METHOD);
        SQL.append(" TEXT NOT NULL, ");
        SQL.append(ProactivanetContract.Operations.PARAMS);
        SQL.append(" TEXT, ");
        SQL.append(ProactivanetContract.Operations.NOTIFICATIONID);
        SQL.append(" TEXT NOT NULL, ");
        SQL.append(ProactivanetContract.Operations.TIMESTAMP);
        SQL.append(" INTEGER NOT NULL");

        SQL.append(" );");
        //Create the table
        return SQL.toString();
    }
}
