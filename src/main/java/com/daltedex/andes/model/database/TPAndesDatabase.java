package com.daltedex.andes.model.database;

public class TPAndesDatabase {

    public static final String DATABASE_NAME = "andes";

    //Change database version in case of changing table schema.
    public static final int VERSION = 14;

}
