/*
 * Process-wide SQLite helper for "mp.db" that creates the app's local tables. Table names come
 * from mutable static fields on Constants. Before each table is created or dropped, its name is
 * cut at the first "@" and stripped of hyphens, and the result is written back to Constants so
 * later code sees the same name. A null name skips that table. Creation uses CREATE TABLE IF NOT
 * EXISTS, so onCreate can run repeatedly, while an upgrade drops every named table and rebuilds
 * it, discarding stored rows.
 */
package com.gardevik.cp.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.gardevik.cp.Constants;

public class DBOpenHelper extends SQLiteOpenHelper{
	/**
	 * Single shared instance, created lazily by getDBOpenHelper and cleared by onDestroy.
	 */
	private static DBOpenHelper mDBOpenHelper;
	private DBOpenHelper(Context context) {
		// Version 2: raising this number makes SQLiteOpenHelper call onUpgrade on existing
		// databases, which here wipes every listed table.
		super(context,"mp.db",null,2);
	}
	
	public static DBOpenHelper getDBOpenHelper(Context context){
		if(mDBOpenHelper == null){
			// Uses the application context, so the helper does not hold on to an Activity passed
			// in by the caller.
			mDBOpenHelper = new DBOpenHelper(context.getApplicationContext());
		}
		return mDBOpenHelper;
	}
	
	/**
	 * 初始化数据库
	 */
	public void init(){
		// getWritableDatabase already calls onCreate when the database file is first created.
		// Calling it again is harmless thanks to IF NOT EXISTS, and it creates tables whose
		// Constants names were null at that time or have changed since.
		onCreate(mDBOpenHelper.getWritableDatabase());
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		/**
		 * 项目表
		 */
		if(Constants.table_workspace != null){
			if(Constants.table_workspace.contains("@")){
				Constants.table_workspace = Constants.table_workspace
						.substring(0, Constants.table_workspace.indexOf("@"));
				if(Constants.table_workspace.contains("-")){
					Constants.table_workspace = Constants.table_workspace.replace("-", "");
				}
			}
			// _id is a local autoincrement key, separate from the text id column.
			db.execSQL("CREATE TABLE IF NOT EXISTS "+Constants.table_workspace+" (_id integer primary key autoincrement, " +
					"id varchar(100), name varchar(100), type varchar(10), description varchar(500), logoUrl varchar(500), " +
					"status varchar(10), memberCount integer, creatorId varchar(100), creatorAccount varchar(100), " +
					"creatorName varchar(100), createTime varchar(100), isExpired boolean)");
		}
		/**
		 * 动态表
		 */
		if(Constants.table_dynamic != null){
			// Every block repeats the same trim-then-create pattern, so a change to the naming
			// rule must be made in each block and again in onUpgrade.
			if(Constants.table_dynamic.contains("@")){
				Constants.table_dynamic = Constants.table_dynamic
						.substring(0, Constants.table_dynamic.indexOf("@"));
				if(Constants.table_dynamic.contains("-")){
					Constants.table_dynamic = Constants.table_dynamic.replace("-", "");
				}
			}
			db.execSQL("CREATE TABLE IF NOT EXISTS "+Constants.table_dynamic+" (_id integer primary key autoincrement, " +
					"id varchar(100), name varchar(100), type varchar(10), actorId varchar(100), actorName varchar(100), " +
					"receivers varchar(100), itemId varchar(100), itemName varchar(100), itemType varchar(10), " +
					"displayContent varchar(500), publishTime varchar(100), createTime varchar(100), imageUrl varchar(500), " +
					"plainDisplayContent varchar(500))");
		}
		/**
		 * 文档断点续传存储表
		 */
		if(Constants.table_document != null){
			if(Constants.table_document.contains("@")){
				Constants.table_document = Constants.table_document
						.substring(0, Constants.table_document.indexOf("@"));
				if(Constants.table_document.contains("-")){
					Constants.table_document = Constants.table_document.replace("-", "");
				}
			}
			// Each row holds one thread's range of the file at url (start_pos to end_pos) and how
			// much of it is done, which is what resuming needs. isPause and isFailure are text
			// columns, not booleans.
			db.execSQL("CREATE TABLE IF NOT EXISTS "+Constants.table_document+" (_id integer primary key autoincrement, " +
					"file_type integer, " +
					"thread_id integer, start_pos integer, end_pos integer, " +
					"compelete_size integer, url varchar(500), isPause varchar(50), isFailure varchar(50))");
		}

		/**
		 *  上传图片断点续传存储表
		 */
		if(Constants.table_upload_images != null){
			if(Constants.table_upload_images.contains("@")){
				Constants.table_upload_images = Constants.table_upload_images
						.substring(0, Constants.table_upload_images.indexOf("@"));
				if(Constants.table_upload_images.contains("-")){
					Constants.table_upload_images = Constants.table_upload_images.replace("-", "");
				}
			}
			// Rows link an image file (local_path, file_name, url) to a task_id with an
			// is_uploading_ok flag.
			db.execSQL("CREATE TABLE IF NOT EXISTS "+Constants.table_upload_images+" (_id integer primary key autoincrement, " +
					"task_id varcher(100)," +"is_uploading_ok BOOLEAN" + " ," +
					" url varchar(500),file_name  varchar(500),local_path  varchar(500))");
		}
		/**
		 * 成员表
		 */
		if(Constants.table_member != null){
			if(Constants.table_member.contains("@")){
				Constants.table_member = Constants.table_member
						.substring(0, Constants.table_member.indexOf("@"));
				if(Constants.table_member.contains("-")){
					Constants.table_member = Constants.table_member.replace("-", "");
				}
			}
			db.execSQL("CREATE TABLE IF NOT EXISTS "+Constants.table_member+" (_id integer primary key autoincrement, " +
					"id varchar(100), name varchar(100), groupId varchar(10), workspaceId varchar(100), " +
					"status varchar(10), role varchar(100), email varchar(100), mobile varchar(50), " +
					"creatorId varchar(100), creatorAccount varchar(100), creatorName varchar(100), " +
					"createTime varchar(100), imageUrl varchar(100))");
		}
		
		/**
		 * 任务分组表
		 */
		if(Constants.table_taskgroup != null){
			if(Constants.table_taskgroup.contains("@")){
				Constants.table_taskgroup = Constants.table_taskgroup
						.substring(0, Constants.table_taskgroup.indexOf("@"));
				if(Constants.table_taskgroup.contains("-")){
					Constants.table_taskgroup = Constants.table_taskgroup.replace("-", "");
				}
			}
			db.execSQL("CREATE TABLE IF NOT EXISTS "+Constants.table_taskgroup+" (_id integer primary key autoincrement, " +
					"id varchar(100), name varchar(100), desc varchar(10), taskCount integer, finished integer, " +
					"todoTask integer, delay integer)");
		}
		
		/**
		 * 任务分组与任务关系表
		 */
		if(Constants.table_period != null){
			if(Constants.table_period.contains("@")){
				Constants.table_period = Constants.table_period
						.substring(0, Constants.table_period.indexOf("@"));
				if(Constants.table_period.contains("-")){
					Constants.table_period = Constants.table_period.replace("-", "");
				}
			}
			// taskGroup_Id holds a task group id as text, and no foreign key is declared, so
			// SQLite does not check it.
			db.execSQL("CREATE TABLE IF NOT EXISTS "+Constants.table_period+" (_id integer primary key autoincrement, " +
					"id varchar(100), name varchar(100), type varchar(10), taskGroup_Id varchar(100))");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Applies the same trimming as onCreate, so the name dropped matches the name that was
		// created.
		if(Constants.table_workspace != null){
			if(Constants.table_workspace.contains("@")){
				Constants.table_workspace = Constants.table_workspace
						.substring(0, Constants.table_workspace.indexOf("@"));
				if(Constants.table_workspace.contains("-")){
					Constants.table_workspace = Constants.table_workspace.replace("-", "");
				}
			}
			// IF EXISTS lets the upgrade proceed even when a table was never created.
			db.execSQL("DROP TABLE IF EXISTS "+Constants.table_workspace);
		}
		if(Constants.table_dynamic != null){
			if(Constants.table_dynamic.contains("@")){
				Constants.table_dynamic = Constants.table_dynamic
						.substring(0, Constants.table_dynamic.indexOf("@"));
				if(Constants.table_dynamic.contains("-")){
					Constants.table_dynamic = Constants.table_dynamic.replace("-", "");
				}
			}
			db.execSQL("DROP TABLE IF EXISTS "+Constants.table_dynamic);
		}
		if(Constants.table_document != null){
			if(Constants.table_document.contains("@")){
				Constants.table_document = Constants.table_document
						.substring(0, Constants.table_document.indexOf("@"));
				if(Constants.table_document.contains("-")){
					Constants.table_document = Constants.table_document.replace("-", "");
				}
			}
			db.execSQL("DROP TABLE IF EXISTS "+Constants.table_document);
		}
		if(Constants.table_upload_images != null){
			if(Constants.table_upload_images.contains("@")){
				Constants.table_upload_images = Constants.table_upload_images
						.substring(0, Constants.table_upload_images.indexOf("@"));
				if(Constants.table_upload_images.contains("-")){
					Constants.table_upload_images = Constants.table_upload_images.replace("-", "");
				}
			}
			db.execSQL("DROP TABLE IF EXISTS "+Constants.table_upload_images);
		}
		if(Constants.table_member != null){
			if(Constants.table_member.contains("@")){
				Constants.table_member = Constants.table_member
						.substring(0, Constants.table_member.indexOf("@"));
				if(Constants.table_member.contains("-")){
					Constants.table_member = Constants.table_member.replace("-", "");
				}
			}
			db.execSQL("DROP TABLE IF EXISTS "+Constants.table_member);
		}
		if(Constants.table_taskgroup != null){
			if(Constants.table_taskgroup.contains("@")){
				Constants.table_taskgroup = Constants.table_taskgroup
						.substring(0, Constants.table_taskgroup.indexOf("@"));
				if(Constants.table_taskgroup.contains("-")){
					Constants.table_taskgroup = Constants.table_taskgroup.replace("-", "");
				}
			}
			db.execSQL("DROP TABLE IF EXISTS "+Constants.table_taskgroup);
		}
		if(Constants.table_period != null){
			if(Constants.table_period.contains("@")){
				Constants.table_period = Constants.table_period
						.substring(0, Constants.table_period.indexOf("@"));
				if(Constants.table_period.contains("-")){
					Constants.table_period = Constants.table_period.replace("-", "");
				}
			}
			db.execSQL("DROP TABLE IF EXISTS "+Constants.table_period);
		}
		// Rebuilding after the drops leaves every non-null table empty, with the current schema.
		onCreate(db);
	}
    
    public void onDestroy(){
    	if(mDBOpenHelper != null){
    		// Only clears the shared reference, so the next getDBOpenHelper call builds a new
    		// helper.
    		mDBOpenHelper = null;
    	}
    }

}
