/*
 * Keeps one SQLite table, named by Constants.table_document, that holds both download segment
 * records and upload records; readers treat file_type 0 rows as downloads and file_type 1 rows as
 * uploads. The constructor first makes sure every column the queries use exists, probing each one
 * and adding it with ALTER TABLE when the probe fails. Download code inserts segments with
 * saveInfos, then updates progress, pause and failure by thread_id plus url. Upload code inserts
 * with saveUploadFile and later marks rows done with updateUploadFile. Every public method except
 * checkIsDownloadOnline is synchronized on the instance, and the column probes and the two upload
 * writers also hold Constants.writeDBLock.
 */
package com.gardevik.cp.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardevik.cp.Constants;
import com.gardevik.cp.bean.DownloadInfo;
import com.gardevik.cp.bean.FileItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance gets its database through DBOpenHelper.getDBOpenHelper, and its methods all read
 * and write the single table named by Constants.table_document.
 */
public class DocumentDao {

	/**
	 * Set only in the constructor and used by every query method, so construction must finish
	 * before any other call.
	 */
	private DBOpenHelper mDBOpenHelper;



	public DocumentDao(Context context) {
		// On a new instance this field is still null, so the helper lookup and the column checks
		// run each time the class is constructed.
		if (mDBOpenHelper == null) {
			mDBOpenHelper = DBOpenHelper.getDBOpenHelper(context);
			// Without a table name the probes and ALTER statements cannot be built, so the schema
			// checks are skipped entirely. Each add call below runs in its own transaction under
			// its own lock.
			if (Constants.table_document != null) {
				// ALTER TABLE appends columns at the end, so any columns missing here are added in
				// this call order.
				addFileType();
				addFileId();
				addFileName();
				addFileSize();
				addFileUrl();
				addFileThreadId();
				addFileStartPos();
				addFileEndPos();
				addFileCompeleteSize();
				addFileExtension();
				addFileState();
				addUploadFilePath();
				addUploadTargetId();
				addIsPause();
				addIsFailure();
			}
		}
	}

	/**
	 * Makes sure the integer state column exists; getUploadInfos reads 1 as complete. Compiling a
	 * select on a missing column throws, and the inner catch then adds the column. If the column
	 * exists, the probe succeeds and nothing changes, so running this again is harmless. If the
	 * ALTER itself fails, control jumps to the outer catch, setTransactionSuccessful is skipped,
	 * and the transaction rolls back when it ends.
	 */
	private synchronized void addFileState() {
		// The lock is taken before the database is opened, so other holders of writeDBLock are
		// serialized with this migration. Releasing it in finally covers the case where
		// getWritableDatabase throws and db stays null.
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				// Only compiling the query matters, so the cursor is closed at once without
				// reading any rows.
				db.rawQuery("select state from " + Constants.table_document, null).close();
			} catch (Exception e) {
				String alter = "alter table " + Constants.table_document + " add column state integer";
				db.execSQL(alter);
			}
			// Reached after either branch, so the transaction commits whether or not a column had
			// to be added.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The transaction is ended before the lock is released, so no other lock holder can
			// see it half finished.
			endTransaction(db);
			Constants.writeDBLock.unlock();
		}
	}

	/**
	 * Adds filePath as text when missing; getUploadInfos reads it back and deleteByFileName
	 * matches on it.
	 */
	private synchronized void addUploadFilePath(){
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.rawQuery("select filePath from " + Constants.table_document, null).close();
			} catch (Exception e) {
				String alter = "alter table " + Constants.table_document + " add column filePath varchar(100)";
				db.execSQL(alter);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(db);
			Constants.writeDBLock.unlock();
		}
	}

	/**
	 * Adds targetId as text when missing; getUploadInfos passes it into each upload FileItem.
	 */
	private synchronized void addUploadTargetId(){
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.rawQuery("select targetId from " + Constants.table_document, null).close();
			} catch (Exception e) {
				String alter = "alter table " + Constants.table_document + " add column targetId varchar(100)";
				db.execSQL(alter);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(db);
			Constants.writeDBLock.unlock();
		}
	}

	/**
	 * Adds isPause as text, not integer; getDownloadInfos treats only the exact string "true" as
	 * paused.
	 */
	private synchronized void addIsPause(){
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.rawQuery("select isPause from " + Constants.table_document, null).close();
			} catch (Exception e) {
				String alter = "alter table " + Constants.table_document + " add column isPause varchar(50)";
				db.execSQL(alter);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(db);
			Constants.writeDBLock.unlock();
		}
	}

	/**
	 * Adds isFailure as text; like isPause, only the exact string "true" is read as failed.
	 */
	private synchronized void addIsFailure(){
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.rawQuery("select isFailure from " + Constants.table_document, null).close();
			} catch (Exception e) {
				String alter = "alter table " + Constants.table_document + " add column isFailure varchar(50)";
				db.execSQL(alter);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(db);
			Constants.writeDBLock.unlock();
		}
	}



	/**
	 * Adds the extension text column, which saveInfos, saveUploadFile and updateUploadFile all
	 * write.
	 */
	private synchronized void addFileExtension(){
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.rawQuery("select extension from " + Constants.table_document, null).close();
			} catch (Exception e) {
				String alter = "alter table " + Constants.table_document + " add column extension varchar(100)";
				db.execSQL(alter);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(db);
			Constants.writeDBLock.unlock();
		}
	}

	/**
	 * Adds thread_id, which together with url picks the row that updataInfos, updateStatus and
	 * updateFailureStatus change.
	 */
	private synchronized void addFileThreadId() {
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.rawQuery("select thread_id from " + Constants.table_document, null).close();
			} catch (Exception e) {
				String alter = "alter table " + Constants.table_document + " add column thread_id integer";
				db.execSQL(alter);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(db);
			Constants.writeDBLock.unlock();
		}
	}

	/**
	 * Adds start_pos, which saveInfos writes and getInfos reads back.
	 */
	private synchronized void addFileStartPos() {
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.rawQuery("select start_pos from " + Constants.table_document, null).close();
			} catch (Exception e) {
				String alter = "alter table " + Constants.table_document + " add column start_pos integer";
				db.execSQL(alter);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(db);
			Constants.writeDBLock.unlock();
		}
	}

	/**
	 * Adds end_pos, which saveInfos writes and getInfos reads back.
	 */
	private synchronized void addFileEndPos() {
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.rawQuery("select end_pos from " + Constants.table_document, null).close();
			} catch (Exception e) {
				String alter = "alter table " + Constants.table_document + " add column end_pos integer";
				db.execSQL(alter);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(db);
			Constants.writeDBLock.unlock();
		}
	}

	/**
	 * Adds compelete_size, which is compared with file_size to decide whether a download is
	 * finished.
	 */
	private synchronized void addFileCompeleteSize() {
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.rawQuery("select compelete_size from " + Constants.table_document, null).close();
			} catch (Exception e) {
				String alter = "alter table " + Constants.table_document + " add column compelete_size integer";
				db.execSQL(alter);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(db);
			Constants.writeDBLock.unlock();
		}
	}

	/**
	 * Adds file_size as an integer, so getInt reads it back as a Java int.
	 */
	private synchronized void addFileSize() {
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.rawQuery("select file_size from " + Constants.table_document, null).close();
			} catch (Exception e) {
				String alter = "alter table " + Constants.table_document + " add column file_size integer";
				db.execSQL(alter);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(db);
			Constants.writeDBLock.unlock();
		}
	}

	/**
	 * Adds url with a wider limit than the other text columns; it is the lookup key for download
	 * rows.
	 */
	private synchronized void addFileUrl() {
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.rawQuery("select url from " + Constants.table_document, null).close();
			} catch (Exception e) {
				String alter = "alter table " + Constants.table_document + " add column url varchar(500)";
				db.execSQL(alter);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(db);
			Constants.writeDBLock.unlock();
		}
	}

	/**
	 * Adds file_type, which decides whether a row appears in getDownloadInfos (0) or in
	 * getUploadInfos (1).
	 */
	private synchronized void addFileType() {
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.rawQuery("select file_type from " + Constants.table_document, null).close();
			} catch (Exception e) {
				String alter = "alter table " + Constants.table_document + " add column file_type integer";
				db.execSQL(alter);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(db);
			Constants.writeDBLock.unlock();
		}
	}

	/**
	 * Adds file_id as text; several lookups, updataFileId and deleteById match on it.
	 */
	private synchronized void addFileId() {
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.rawQuery("select file_id from " + Constants.table_document, null).close();
			} catch (Exception e) {
				String alter = "alter table " + Constants.table_document + " add column file_id varchar(100)";
				db.execSQL(alter);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(db);
			Constants.writeDBLock.unlock();
		}
	}

	/**
	 * Adds fileName, which updateUploadFile and isHasUpload use as their key.
	 */
	private synchronized void addFileName() {
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.rawQuery("select fileName from " + Constants.table_document, null).close();
			} catch (Exception e) {
				String alter = "alter table " + Constants.table_document + " add column fileName varchar(100)";
				db.execSQL(alter);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(db);
			Constants.writeDBLock.unlock();
		}
	}


	//*******************************************************************     保存下载的信息     start **************************************************************************//
	public synchronized void saveInfos(DownloadInfo info) {
		// Inserts one new row per call, with no lock or transaction, so a SQL error reaches the
		// caller. Columns not listed here, such as state, isPause and isFailure, start as null.
		// Calling it twice for the same url stores duplicate rows; isHasInfors can be checked
		// first.
		SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
		db.execSQL("insert into " + Constants.table_document + "(thread_id,start_pos,end_pos,compelete_size,url,file_type,file_id,fileName,file_size,extension) values (?,?,?,?,?,?,?,?,?,?)",
				new Object[]{info.getThreadId(), info.getStartPos(), info.getEndPos(), info.getCompeleteSize(), info.getUrl(),
						info.getFileTye(), info.getFileId(), info.getFileName(), info.getFileSize(), info.getExtension()});
	}
	//*******************************************************************     保存下载的信息     end **************************************************************************//



	//*******************************************************************     保存要上传的文件     start **************************************************************************//
	public synchronized void updateUploadFile (FileItem item) {
		// Marks upload rows as done by setting state to 1, and fills in file_id, file_size and
		// extension for every row whose fileName equals item.getFullName(). If no row matches,
		// nothing changes. Errors are printed and not rethrown.
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			db.execSQL("update " + Constants.table_document + " set file_id=?,file_size=?,extension=?,state=? " +
					"where fileName=?", new Object[]{item.getId(), item.getSize(),item.getExtension(),1,item.getFullName()});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(db);
			close(null, db);
			Constants.writeDBLock.unlock();
		}
	}

	/**
	 * Inserts an upload row with file_id left null until updateUploadFile sets it. getUploadInfos
	 * lists the row only if fileType is 1, and treats it as complete only if state is 1.
	 */
	public synchronized void saveUploadFile(int fileType,String fileName,int state,String filePath,String targetId,String extension,int fileSize) {
		Constants.writeDBLock.lock();
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			db.execSQL("insert into " + Constants.table_document + "(file_type,fileName,state,filePath,targetId,extension,file_size) values(?,?,?,?,?,?,?)",
					new Object[]{fileType, fileName, state, filePath, targetId,extension,fileSize});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(db);
			close(null, db);
			Constants.writeDBLock.unlock();
		}
	}
	//*******************************************************************     保存要上传的文件      end **************************************************************************//



	//*******************************************************************     获取文件的fileName     start **************************************************************************//
	public synchronized String getFileItemName(String file_id) {
		// Returns the fileName of the last matching row in cursor order, or null when no row
		// matches or the query fails. Because of file_id+"", a null id searches for the literal
		// text "null".
		Cursor cursor = null;
		String name = null;
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();
			db.beginTransaction();
			cursor = db.rawQuery("select * from " + Constants.table_document + " where file_id=?", new String[]{file_id+""});
			while (cursor.moveToNext()) {
				name = cursor.getString(cursor.getColumnIndex("fileName"));
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(db);
			close(cursor, db);
		}
		return name;
	}
	//*******************************************************************     获取文件的fileName     end **************************************************************************//



	//*******************************************************************     是否下载完     start **************************************************************************//
	public synchronized boolean isDownComplete(String file_id) {
		// Returns true once any row with this file_id has file_size equal to compelete_size. For
		// rows (1000, 400) and (1000, 1000), the second row ends the loop with true. Returns false
		// when no row matches or on error.
		boolean isDownComplete = false;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();
			db.beginTransaction();
			cursor = db.rawQuery("select * from " + Constants.table_document + " where file_id=?", new String[]{file_id+""});
			while (cursor.moveToNext()) {
				int fileSize = cursor.getInt(cursor.getColumnIndex("file_size"));
				int compeleteSize = cursor.getInt(cursor.getColumnIndex("compelete_size"));
				if(fileSize == compeleteSize){
					isDownComplete = true;
					break;
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(db);
			close(cursor, db);
		}
		return isDownComplete;
	}
	//*******************************************************************    是否下载完     end **************************************************************************//




	//*******************************************************************     获取下载文件的类型     start **************************************************************************//
	public synchronized int getFileItemType(String file_id) {
		// Returns the file_type of the last matching row. The default 0 is also returned when no
		// row matches or on error, so a missing id looks the same as a download row.
		Cursor cursor = null;
		int fileType = 0;
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();
			db.beginTransaction();
			cursor = db.rawQuery("select * from " + Constants.table_document + " where file_id=?", new String[]{file_id+""});
			while (cursor.moveToNext()) {
				fileType = cursor.getInt(cursor.getColumnIndex("file_type"));
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(db);
			close(cursor, db);
		}
		return fileType;
	}
	//*******************************************************************     获取下载文件的类型     end **************************************************************************//




	private void endTransaction(SQLiteDatabase db){
		// The null check covers an open call that threw before db was assigned; ending the
		// transaction either commits it or rolls it back, depending on whether it was marked
		// successful.
		if(db != null)db.endTransaction();
	}


	/**
	 * Closes only a non-null cursor; the db argument is not used, so database handles from the
	 * helper stay open between calls.
	 */
	private void close(Cursor cursor,SQLiteDatabase db){
		if(cursor != null)cursor.close();
	}


	/**
	 * Builds a DownloadInfo from the row with this url, without a transaction. If several rows
	 * match, the last one in cursor order wins. Returns null when none match.
	 */
	public synchronized DownloadInfo getInfos(String urlstr) {
		SQLiteDatabase database = mDBOpenHelper.getReadableDatabase();
		Cursor cursor = database.rawQuery("select * from " + Constants.table_document + " where url=?", new String[]{urlstr});
		DownloadInfo info = null;
		while (cursor.moveToNext()) {
			int thread_id = cursor.getInt(cursor.getColumnIndex("thread_id"));
			int start_pos = cursor.getInt(cursor.getColumnIndex("start_pos"));
			int end_pos = cursor.getInt(cursor.getColumnIndex("end_pos"));
			int compelete_size = cursor.getInt(cursor.getColumnIndex("compelete_size"));
			String url = cursor.getString(cursor.getColumnIndex("url"));
			int fileType = cursor.getInt(cursor.getColumnIndex("file_type"));
			String file_id = cursor.getString(cursor.getColumnIndex("file_id"));
			String fileName = cursor.getString(cursor.getColumnIndex("fileName"));
			int fileSize = cursor.getInt(cursor.getColumnIndex("file_size"));
			String extension = cursor.getString(cursor.getColumnIndex("extension"));
			info = new DownloadInfo(thread_id, start_pos, end_pos, compelete_size, url, fileType,file_id,fileName,fileSize,extension);
		}
		cursor.close();
		return info;
	}




	//*******************************************************************     获取下载数据的信息     start **************************************************************************//
	public synchronized Map<String, List<FileItem>> getDownloadInfos() {
		// Scans rows newest first and keeps only file_type 0. A row with compelete_size ==
		// file_size, for example 2048 of 2048, goes to "complete". Any other row, for example 512
		// of 2048, goes to "uncomplete" with its pause and failure flags set. If the scan throws
		// before the puts, the map comes back empty, with neither key present.
		Map<String, List<FileItem>> map = new HashMap<String, List<FileItem>>();
		List<FileItem> completeInfors = new ArrayList<FileItem>();
		List<FileItem> unCompleteInfors = new ArrayList<FileItem>();
		List<FileItem> lastInforids = new ArrayList<FileItem>();

		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();
			db.beginTransaction();
			// Ordering by _id descending puts the most recently inserted rows first in both lists.
			cursor = db.rawQuery("select * from " + Constants.table_document + " order by _id desc", null);
			while (cursor.moveToNext()) {
				int file_type = cursor.getInt(cursor.getColumnIndex("file_type"));
				int compeleteSize = cursor.getInt(cursor.getColumnIndex("compelete_size"));
				int file_size = cursor.getInt(cursor.getColumnIndex("file_size"));
				// Upload rows and any other type are skipped here.
				if (file_type == 0) {
					if (compeleteSize == file_size) {
						FileItem item = new FileItem(cursor.getString(cursor.getColumnIndex("fileName")), cursor.getString(cursor.getColumnIndex("file_id")), cursor.getString(cursor.getColumnIndex("extension")), cursor.getInt(cursor.getColumnIndex("file_size")));
						completeInfors.add(item);
						continue;
					} else {
						FileItem item = new FileItem(cursor.getString(cursor.getColumnIndex("fileName")), cursor.getString(cursor.getColumnIndex("file_id")), cursor.getString(cursor.getColumnIndex("extension")), cursor.getInt(cursor.getColumnIndex("file_size")));
						// Only the exact string "true" sets the flag; null, "false" or "TRUE" all
						// give false.
						if(cursor.getString(cursor.getColumnIndex("isPause")) != null){
							boolean isPauseValue = cursor.getString(cursor.getColumnIndex("isPause")).equals("true") ? true : false;
							item.setPause(isPauseValue);
						}else {
							item.setPause(false);
						}
						if(cursor.getString(cursor.getColumnIndex("isFailure")) != null){
							boolean isFailureValue = cursor.getString(cursor.getColumnIndex("isFailure")).equals("true") ?  true :  false;
							item.setFailure(isFailureValue);
						}else {
							item.setFailure(false);
						}
						unCompleteInfors.add(item);
						continue;
					}
				} else {
					continue;
				}
			}
			map.put("complete", completeInfors);
			map.put("uncomplete", unCompleteInfors);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The transaction is never marked successful, but it only read rows, so ending it
			// discards no changes.
			endTransaction(db);
			close(cursor, db);
		}
		return  map;
	}

	/**
	 * Reads no database rows. Returns true if any item's id equals name, ignoring case; items with
	 * a null id are skipped, and an empty list gives false.
	 */
	public boolean checkIsDownloadOnline(List<FileItem> onlines , String name){
		boolean exist = false;
		for(FileItem item : onlines){
			if(item.getId() != null && item.getId().equalsIgnoreCase(name)){
				exist = true;
				break;
			}
		}
		return exist;
	}
	//*******************************************************************     获取下载数据的信息     end **************************************************************************//



	// 获取要上传的所有文件
	public synchronized Map<String, List<FileItem>> getUploadInfos() {
		// Lists file_type 1 rows newest first. State 1 goes to "complete" and any other state to
		// "uncomplete". Each item also carries filePath and targetId. On error the map may come
		// back without its keys.
		Map<String, List<FileItem>> map = new HashMap<String, List<FileItem>>();
		List<FileItem> completeInfors = new ArrayList<FileItem>();
		List<FileItem> unCompleteInfors = new ArrayList<FileItem>();
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();
			db.beginTransaction();
			cursor = db.rawQuery("select * from " + Constants.table_document + " order by _id desc", null);
			while (cursor.moveToNext()) {
				int file_type = cursor.getInt(cursor.getColumnIndex("file_type"));
				if (file_type == 1) {
					FileItem item = new FileItem(cursor.getString(cursor.getColumnIndex("fileName")), cursor.getString(cursor.getColumnIndex("file_id")), cursor.getString(cursor.getColumnIndex("extension")), cursor.getInt(cursor.getColumnIndex("file_size")),cursor.getString(cursor.getColumnIndex("filePath")),cursor.getString(cursor.getColumnIndex("targetId")));
					int state = cursor.getInt(cursor.getColumnIndex("state"));
					if (state == 1) {
						completeInfors.add(item);
						continue;
					} else {
						unCompleteInfors.add(item);
						continue;
					}
				}
			}
			map.put("complete", completeInfors);
			map.put("uncomplete", unCompleteInfors);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(db);
			close(cursor, db);
		}
		return  map;
	}


	/**
	 * Returns true when no row has this url, that is when count is 0. If two rows match, count is
	 * 2 and the result is false. Returns false on error as well.
	 */
	public synchronized boolean isHasInfors(String url){
		SQLiteDatabase database = null;
		boolean result = false;
		Cursor cursor = null;
		try {
			database = mDBOpenHelper.getReadableDatabase();
			database.beginTransaction();
			cursor = database.rawQuery("select count(*)  from " + Constants.table_document + " where url=?",new String[]{url+""});
			cursor.moveToFirst();
			// count(*) always yields exactly one row, so moveToFirst lands on it even when nothing
			// matches.
			int count = cursor.getInt(0);
			database.setTransactionSuccessful();
			result = (count == 0 );
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(database);
			close(cursor, database);
		}
		return result;
	}

	/**
	 * Returns true when no row has this fileName, counted the same way as isHasInfors; an error
	 * also gives false.
	 */
	public synchronized boolean isHasUpload(String fileName){
		SQLiteDatabase database = null;
		boolean result = false;
		Cursor cursor = null;
		try {
			database = mDBOpenHelper.getReadableDatabase();
			database.beginTransaction();
			cursor = database.rawQuery("select count(*)  from " + Constants.table_document + " where fileName=?",new String[]{fileName+""});
			cursor.moveToFirst();
			int count = cursor.getInt(0);
			database.setTransactionSuccessful();
			result = (count == 0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(database);
			close(cursor, database);
		}
		return result;
	}


	/**
	 * Sets the progress of one segment, chosen by the thread_id and url pair. There is no lock or
	 * transaction, and if no row matches, nothing changes.
	 */
	public synchronized void updataInfos(int thread_id, int compeleteSize, String url) {
		SQLiteDatabase database = mDBOpenHelper.getReadableDatabase();
		database.execSQL("update " + Constants.table_document + " set compelete_size=? where thread_id=? and url=?",
				new Object[]{compeleteSize, thread_id, url});
	}

	/**
	 * Stores isPause as the caller's string; getDownloadInfos reads only "true" back as paused.
	 */
	public synchronized void updateStatus(int thread_id, String url,String isPause) {
		SQLiteDatabase database = mDBOpenHelper.getReadableDatabase();
		database.execSQL("update " + Constants.table_document + " set isPause=? where thread_id=? and url=?",
				new Object[]{isPause, thread_id, url});
	}

	/**
	 * Stores isFailure as the caller's string; only "true" reads back as failed.
	 */
	public synchronized void updateFailureStatus(int thread_id, String url,String isFailure) {
		SQLiteDatabase database = mDBOpenHelper.getReadableDatabase();
		database.execSQL("update " + Constants.table_document + " set isFailure=? where thread_id=? and url=?",
				new Object[]{isFailure, thread_id, url});
	}

	/**
	 * Replaces file_id on every row that holds the old value, for example after the server assigns
	 * a new id. Errors are printed and not thrown.
	 */
	public synchronized void updataFileId(String oldResourcesId, String newResourcesId) {
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			db.execSQL("update " + Constants.table_document + " set file_id=? where file_id=?", new Object[]{newResourcesId, oldResourcesId});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(db);
			close(null, db);
		}
	}

	/**
	 * Closes the helper, which closes its database; later calls reopen it through
	 * getWritableDatabase or getReadableDatabase.
	 */
	public synchronized void closeDb() {
		mDBOpenHelper.close();
	}

	/**
	 * Removes every row with this url. The handle the helper returned stays open for later calls.
	 */
	public synchronized void deleteByUrl(String url) {
		// Removes the rows of every segment of one download, matching the url exactly. The count
		// that delete returns is not used.
		SQLiteDatabase database = mDBOpenHelper.getReadableDatabase();
		database.delete(Constants.table_document, "url=?", new String[]{url});
		close(null, database);
	}

	/**
	 * Deletes every row whose file_id matches, whether it is a download or an upload row.
	 */
	public synchronized void deleteById(String fileid) {
		SQLiteDatabase database = mDBOpenHelper.getReadableDatabase();
		database.delete(Constants.table_document, "file_id=?", new String[]{fileid});
		close(null, database);
	}

	/**
	 * Matches the filePath column, not fileName, so the argument must be the stored path.
	 */
	public synchronized void deleteByFileName(String filePathName) {
		SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();
		db.delete(Constants.table_document, "filePath=?", new String[]{filePathName});
		close(null, db);
	}

	/**
	 * Empties the whole table, removing download and upload rows alike, while the table and its
	 * columns stay in place.
	 */
	public synchronized void deleteAll() {
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			db.execSQL("delete from " + Constants.table_document);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(db);
			close(null,db);
		}
	}


}
