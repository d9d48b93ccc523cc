/*
 * Keeps each saved image or video record as one row of the paint_info table through an
 * SQLiteOpenHelper that opens the database on first use. getInstance builds the one instance only
 * when given a context, and close clears it so a later call with a context builds a fresh one.
 * insert writes the record's fields and sets its id to the new row id, queryAll reads every column
 * back into new DBPaintInfo objects in id order, and the delete methods remove by id or all rows.
 * The role passed to saveLoginMethod is written for any record whose own loginMethod is 0.
 */
package dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mimero.pvus_android.sql.DBPaintInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The data library's records (DBPaintInfo) in the app's SQLite database, one row a saved image or
 * video. The first getInstance with a context opens it; later callers pass null.
 */
public class PaintInfoDao {

    public static final String DATABASE_NAME = "paint_info.db";
    public static final String TABLE = "paint_info";

    public static PaintInfoDao instance = null;

    public SQLiteOpenHelper helper;
    /** The signed-in role (101 admin, 102 operator), given to a record saved without one. */
    public int loginMethod;

    public PaintInfoDao(Context context) {
        // The application context keeps the long-lived singleton from holding an activity; schema
        // version 1 decides when onCreate and onUpgrade run.
        helper = new SQLiteOpenHelper(context.getApplicationContext(), DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Runs only when the database file does not exist yet; its column names must match
                // the keys used in insert and queryAll.
                db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " patientId TEXT, patientName TEXT, sex INTEGER, age INTEGER,"
                        + " examType TEXT, examTime INTEGER, modeName TEXT, createTime TEXT,"
                        + " filePath TEXT, thumbnail TEXT, loginMethod INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** Returns null when no instance exists and context is null. */
    public static synchronized PaintInfoDao getInstance(Context context) {
        // A null context with no instance yet leaves instance null, so callers passing null must
        // cope with a null result.
        if (instance == null && context != null) {
            instance = new PaintInfoDao(context);
        }
        return instance;
    }

    public void saveLoginMethod(int loginMethod) {
        this.loginMethod = loginMethod;
    }

    /** Saves the record and gives it its row id. */
    public void insert(DBPaintInfo info) {
        ContentValues values = new ContentValues();
        values.put("patientId", info.patientId);
        values.put("patientName", info.patientName);
        values.put("sex", info.sex);
        values.put("age", info.age);
        values.put("examType", info.examType);
        values.put("examTime", info.examTime);
        values.put("modeName", info.modeName);
        values.put("createTime", info.createTime);
        values.put("filePath", info.filePath);
        values.put("thumbnail", info.thumbnail);
        // Zero counts as no role: a record with loginMethod 0 after saveLoginMethod(101) is stored
        // with 101, while a record carrying 102 keeps 102.
        values.put("loginMethod", info.loginMethod != 0 ? info.loginMethod : loginMethod);
        // SQLiteDatabase.insert returns the new row id as a long, or -1 when the insert fails, and
        // that value is cast to int here.
        info.id = (int) helper.getWritableDatabase().insert(TABLE, null, values);
    }

    /** Every record, oldest first. */
    public List<DBPaintInfo> queryAll() {
        List<DBPaintInfo> infos = new ArrayList<>();
        // Null column and selection arguments select every column of every row; ordering by the
        // AUTOINCREMENT id gives insertion order.
        Cursor cursor = helper.getReadableDatabase().query(TABLE, null, null, null, null, null, "id");
        while (cursor.moveToNext()) {
            DBPaintInfo info = new DBPaintInfo();
            // getColumnIndexOrThrow throws IllegalArgumentException if the table lacks a column;
            // SQL NULL in an INTEGER column reads back as 0.
            info.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
            info.patientId = cursor.getString(cursor.getColumnIndexOrThrow("patientId"));
            info.patientName = cursor.getString(cursor.getColumnIndexOrThrow("patientName"));
            info.sex = cursor.getInt(cursor.getColumnIndexOrThrow("sex"));
            info.age = cursor.getInt(cursor.getColumnIndexOrThrow("age"));
            info.examType = cursor.getString(cursor.getColumnIndexOrThrow("examType"));
            info.examTime = cursor.getLong(cursor.getColumnIndexOrThrow("examTime"));
            info.modeName = cursor.getString(cursor.getColumnIndexOrThrow("modeName"));
            info.createTime = cursor.getString(cursor.getColumnIndexOrThrow("createTime"));
            info.filePath = cursor.getString(cursor.getColumnIndexOrThrow("filePath"));
            info.thumbnail = cursor.getString(cursor.getColumnIndexOrThrow("thumbnail"));
            info.loginMethod = cursor.getInt(cursor.getColumnIndexOrThrow("loginMethod"));
            infos.add(info);
        }
        cursor.close();
        return infos;
    }

    public void deleteById(int id) {
        // The id is passed as a bound argument; an id with no row deletes nothing.
        helper.getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
    }

    public void deleteAll() {
        helper.getWritableDatabase().delete(TABLE, null, null);
    }

    /** Closes the database and unlinks the singleton; the next getInstance with a context opens it again. */
    public void close() {
        // Closes the helper's open database before the singleton reference is dropped.
        helper.close();
        instance = null;
    }
}
