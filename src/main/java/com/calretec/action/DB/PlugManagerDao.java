/*
 * Stores and reads plug records in the plug table through the shared helper singleton. insertPlug
 * skips a uuid that is already present by calling isExists first. updateState sets the state
 * column of rows matching a url, and queryAll maps every row into a PlugEntity.DBEntity. Each
 * method gets a database from the helper and closes it before returning. insertPlug and
 * updateState are synchronized on the instance, but isExists and queryAll are not.
 */
package com.calretec.action.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calretec.action.entity.PlugEntity;
import com.calretec.action.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class PlugManagerDao {


	private MySQLiteOpenHelper dbHelper;


	private PlugManagerDao() {
		dbHelper = MySQLiteOpenHelper.getInstance();
	}

	public static PlugManagerDao getInstance() {
		return SingletonHolder.instance;

	}
	
	private static class SingletonHolder {
        private static PlugManagerDao instance = new PlugManagerDao();

    }

    public synchronized long insertPlug(String uuid, String imageUrl, int size,String version,int state,String url) {
        long result = 0;
        // An existing uuid returns 0, which differs from the -1 that insert gives on failure and
        // from new row ids, which start at 1.
        if (isExists(uuid)){
            LogUtil.debug("HttpUtil", "---failed insert, has exists");
            return 0;
        }
        SQLiteDatabase db;
        // isExists closed the database it opened, so a database is fetched again here.
        db = dbHelper.getWritableDatabase();

        ContentValues plugData = new ContentValues();

        plugData.put("uuid", uuid);
        plugData.put("imageUrl", imageUrl);
        plugData.put("size", size);
        plugData.put("version", version);
        plugData.put("state", state);
        plugData.put("url", url);

        // The nullColumnHack column only matters for empty values. downloadedProgress is never
        // put, so new rows hold null there because the schema gives it no default.
        result = db.insert("plug", "uuid" , plugData);
        LogUtil.debug("HttpUtil", result != -1 ? "---success insert" : "---failed insert");
        if (result!=-1)LogUtil.debug("HttpUtil", "insert data is " + plugData.toString());
        db.close();
        return result;
    }
	
	/**
	 * 更新
	 * @param url
	 * @param dlStatus 下载状态.
	 */
	public synchronized void updateState(String url, int dlStatus) {
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
    	ContentValues values = new ContentValues();
    	values.put("state", dlStatus);
    	// Every row with this url gets the new state. The log reports success only when exactly
    	// one row changed, so zero matches and several matches both log failure.
    	int count = db.update("plug", values, "url" + " = ? ", new String[] { url });
    	LogUtil.debug("HttpUtil",count == 1 ? "---success updateState " : "---failure updateState ");
    	db.close();

    }


    public boolean isExists(String uuid) {
        boolean exists = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("select uuid from plug where uuid=?", new String[] {uuid});

        if (cursor != null) {
            // moveToFirst is true only when at least one row matches the uuid.
            exists = cursor.moveToFirst();
            cursor.close();
        }
        db.close();
        return exists;
    }

    public List<PlugEntity.DBEntity> queryAll() {
        // Stays null only if rawQuery returns null. An empty table yields an empty list.
        List<PlugEntity.DBEntity> list = null;
        
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.rawQuery("select uuid,imageUrl,size,downloadedProgress,version,state,url from plug ", new String[]{});
        if (cursor != null) {
            list = new ArrayList<PlugEntity.DBEntity>();
            while(cursor.moveToNext()){
                PlugEntity.DBEntity dbEntity = new PlugEntity.DBEntity();

                dbEntity.uuid = cursor.getString(cursor.getColumnIndex("uuid"));
                dbEntity.imageUrl = cursor.getString(cursor.getColumnIndex("imageUrl"));
                // size is stored from an int in insertPlug but read back as a long here.
                dbEntity.size = cursor.getLong(cursor.getColumnIndex("size"));
                dbEntity.downloadedProgress = cursor.getInt(cursor.getColumnIndex("downloadedProgress"));
                dbEntity.version = cursor.getString(cursor.getColumnIndex("version"));
                dbEntity.state = cursor.getInt(cursor.getColumnIndex("state"));
                dbEntity.url = cursor.getString(cursor.getColumnIndex("url"));
                
                list.add(dbEntity);
            }

            cursor.close();
        }
        db.close();
        LogUtil.debug("HttpUtil", "--------db query  " + (list == null ? "list = null " : list.toString()));
        return list;
    }
}
