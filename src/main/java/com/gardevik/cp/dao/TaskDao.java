/*
 * Stores task groups and their periods in two SQLite tables through the shared DBOpenHelper, and
 * reads them back as a tree. saveTaskGroups writes each group row and then that group's period
 * rows, tagging every period with the group's id, all inside one transaction while holding
 * Constants.writeDBLock; it can first wipe both tables. deletTaskGroups clears both tables under
 * the same lock. getTaskGroups reads every group row, then queries that group's periods by
 * taskGroup_Id to rebuild it. Exceptions are printed, not thrown, so callers get a rolled-back
 * write or a partly filled list rather than an error.
 */
package com.gardevik.cp.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardevik.cp.Constants;
import com.gardevik.cp.bean.Period;
import com.gardevik.cp.bean.TaskGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务划分
 */
public class TaskDao {

	/**
	 * Helper from DBOpenHelper.getDBOpenHelper; it owns the database connection, which close()
	 * below leaves open.
	 */
	private DBOpenHelper mDBOpenHelper;

	public TaskDao(Context context) {
		// 初始化数据库操作帮助类
		if (mDBOpenHelper == null) {
			mDBOpenHelper = DBOpenHelper.getDBOpenHelper(context);
		}
	}

	/**
	 * 保存任务组数据
	 * 
	 * @param taskGroups
	 */
	public synchronized void saveTaskGroups(List<TaskGroup> taskGroups,boolean hasClear) {
		// With hasClear false the new rows are added beside the existing ones; with true, both
		// tables are emptied first in the same transaction.
		SQLiteDatabase db = null;
		//加排它锁，当保存数据的时候，避免有别的线程操作数据表
		Constants.writeDBLock.lock();
		try {
			db = mDBOpenHelper.getWritableDatabase();
			// All deletes and inserts commit together or not at all. If any statement throws,
			// setTransactionSuccessful is skipped, and endTransaction in finally rolls back,
			// including the clearing deletes.
			db.beginTransaction();
			if(hasClear){
				//先删除旧数据，保存新的
				db.execSQL("delete from " + Constants.table_period);
				db.execSQL("delete from " + Constants.table_taskgroup);
			}
			TaskGroup taskGroup = null;
			int taskGroupCount = taskGroups.size();
			for (int i = 0; i < taskGroupCount; i++) {
				taskGroup = taskGroups.get(i);
				db.execSQL("insert into " + Constants.table_taskgroup
						+ "(id,name,desc,taskCount,finished,todoTask,delay)"
						+ " values(?,?,?,?,?,?,?)", new Object[] {
						taskGroup.getId(), taskGroup.getName(),
						taskGroup.getDesc(), taskGroup.getTaskCount(),taskGroup.getFinished(),taskGroup.getTodoTask(),taskGroup.getDelay()});

				// Each period row gets its group's id in taskGroup_Id, which getTaskGroups uses to
				// reattach it. For example, group "g1" with two periods becomes one group row and
				// two period rows whose taskGroup_Id is "g1".
				int periodCount = taskGroup.getPeriods().size();
				Period period = null;
				List<Period> periods = taskGroup.getPeriods();
				for (int j = 0; j < periodCount; j++) {
					period = periods.get(j);
					db.execSQL("insert into " + Constants.table_period
							+ "(id,name,type,taskGroup_Id)"
							+ " values(?,?,?,?)", new Object[] {
							period.getId(), period.getName(),period.getType(),
							taskGroup.getId() });
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			// The failure is only printed, so the caller cannot tell that nothing was saved.
			e.printStackTrace();
		} finally {
			// The transaction ends before the lock is released.
			// No other locked writer can start until this save has committed or rolled back.
			endTransaction(db);
			close(null, db);
			//解锁
			Constants.writeDBLock.unlock();
		}
	}

	/**
	 * 获取任务组数据
	 * 
	 * @return
	 */
	public synchronized List<TaskGroup> getTaskGroups() {
		List<TaskGroup> dataList = new ArrayList<TaskGroup>();
		Cursor cursorPeriod = null;
		Cursor cursorTaskGroup = null;
		SQLiteDatabase db = null;
		try {
			db = mDBOpenHelper.getReadableDatabase();
			// This transaction is never marked successful, but the method only reads, so ending it
			// discards nothing.
			db.beginTransaction();
			cursorTaskGroup = db.rawQuery("select * from "
					+ Constants.table_taskgroup, null);
			while (cursorTaskGroup.moveToNext()) {
				String id = cursorTaskGroup.getString(cursorTaskGroup.getColumnIndex("id"));
				String name = cursorTaskGroup.getString(cursorTaskGroup.getColumnIndex("name"));
				String desc = cursorTaskGroup.getString(cursorTaskGroup
						.getColumnIndex("desc"));
				Integer taskCount = cursorTaskGroup.getInt(cursorTaskGroup
						.getColumnIndex("taskCount"));
				Integer finished = cursorTaskGroup.getInt(cursorTaskGroup.getColumnIndex("finished"));
				Integer todoTask = cursorTaskGroup.getInt(cursorTaskGroup.getColumnIndex("todoTask"));
				Integer delay = cursorTaskGroup.getInt(cursorTaskGroup.getColumnIndex("delay"));
				// One period cursor is reused per group, so the previous one is closed before the
				// next query. The last one is closed in finally.
				if (cursorPeriod != null) {
					cursorPeriod.close();
				}
				cursorPeriod = db.rawQuery("select * from "
						+ Constants.table_period + " where taskGroup_Id=?",
						new String[] { id });

				List<Period> periods = new ArrayList<Period>();
				while (cursorPeriod.moveToNext()) {
					String period_id = cursorPeriod.getString(cursorPeriod
							.getColumnIndex("id"));
					String period_name = cursorPeriod
							.getString(cursorPeriod.getColumnIndex("name"));
					String period_type = cursorPeriod
							.getString(cursorPeriod.getColumnIndex("type"));

					Period period = new Period(period_id, period_name,period_type);
					periods.add(period);
				}
				// A group with no matching period rows gets an empty period list.
				TaskGroup entity = new TaskGroup(id, name, desc, taskCount,finished,todoTask,delay,
						periods);
				dataList.add(entity);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(db);
			if (cursorPeriod != null) {
				cursorPeriod.close();
			}
			//关闭游标
			close(cursorTaskGroup, db);
		}
		// The list is empty when the group table has no rows or the first query fails. It holds
		// the groups read so far when a later row fails.
		return dataList;
	}
	
	
	/**
	 * Deletes periods, then groups, in one transaction under writeDBLock, with the same rollback
	 * behaviour as saveTaskGroups.
	 */
	public synchronized void deletTaskGroups(){
		SQLiteDatabase db = null;
		//加排它锁，当保存数据的时候，避免有别的线程操作数据表
		Constants.writeDBLock.lock();
		try {
			db = mDBOpenHelper.getWritableDatabase();
			db.beginTransaction();
			db.execSQL("delete from " + Constants.table_period);
			db.execSQL("delete from " + Constants.table_taskgroup);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction(db);
			close(null, db);
			//解锁
			Constants.writeDBLock.unlock();
		}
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

}
