/*
 * Keeps a table of images awaiting upload: task id, an upload-ok flag, server url, file name and
 * local path. It answers lookups by url, row id and task id. saveUploadFailImage writes under
 * Constants.writeDBLock, the lock TaskDao also uses, inside a transaction. The delete methods run
 * without that lock. Every method is synchronized on the instance and uses the helper's shared
 * database handle, which stays open until closeDb closes the helper. Except in deleteByUrl and
 * deleteByPath, errors are printed and turned into default results: false, null, an empty list, or
 * a rolled-back write.
 */
package com.gardevik.cp.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.gardevik.cp.Constants;
import com.gardevik.cp.bean.TaskAttachmentBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能说明:上传失败的图片的数据库操作
 */
public class UploadingImagesDao {

	private DBOpenHelper mDBOpenHelper;
	
	public UploadingImagesDao(Context context) {
		// 初始化数据库操作帮助类
		if (mDBOpenHelper == null) {
			mDBOpenHelper = DBOpenHelper.getDBOpenHelper(context);
		}
	}
	/***
	 * 判断是否已经上传
	 * @param url
	 * @return
	 */
	public synchronized boolean isHasUpload(String url) {
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();
			db.beginTransaction();
			
			// count(*) always yields exactly one row, so moveToFirst and getInt(0) read the number
			// of matches. url+"" turns a null url into the text "null".
			cursor = db.rawQuery("select count(*)  from "+ Constants.table_upload_images + " where url=?" , new String[]{url+""});
			cursor.moveToFirst();
			int count = cursor.getInt(0);
			db.setTransactionSuccessful();
			// Returns true only when no row has this url. For example, two matching rows give a
			// count of 2 and fall through to false, and an exception also gives false.
			if(count==0){
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			endTransaction(db);
			// 关闭游标
			close(cursor, db);
		}

		return false;
		
	}
	

	/**
	 * 保存上传失败的图片的信息
	 * 
	 * @param taskid
	 * @param url
	 *            从服务器获取的上传成功之后的地址
	 * @param name
	 * @param localpath
	 */
	public synchronized void saveUploadFailImage(String taskid,
			boolean isUploadOk, String url, String name, String localpath) {
		// 加排它锁，当保存数据的时候，避免有别的线程操作数据表
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			// The boolean flag is stored so that getUploadImages can read it back as an int,
			// treating any non-zero value as uploaded.
			db.execSQL(
					"insert into "
							+ Constants.table_upload_images
							+ "(task_id,is_uploading_ok,url,file_name,local_path)"
							+ " values(?,?,?,?,?)", new Object[] { taskid,
							isUploadOk, url, name, localpath });
			db.setTransactionSuccessful();
			Log.e("","上传失败图片保存成功");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(db);
			close(null, db);
			// 解锁
			Constants.writeDBLock.unlock();
		}
	}

	/**
	 * Loops over every row with this id and keeps the url of the last one. Returns null when
	 * nothing matches or the query fails.
	 */
	public synchronized String getImageItemUrl(String id) {
		Cursor cursor = null;
		SQLiteDatabase db = null;
		String url = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();
			db.beginTransaction();
			cursor = db.rawQuery("select * from " + Constants.table_upload_images + " where id=?", new String[]{id + ""});
			while (cursor.moveToNext()) {
				// 获取图片的服务器端地址
				url = cursor.getString(cursor.getColumnIndex("url"));
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(db);
			// 关闭游标
			close(cursor, db);
		}
		return url;
	}

	/**
	 * 获取还没有上传成功图片信息
	 * 
	 * @param taskid
	 * @return
	 */
	public synchronized List<TaskAttachmentBean> getUploadImages(String taskid) {
		// Only rows whose flag reads 0 are returned, and each carries just its name and local
		// path. For example, three rows for a task with flags 1, 0, 0 give a list of two.
		List<TaskAttachmentBean> dataList = new ArrayList<TaskAttachmentBean>();
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();
			db.beginTransaction();
			cursor = db.rawQuery("select * from "
					+ Constants.table_upload_images + " where task_id=?",
					new String[] { taskid + "" });
			while (cursor.moveToNext()) {
				// 获取该任务所有图片是否已经上传成功的信息
				boolean isUploading_Ok = cursor.getInt(cursor
						.getColumnIndex("is_uploading_ok")) == 0 ? false : true;
				if (!isUploading_Ok) {
					// 如果没有上传成功，获取没有上传成功图片的路径
					String file_name = cursor.getString(cursor
							.getColumnIndex("file_name"));
					String local_path = cursor.getString(cursor
							.getColumnIndex("local_path"));

					TaskAttachmentBean imageInfo = new TaskAttachmentBean();
					imageInfo.setName(file_name);
					imageInfo.setLocalPath(local_path);

					dataList.add(imageInfo);
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(db);
			// 关闭游标
			close(cursor, db);
		}
		return dataList;
	}

	/**
	 * 结束事务
	 * 
	 * @param db
	 */
	private void endTransaction(SQLiteDatabase db) {
		// db stays null when opening the database threw, and then no transaction was begun.
		if (db != null) {
			db.endTransaction();
		}
	}

	/**
	 * 关闭游标。数据库连接由共享的 DBOpenHelper 持有，保持打开
	 * 
	 * @param cursor
	 * @param db
	 */
	private void close(Cursor cursor, SQLiteDatabase db) {
		if (cursor != null) {
			cursor.close();
		}
	}
	
	/***
	 * 查找数据库中是否有与这条url的记录
	 * @return 返回false 说明有此条记录
	 */
	public synchronized boolean isHasInfors(String url) {
		// Runs the same query as isHasUpload with the same outcome. It returns true only when no
		// row has this url, and false when a row matches or the query fails.
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();
			db.beginTransaction();
			
			cursor = db.rawQuery("select count(*)  from "+ Constants.table_upload_images + " where url=?" , new String[]{url+""});
			cursor.moveToFirst();
			int count = cursor.getInt(0);
			db.setTransactionSuccessful();
			if(count==0){
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			endTransaction(db);
			// 关闭游标
			close(cursor, db);
		}

		return false;
	}
	

	/**
	 * Closes the helper itself, and with it the shared database handle the other methods leave open.
	 */
	public synchronized void closeDb() {
		mDBOpenHelper.close();
	}
	/***
	 * 通过url 删除数据库数据
	 * @param url
	 */
	public synchronized void deleteByUrl(String url) {
		// Removes every row with this url in a single statement, with no transaction or lock of
		// its own. Any exception reaches the caller.
		SQLiteDatabase database = mDBOpenHelper.getReadableDatabase();
		database.delete(Constants.table_upload_images, "url=?", new String[]{url});
		close(null, database);
	}
	/***
	 * 通过path 删除数据库数据
	 * @param path
	 */
	public synchronized void deleteByPath(String path) {
		// Removes every row with this local path. As with deleteByUrl, exceptions are not caught
		// here.
		SQLiteDatabase database = mDBOpenHelper.getReadableDatabase();
		database.delete(Constants.table_upload_images, "local_path=?", new String[]{path});
		close(null, database);
	}
	/***
	 * 删除数据库所有数据
	 * 
	 */
	public synchronized void deleteAll() {
		// Empties the table inside a transaction. Unlike saveUploadFailImage, it does not take
		// writeDBLock.
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			db.execSQL("delete from " + Constants.table_upload_images);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(db);
			close(null, db);

		}
	}
}
