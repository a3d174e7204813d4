/*
 * Stores paired Bluetooth devices (name and address) in the SQLite table "device", finds them by
 * name, and deletes or renames them by address. One shared instance from getInstance reuses the
 * helper returned by MySQLiteOpenHelper.getInstance(). Each method that reaches the table opens
 * its own database handle and closes it before returning. The three writing methods are
 * synchronized on that instance; the name query is not.
 */
package com.calretec.action.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calretec.action.DB.MySQLiteOpenHelper;
import com.calretec.action.entity.DeviceListEntity;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙设备表的操作
 */
public class BleDevicesDao {

    private MySQLiteOpenHelper dbHelper;

    private BleDevicesDao() {
        dbHelper = MySQLiteOpenHelper.getInstance();
    }

    /**
     * Holder-class idiom: the instance is created when SingletonHolder is first initialized, which
     * happens on the first getInstance call, and JVM class initialization makes that happen once.
     */
    private static class SingletonHolder {
        private static BleDevicesDao instance = new BleDevicesDao();
    }

    public static BleDevicesDao getInstance() {
        return SingletonHolder.instance;
    }


    /**
     * 按设备名查找设备，名称为空时返回null
     */
    public List<DeviceListEntity> queryDevicesByName(String deviceName) {
        // An empty name returns null, while a name with no matching rows returns an empty list, so
        // callers must handle both.
        List<DeviceListEntity> list = null;

        if (StringUtil.isEmpty((CharSequence) deviceName)) return list;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Every row is read and then filtered in Java below, using String.equals, so the match is
        // exact and case-sensitive.
        Cursor cursor = db.rawQuery("select deviceName, deviceAddress from device ", new String[]{});

        if (cursor != null) {
            list = new ArrayList<>();
            while (cursor.moveToNext()) {
                DeviceListEntity info = new DeviceListEntity();

                info.deviceName = cursor.getString(cursor.getColumnIndex("deviceName"));
                info.deviceAddress = cursor.getString(cursor.getColumnIndex("deviceAddress"));
                if (deviceName.equals(info.deviceName)) {
                    list.add(info);
                }
            }
            cursor.close();
        }
        db.close();
        LogUtil.debug("--------db query  " + (list == null ? "list = null " : list.toString()));
        return list;
    }

    /**
     * 保存配对成功的设备，地址已存在时不再插入
     */
    public synchronized void insertDevice(String name, String address) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The duplicate check uses only the address, so inserting a known address under a new name
        // keeps the old name; use updateDeviceName to rename.
        Cursor cursor = db.rawQuery("select _id from device where deviceAddress = ?", new String[]{address});
        if (!cursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("deviceName", name);
            values.put("deviceAddress", address);
            db.insert("device", null, values);
        }
        cursor.close();
        db.close();
    }

    /**
     * 删除特定设备
     *
     * @param deviceInfo 当前的设备
     */
    public synchronized void deleteDevice(DeviceListEntity deviceInfo) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Any count other than 1 is logged as a failure, including 0 when the address is not
        // stored.
        int count = db.delete("device", "deviceAddress = ? ",
                new String[]{deviceInfo.deviceAddress});
        LogUtil.debug(count == 1 ? "---success delete " + deviceInfo.toString() : "---failure delete " + deviceInfo.toString());
        db.close();
    }

    /**
     * 更新特定设备的名称
     *
     * @param address 设备地址
     */
    public synchronized void updateDeviceName(String name, String address) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("deviceName", name);
        // Rows are matched by address, and insertDevice keeps addresses unique, so a successful
        // rename normally changes one row.
        int count = db.update("device", values, "deviceAddress = ? ", new String[]{address});
        LogUtil.debug(count == 1 ? "---success updateName " : "---failure updateName ");
        db.close();
    }


}
