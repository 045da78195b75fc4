/*
 * Keeps report events waiting to be sent in a SQLite table, one row per event holding the report's
 * class name, its JSON and a last-update time in milliseconds. `store` adds a row. `dequeue` reads
 * the rows back oldest first and rebuilds each report from its class name and JSON. The caller
 * then either deletes a row with `removeEvent` or pushes it to the back of the queue with
 * `updateLastUpdateTime`. Every public data method is `synchronized` on the one instance, so calls
 * from several threads run one at a time.
 */
package com.milefen.gaming.config;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milefen.gaming.report.BaseReport;
import com.milefen.gaming.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 事件存储：待上报的事件保存在 SQLite 中，上报成功后删除，失败时更新时间以便重试。
 */
public class SdkClient extends SQLiteOpenHelper {
    private static final String DB_NAME = "gamesdk_events.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "events";

    private Logger logger = new Logger(SdkClient.class.getSimpleName());

    public SdkClient(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // `id` is the row number that `dequeue` hands back through `setRowId`, and `type` holds a
        // fully qualified class name that must resolve again with `Class.forName`.
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "type TEXT NOT NULL, "
                + "json TEXT NOT NULL, "
                + "last_update INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every stored event rather than migrating it, so raising
        // `DB_VERSION` discards whatever is still unsent.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * Returns the new row id, or -1 when `SQLiteDatabase.insert` fails; the stored JSON is the
     * report's own serialisation at the time of the call.
     */
    public synchronized long store(BaseReport report) {
        ContentValues values = new ContentValues();
        values.put("type", report.getClass().getName());
        values.put("json", report.toJsonString());
        values.put("last_update", System.currentTimeMillis());
        return getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * 取出最早更新的 n 个事件，事件的 rowId 保存其行号
     */
    public synchronized List<BaseReport> dequeue(int n) {
        List<BaseReport> list = new ArrayList<>();
        // Sorting by `last_update` first means a row refreshed by `updateLastUpdateTime` moves
        // behind the others. `id` breaks ties between rows written in the same millisecond. The
        // limit is passed as text, so `n` = 10 gives "LIMIT 10".
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"id", "type", "json"},
                null, null, null, null, "last_update ASC, id ASC", String.valueOf(n))) {
            while (cursor.moveToNext()) {
                String json = cursor.getString(2);
                try {
                    // The report type is found by reflection from its stored class name; a class
                    // that no longer exists lands in the catch below.
                    BaseReport report = BaseReport.fromJson(json, Class.forName(cursor.getString(1)));
                    report.setRowId(cursor.getInt(0));
                    // Keeping the raw JSON lets the report be sent as stored without serialising
                    // it again.
                    report.setCachedJson(json);
                    list.add(report);
                } catch (ClassNotFoundException e) {
                    logger.errorLog("unknown event type: " + cursor.getString(1));
                    // An event whose class cannot be loaded is deleted at once; otherwise it would
                    // stay oldest and come back at the head of every later batch.
                    removeEvent(cursor.getInt(0));
                }
            }
        }
        return list;
    }

    public synchronized int removeEvent(int id) {
        return getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Only the timestamp changes, so a failed event is retried after the newer ones. Returns the
     * number of rows updated: 0 when the id no longer exists.
     */
    public synchronized int updateLastUpdateTime(int id) {
        ContentValues values = new ContentValues();
        values.put("last_update", System.currentTimeMillis());
        return getWritableDatabase().update(TABLE, values, "id = ?", new String[]{String.valueOf(id)});
    }
}
