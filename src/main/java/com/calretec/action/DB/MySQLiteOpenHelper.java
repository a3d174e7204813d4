/*
 * Provides one shared SQLiteOpenHelper for a version-1 database named "db", built on the
 * application instance. First creation makes the plug and device tables, and an upgrade rebuilds
 * only the plug table.
 */
package com.calretec.action.DB;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calretec.action.application.EJYApplication;

import java.io.File;

public class MySQLiteOpenHelper extends SQLiteOpenHelper {

    /**
     * Computed when the class is first initialized, so the application instance must already exist
     * by then.
     */
    public static final String databasePath = EJYApplication.getInstance().getExternalFilesDir("databases").getAbsolutePath() + File.separator;//外部数据库存储的路径


    private MySQLiteOpenHelper() {
        super(EJYApplication.getInstance(), "db", null, 1);
    }

    public static MySQLiteOpenHelper getInstance() {
        return MySQLiteOpenHelper.SingletonHolder.instance;

    }

    /**
     * The holder class defers building the helper until getInstance is first called, and JVM class
     * initialization runs that construction once.
     */
    private static class SingletonHolder {
        private static MySQLiteOpenHelper instance = new MySQLiteOpenHelper();

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table " + "plug" + "(_id integer primary key autoincrement,uuid text,imageUrl text,size integer,downloadedProgress integer,version text,state integer,url text)");
        db.execSQL("create table device(_id integer primary key autoincrement,deviceName text,deviceAddress text)");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


        //在表版本升级的情况下需要结合版本号增添相关操作。
        db.execSQL("drop table if exists " + "plug");
        // An upgrade drops every plug row, so stored download states are lost, while the device
        // table is left as it is.
        db.execSQL("create table " + "plug" + "(_id integer primary key autoincrement,uuid text,imageUrl text,size integer,downloadedProgress integer,version text,state integer,url text)");

    }
}
