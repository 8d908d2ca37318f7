/*
 * Caches workspaces, activity entries and members in three SQLite tables, and reads them back as
 * bean objects. Writers take the static Constants.writeDBLock and then open a transaction, so
 * writers using that lock wait on one another; readers skip that lock and rely only on the
 * per-instance monitor. A write either commits in full or, on any exception, ends without the
 * success flag, so SQLite rolls it back and the table keeps its prior rows. Readers build one bean
 * per row by column name and return what they collected (an empty list or null) instead of passing
 * exceptions on.
 */
package com.gardevik.cp.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardevik.cp.Constants;
import com.gardevik.cp.bean.DynamicBean;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.bean.Workspace;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the workspace, dynamic and member tables. Every method works inside one
 * transaction and closes its cursor before returning; the shared database handle stays open.
 */
public class UserDao {

    /**
     * Every method asks this helper for a database handle on each call instead of keeping one in a
     * field.
     */
    private DBOpenHelper mDBOpenHelper;

    public UserDao(Context context) {
        // The helper is fetched once per instance here and reused by every later call on this
        // object.
        if (mDBOpenHelper == null) mDBOpenHelper = DBOpenHelper.getDBOpenHelper(context);
    }

    /**
     * 保存企业或个人空间列表
     */
    public synchronized void saveWorkspaces(List<Workspace> workspaces) {
        Constants.writeDBLock.lock();
        // Declared outside the try so that finally can tell whether a handle was ever obtained.
        SQLiteDatabase db = null;
        try {
            db = mDBOpenHelper.getWritableDatabase();
            db.beginTransaction();// 开始事务
            // Clearing first leaves the table holding exactly the passed list; an empty list
            // leaves it empty. Because the delete sits inside the transaction, a failure on any
            // later insert rolls the delete back too.
            db.execSQL("delete from " + Constants.table_workspace);
            Workspace workspace = null;
            // The size is read once. A null list throws here, the catch below logs it, and the
            // rollback leaves the old rows in place.
            for (int i = 0, n = workspaces.size(); i < n; i++) {
                workspace = workspaces.get(i);
                // The twelve bound values follow the column list in order, so adding a column
                // means editing the column list, the placeholders and the array together. Binding
                // also keeps quotes in names or descriptions out of the SQL text.
                db.execSQL("insert into " + Constants.table_workspace + "(id,name,type,description,"
                                + "logoUrl,status,memberCount,creatorId,creatorAccount,creatorName,createTime,isExpired)values("
                                + "?,?,?,?," + "?,?,?,?,?,?,?,?)",
                        new Object[]{workspace.getId(), workspace.getName(), workspace.getType(),
                                workspace.getDescription(), workspace.getLogoUrl(),
                                workspace.getStatus(), workspace.getMemberCount(),
                                workspace.getCreatorId(), workspace.getCreatorAccount(),
                                workspace.getCreatorName(), workspace.getCreateTime(),
                                workspace.getIsExpired()});
            }
            // Reached only if every insert succeeded; an exception skips it, so endTransaction
            // below rolls everything back.
            db.setTransactionSuccessful(); // 设置事务标志为成功，当结束事务时就会提交事务
        } catch (Exception e) {
            // Errors are only logged, so the caller gets no signal that the save failed.
            e.printStackTrace();
        } finally {
            // The transaction must end before the write lock is released.
            endTransaction(db);
            close(null, db);
            // Unlocking in finally means a failed save never leaves the other writers blocked.
            Constants.writeDBLock.unlock();
        }
    }

    /**
     * 根据id获取工作空间
     */
    public synchronized Workspace getWorkSpaceById(String workspaceId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        // Stays null when no row matches or the query throws, and callers get null in both cases.
        Workspace workspace = null;
        try {
            db = mDBOpenHelper.getReadableDatabase();
            db.beginTransaction(); // 手动设置开始事务
            cursor = db.rawQuery("select * from " + Constants.table_workspace + " where id=?",
                    new String[]{workspaceId});
            // Loops instead of reading a single row: if several rows share the id, each one
            // overwrites workspace and the last one wins.
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex("id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String type = cursor.getString(cursor.getColumnIndex("type"));
                String description = cursor.getString(cursor.getColumnIndex("description"));
                String logoUrl = cursor.getString(cursor.getColumnIndex("logoUrl"));
                String status = cursor.getString(cursor.getColumnIndex("status"));
                Integer memberCount = cursor.getInt(cursor.getColumnIndex("memberCount"));
                String creatorId = cursor.getString(cursor.getColumnIndex("creatorId"));
                String creatorAccount = cursor.getString(cursor.getColumnIndex("creatorAccount"));
                String creatorName = cursor.getString(cursor.getColumnIndex("creatorName"));
                String createTime = cursor.getString(cursor.getColumnIndex("createTime"));
                boolean isExpired = true;
                // The stored text "1" maps to true; "0", any other text or a null column maps to
                // false, so the initial true above is always overwritten.
                if ("1".equals(cursor.getString(cursor.getColumnIndex("isExpired")))) {
                    isExpired = true;
                } else {
                    isExpired = false;
                }

                workspace = new Workspace(id, name, type, description, logoUrl, status,
                        memberCount, creatorId, creatorAccount, creatorName, createTime, isExpired);
            }
            db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even when the query threw, so a read transaction is never left open on the
            // shared handle.
            endTransaction(db);
            close(cursor, db);
        }
        return workspace;
    }

    /**
     * 获取企业或个人空间列表
     */
    public synchronized List<Workspace> getWorkspaces() {
        // Created before the try so the caller gets an empty list, never null, when the table is
        // empty or the query fails. Rows read before a failure stay in the list, for example when
        // getColumnIndex returns -1 for a missing column and getString then throws.
        List<Workspace> workspaces = new ArrayList<Workspace>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = mDBOpenHelper.getReadableDatabase();
            db.beginTransaction(); // 手动设置开始事务
            // There is no ORDER BY, so the list comes back in whatever row order SQLite returns.
            cursor = db
                    .rawQuery("select * from " + Constants.table_workspace, null);
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex("id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String type = cursor.getString(cursor.getColumnIndex("type"));
                String description = cursor.getString(cursor.getColumnIndex("description"));
                String logoUrl = cursor.getString(cursor.getColumnIndex("logoUrl"));
                String status = cursor.getString(cursor.getColumnIndex("status"));
                Integer memberCount = cursor.getInt(cursor.getColumnIndex("memberCount"));
                String creatorId = cursor.getString(cursor.getColumnIndex("creatorId"));
                String creatorAccount = cursor.getString(cursor.getColumnIndex("creatorAccount"));
                String creatorName = cursor.getString(cursor.getColumnIndex("creatorName"));
                String createTime = cursor.getString(cursor.getColumnIndex("createTime"));
                boolean isExpired = true;
                if ("1".equals(cursor.getString(cursor.getColumnIndex("isExpired")))) {
                    isExpired = true;
                } else {
                    isExpired = false;
                }

                workspaces.add(new Workspace(id, name, type, description, logoUrl, status,
                        memberCount, creatorId, creatorAccount, creatorName, createTime, isExpired));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This method never sets the success flag, so ending the transaction rolls it back;
            // the query changed nothing, so the returned list is unaffected.
            endTransaction(db);
            close(cursor, db);
        }
        return workspaces;
    }

    /**
     * 保存动态
     */
    public synchronized void saveDynamics(List<DynamicBean> dynamics, boolean isClear) {
        // This is the same static lock as the other writers use. It is taken before the
        // transaction begins and released only after the transaction ends.
        Constants.writeDBLock.lock();
        SQLiteDatabase db = null;
        try {
            db = mDBOpenHelper.getWritableDatabase();
            db.beginTransaction();// 开始事务
            // With isClear false the new entries are appended. For example, five stored rows plus
            // a list of three leave eight, unless an insert throws; then the whole batch rolls
            // back and the five remain.
            if (isClear) {
                db.execSQL("delete from " + Constants.table_dynamic);
            }
            DynamicBean dynamic = null;
            for (int i = 0, n = dynamics.size(); i < n; i++) {
                dynamic = dynamics.get(i);
                // Fourteen columns take fourteen placeholders, bound in the same order as the
                // values array below.
                db.execSQL("insert into " + Constants.table_dynamic
                                + "(id,name,type,actorId,actorName,receivers,itemId,itemName,itemType,displayContent,"
                                + "publishTime,createTime,imageUrl," + "plainDisplayContent)values("
                                + "?,?,?,?,?,?," + "?,?,?,?," + "?,?,?,?)",
                        new Object[]{dynamic.getId(), dynamic.getName(), dynamic.getType(),
                                dynamic.getActorId(), dynamic.getActorName(),
                                dynamic.getReceivers(), dynamic.getItemId(), dynamic.getItemName(),
                                dynamic.getItemType(), dynamic.getDisplayContent(),
                                dynamic.getPublishTime(), dynamic.getCreateTime(),
                                dynamic.getImageUrl(), dynamic.getPlainDisplayContent()});
            }
            db.setTransactionSuccessful(); // 设置事务标志为成功，当结束事务时就会提交事务
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransaction(db);
            close(null, db);
            Constants.writeDBLock.unlock();
        }
    }

    /**
     * 获取动态
     */
    public synchronized List<DynamicBean> getDynamics() {
        // Never null, for the same reason as in getWorkspaces; a failed read returns the rows
        // gathered so far.
        List<DynamicBean> dynamics = new ArrayList<DynamicBean>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = mDBOpenHelper.getReadableDatabase();
            db.beginTransaction(); // 手动设置开始事务
            cursor = db.rawQuery("select * from " + Constants.table_dynamic, null);
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex("id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String type = cursor.getString(cursor.getColumnIndex("type"));
                String actorId = cursor.getString(cursor.getColumnIndex("actorId"));
                String actorName = cursor.getString(cursor.getColumnIndex("actorName"));
                String receivers = cursor.getString(cursor.getColumnIndex("receivers"));
                String itemId = cursor.getString(cursor.getColumnIndex("itemId"));
                String itemName = cursor.getString(cursor.getColumnIndex("itemName"));
                String itemType = cursor.getString(cursor.getColumnIndex("itemType"));
                String displayContent = cursor.getString(cursor.getColumnIndex("displayContent"));
                String publishTime = cursor.getString(cursor.getColumnIndex("publishTime"));
                String createTime = cursor.getString(cursor.getColumnIndex("createTime"));
                String imageUrl = cursor.getString(cursor.getColumnIndex("imageUrl"));
                String plainDisplayContent = cursor
                        .getString(cursor.getColumnIndex("plainDisplayContent"));

                // Constructor arguments follow the table's column order, from id through
                // plainDisplayContent.
                dynamics.add(new DynamicBean(id, name, type, actorId, actorName, receivers, itemId,
                        itemName, itemType, displayContent, publishTime, createTime, imageUrl,
                        plainDisplayContent));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransaction(db);
            close(cursor, db);
        }
        return dynamics;
    }

    /**
     * 保存用户
     */
    public synchronized void saveUsers(List<User> members) {
        Constants.writeDBLock.lock();
        SQLiteDatabase db = null;
        try {
            db = mDBOpenHelper.getWritableDatabase();
            db.beginTransaction();// 开始事务
            // 每次拿到用户列表保存时先删掉原来所有的，更新成最新的
            db.execSQL("delete from " + Constants.table_member);
            User member = null;
            for (int i = 0, n = members.size(); i < n; i++) {
                member = members.get(i);
                // imageUrl is the last of the thirteen bound values here, but getUsers passes it
                // fifth to the User constructor. When editing, keep each order matched to its own
                // target.
                db.execSQL("insert into " + Constants.table_member
                                + "(id,name,groupId,workspaceId,status,role,email,mobile,creatorId,creatorAccount,"
                                + "creatorName,createTime,imageUrl)values("
                                + "?,?,?,?,?,?,?,?,?,?," + "?,?,?)",
                        new Object[]{member.getId(), member.getName(), member.getGroupId(),
                                member.getWorkspaceId(), member.getStatus(), member.getRole(),
                                member.getEmail(), member.getMobile(), member.getCreatorId(),
                                member.getCreatorAccount(), member.getCreatorName(),
                                member.getCreateTime(), member.getImageUrl()});
            }
            db.setTransactionSuccessful(); // 设置事务标志为成功，当结束事务时就会提交事务
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransaction(db);
            close(null, db);
            Constants.writeDBLock.unlock();
        }
    }

    /**
     * 获取用户
     */
    public synchronized List<User> getUsers() {
        // Never null: an empty table or a failed query yields an empty list.
        List<User> users = new ArrayList<User>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = mDBOpenHelper.getReadableDatabase();
            db.beginTransaction(); // 手动设置开始事务
            cursor = db.rawQuery("select * from " + Constants.table_member, null);
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex("id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String groupId = cursor.getString(cursor.getColumnIndex("groupId"));
                String workspaceId = cursor.getString(cursor.getColumnIndex("workspaceId"));
                String status = cursor.getString(cursor.getColumnIndex("status"));
                String role = cursor.getString(cursor.getColumnIndex("role"));
                String email = cursor.getString(cursor.getColumnIndex("email"));
                String mobile = cursor.getString(cursor.getColumnIndex("mobile"));
                String creatorId = cursor.getString(cursor.getColumnIndex("creatorId"));
                String creatorAccount = cursor.getString(cursor.getColumnIndex("creatorAccount"));
                String creatorName = cursor.getString(cursor.getColumnIndex("creatorName"));
                String createTime = cursor.getString(cursor.getColumnIndex("createTime"));
                String imageUrl = cursor.getString(cursor.getColumnIndex("imageUrl"));
                // The argument order differs from the column order. imageUrl comes right after
                // workspaceId, to match the constructor rather than the table.
                users.add(new User(id, name, groupId, workspaceId, imageUrl, status, role, email,
                        mobile, creatorId, creatorAccount, creatorName, createTime));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransaction(db);
            close(cursor, db);
        }
        return users;
    }

    /**
     * 删除动态
     */
    public synchronized void deleteDynamics() {
        // Has the same effect as saveDynamics with an empty list and isClear true: the table is
        // emptied under the write lock in one committed transaction.
        Constants.writeDBLock.lock();
        SQLiteDatabase db = null;
        try {
            db = mDBOpenHelper.getWritableDatabase();
            db.beginTransaction();// 开始事务
            db.execSQL("delete from " + Constants.table_dynamic);
            db.setTransactionSuccessful(); // 设置事务标志为成功，当结束事务时就会提交事务
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransaction(db);
            close(null, db);
            Constants.writeDBLock.unlock();
        }
    }

    /**
     * 删除用户
     */
    public synchronized void deletMemembers() {
        // Empties the member table in the same way as deleteDynamics; saveUsers with an empty list
        // gives the same result.
        Constants.writeDBLock.lock();
        SQLiteDatabase db = null;
        try {
            db = mDBOpenHelper.getWritableDatabase();
            db.beginTransaction();// 开始事务
            db.execSQL("delete from " + Constants.table_member);
            db.setTransactionSuccessful(); // 设置事务标志为成功，当结束事务时就会提交事务
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransaction(db);
            close(null, db);
            Constants.writeDBLock.unlock();
        }
    }

    /**
     * db is still null when getting the handle threw, and then there is no transaction to end.
     */
    private void endTransaction(SQLiteDatabase db) {
        if (db != null) db.endTransaction();
    }

    /**
     * Only the cursor is closed; the shared database handle stays open. Either argument may be null.
     */
    private void close(Cursor cursor, SQLiteDatabase db) {
        if (cursor != null) cursor.close();
    }
}
