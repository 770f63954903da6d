/*
 * Keeps daily network-usage totals in a SQLite table named traffic, with one row per yyyyMMdd date
 * holding mobile bytes, wifi bytes and a submitted flag. saveTraffic is the entry point: it trims
 * the date and calls judgmentTraffic, which compares the date with one saved in a file through
 * TimeOperation. When the day changes, it starts a PostSubmitTrafficTask thread for rows from
 * earlier days that are not yet submitted. Then saveTraffic adds the bytes to that date's row, or
 * inserts a new row. Other methods mark rows as submitted, read or delete rows. Dates are compared
 * as strings, which orders fixed-width yyyyMMdd values correctly.
 */
package com.lordanix.xqw.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lordanix.xqw.net.PostSubmitTrafficTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DatabaseController extends SQLiteOpenHelper {

	private static final String NAME = "com.lordanix.xqw.db";
	
	private static final int VERSION = 1;

	private static DatabaseController controller; 
	
	public static final String _ID = "_id";
	
	public static final String _SUBMITED = "_submited";
	
	public static final String _GPRS_SIZE = "_gprs_size";
	
	public static final String _WIFI_SIZE = "_wifi_size";
	
	public static final String _DATE = "_date";
	
	private final String TABLE_NAME = "traffic";
	
	private Context context;
	
	private DatabaseController(Context context) {
		super(context, NAME, null, VERSION);
		this.context = context;
	}
	
	/**
	 * Creates the instance lazily on the first call and keeps the context from that call; later
	 * calls return the same object whatever context they pass.
	 */
	public static DatabaseController getInstance(Context context) {
		if(controller == null) {
			controller = new DatabaseController(context);
		}
		return controller;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
				_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				_SUBMITED + " INTEGER NOT NULL," +
				_GPRS_SIZE + " INTEGER NOT NULL," +
				_WIFI_SIZE + " INTEGER NOT NULL," +
				_DATE + " VARCHAR(16)  NOT NULL" + ");";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	/**
	 * mobType 0 adds to the mobile column and any other value to the wifi column. A date longer
	 * than 8 characters loses its last 6, so yyyyMMddHHmmss becomes yyyyMMdd. If that date's row
	 * holds mobile 100 and 50 mobile bytes arrive, it becomes 150. With no row for the date, a new
	 * unsubmitted row is inserted, and the column not being counted starts at 0.
	 */
	public void saveTraffic(int mobType, String date, long totalSize) {
		if(date.length()>8) {
			date = date.substring(0, date.length()-6);
		}
		judgmentTraffic(date);
		TrafficData trafficData = new TrafficData();
		trafficData._DATE = date;
		Cursor cursor = null;
		SQLiteDatabase database = getWritableDatabase();
		database.beginTransaction();
		try {
			cursor = database.query(TABLE_NAME, 
					new String[]{"*"}, 
					_DATE + " = ?", 
					new String[] {date}, 
					null, null, null);
			if ( cursor != null && cursor.getCount() > 0 ) {
				cursor.moveToFirst();
				long id = cursor.getLong(cursor.getColumnIndex(_ID));
				int submited  = cursor.getInt(cursor.getColumnIndex(_SUBMITED));
				long gprs_size = cursor.getLong(cursor.getColumnIndex(_GPRS_SIZE));
				long wifi_size = cursor.getLong(cursor.getColumnIndex(_WIFI_SIZE));
				trafficData._ID = id;
				trafficData._SUBMITED = submited;
				trafficData._GPRS_SIZE = gprs_size;
				trafficData._WIFI_SIZE = wifi_size;
				if (mobType == 0) {
					trafficData._GPRS_SIZE += totalSize;
				} else {
					trafficData._WIFI_SIZE += totalSize;
				}
				cursor.close();
				cursor = null;
				// updateTrafficById leaves _SUBMITED unchanged, so the row keeps its flag.
				updateTrafficById(trafficData);
			} else {
				if (mobType == 0) {
					trafficData._GPRS_SIZE = totalSize;
				} else {
					trafficData._WIFI_SIZE = totalSize;
				}
				cursor.close();
				trafficData._SUBMITED = 0;
				insert(trafficData);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		database.setTransactionSuccessful();
		database.endTransaction();
	}
	
	private int trafficConut = 0;
	
	private boolean trafficFlag = true;
	
	/**
	 * 判断历史是否要提交
	 * @param date 时间（yyyyMMdd）
	 * @return void
	 */
	private void judgmentTraffic(String date) {
		// The file named "time" in the app's files directory holds the last date seen; if it is
		// missing, only the date is saved and nothing is submitted.
		File file = new File(context.getFilesDir().getPath()+"/time");
		if(!file.exists()){
			TimeOperation.saveTime(context, date);
		}else{
			String nativeTime = TimeOperation.read(context);
			// Runs only when the saved date exists and differs from today, that is, on the first
			// save of a new day.
			if(!date.equals(nativeTime) && nativeTime !=null){
				trafficConut ++;
				synchronized (controller) {
					Log.e("#######","提交流量");
					TimeOperation.saveTime(context, date);
					// trafficFlag limits this to one submission while the counter stays above
					// zero; once the counter drops back to 0, the flag is reset for the next
					// change of date.
					if(trafficFlag) {
						submitTraffic(date);
						trafficFlag = false;
					}
				}
				trafficConut--;
				if(trafficConut <= 0) {
					trafficConut = 0;
					trafficFlag = true;
				}
			}
		}
	}
	
	/**
	 * Collects unsubmitted rows dated before the given date and uploads them on a new thread. No
	 * thread is started if there are none.
	 */
	public void submitTraffic(String date) {
		List<TrafficData> trafficList = queryByLessMonth(date);
		if(trafficList.size() > 0) {
			Thread thread = new Thread(new PostSubmitTrafficTask(context, trafficList));
			thread.start();
		}
	}
	
	
	public synchronized long insert(TrafficData trafficData) {
		SQLiteDatabase database = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(_SUBMITED, trafficData._SUBMITED);
		values.put(_GPRS_SIZE, trafficData._GPRS_SIZE);
		values.put(_WIFI_SIZE, trafficData._WIFI_SIZE);
		values.put(_DATE, trafficData._DATE);
		// insertOrThrow throws instead of returning -1 when the insert fails.
		return database.insertOrThrow(TABLE_NAME, null, values);
	}
	
	
	/**
	 * Inserts every item in one transaction and returns the row id of the last one, or 0 for an
	 * empty list.
	 */
	public synchronized long insert(List<TrafficData> trafficList) {
		long rowId = 0;
		SQLiteDatabase database = getWritableDatabase();
		database.beginTransaction();
		for(TrafficData data : trafficList) {
			ContentValues values = new ContentValues();
			values.put(_SUBMITED, data._SUBMITED);
			values.put(_GPRS_SIZE, data._GPRS_SIZE);
			values.put(_WIFI_SIZE, data._WIFI_SIZE);
			values.put(_DATE, data._DATE);
			rowId = database.insertOrThrow(TABLE_NAME, null, values);
		}
		database.setTransactionSuccessful();
		database.endTransaction();
		return rowId;
	}
	
	public synchronized long updateTrafficById(TrafficData trafficData) {
		SQLiteDatabase database = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(_GPRS_SIZE, trafficData._GPRS_SIZE);
		values.put(_WIFI_SIZE, trafficData._WIFI_SIZE);
		values.put(_DATE, trafficData._DATE);
		return database.update(TABLE_NAME, values, _ID + " = ?", 
				new String[] {String.valueOf(trafficData._ID)});
	}
	
	public synchronized long updateSubmitedById(long id, int submited) {
		SQLiteDatabase database = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(_SUBMITED, submited);
		return database.update(TABLE_NAME, values, _ID + " = ?", 
				new String[] {String.valueOf(id)});
	}
	
	/**
	 * Sets _SUBMITED to 1 for each item's id in one transaction. The return value is the count of
	 * rows changed by the last update only, or 0 for an empty list.
	 */
	public synchronized long updateTrafficSubmited(List<TrafficData> trafficList) {
		long rowId = 0;
		SQLiteDatabase database = getWritableDatabase();
		database.beginTransaction();
		for(TrafficData data : trafficList) {
			ContentValues values = new ContentValues();
			values.put(_SUBMITED, 1);
			rowId = database.update(TABLE_NAME, values, 
					_ID + " = ?", new String[] {String.valueOf(data._ID)});
		}
		database.setTransactionSuccessful();
		database.endTransaction();
		return rowId;
	}
	
	/**
	 * Returns all rows up to and including the date saved by TimeOperation, oldest first. A query
	 * error is only printed, and the rows read so far are returned.
	 */
	public List<TrafficData> queryByNoThanNow() {
		String date = TimeOperation.read(context);
		List<TrafficData> trafficList = new ArrayList<TrafficData>();
		SQLiteDatabase database = getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = database.query(TABLE_NAME, 
					new String[]{"*"}, 
					_DATE + "<= ?", 
					new String[] {date}, 
					null, null, _DATE + " asc");
			if ( cursor != null && cursor.getCount() > 0 ) {
				while(cursor.moveToNext()) {
					long id = cursor.getLong(cursor.getColumnIndex(_ID));
					int submited  = cursor.getInt(cursor.getColumnIndex(_SUBMITED));
					long gprs_size = cursor.getLong(cursor.getColumnIndex(_GPRS_SIZE));
					long wifi_size = cursor.getLong(cursor.getColumnIndex(_WIFI_SIZE));
					String date_ = cursor.getString(cursor.getColumnIndex(_DATE));
					TrafficData data = new TrafficData(id, submited, gprs_size, wifi_size, date_);
					trafficList.add(data);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return trafficList;
	}
	
	/**
	 * Only rows strictly before the given date with _SUBMITED = 0 are returned, ordered by date;
	 * these are the rows submitTraffic uploads.
	 */
	public List<TrafficData> queryByLessMonth(String date) {
		List<TrafficData> trafficList = new ArrayList<TrafficData>();
		SQLiteDatabase database = getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = database.query(TABLE_NAME, 
					new String[]{"*"}, 
					_DATE + " < ?" + " AND " + _SUBMITED + " = 0", 
					new String[] {date}, 
					null, null, _DATE);
			if ( cursor != null && cursor.getCount() > 0 ) {
				while(cursor.moveToNext()) {
					long id = cursor.getLong(cursor.getColumnIndex(_ID));
					int submited  = cursor.getInt(cursor.getColumnIndex(_SUBMITED));
					long gprs_size = cursor.getLong(cursor.getColumnIndex(_GPRS_SIZE));
					long wifi_size = cursor.getLong(cursor.getColumnIndex(_WIFI_SIZE));
					String date_ = cursor.getString(cursor.getColumnIndex(_DATE));
					TrafficData data = new TrafficData(id, submited, gprs_size, wifi_size, date_);
					trafficList.add(data);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return trafficList;
	}
	
	public synchronized long deleteByDate(String date) {
		SQLiteDatabase db = getWritableDatabase();
		long rowId = db.delete(TABLE_NAME, _DATE + "=?", new String[] {date});
		return rowId;
	}
	
	public synchronized long deleteByNotYearMonth(String date) {
		// Drops the two day digits to get yyyyMM. The LIKE pattern yyyyMM__ uses each _ to match
		// one character, so submitted rows from any other month are deleted, and unsubmitted rows
		// are kept.
		String yearMonth = date.substring(0, date.length()-2);
		SQLiteDatabase db = getWritableDatabase();
		long rowId = db.delete(TABLE_NAME, _DATE + " NOT LIKE ? AND " + _SUBMITED + " = 1", new String[] {yearMonth+"__"});
		return rowId;
	}
}
