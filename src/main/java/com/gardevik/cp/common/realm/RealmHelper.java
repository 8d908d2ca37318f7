/*
 * Holds one Realm instance that every operation reopens through open if needed and closes in a
 * finally block, so one helper can serve many calls. Each write runs in a transaction that is
 * cancelled and rethrown on a runtime error. insertOrUpdate stamps createTime by reflection before
 * writing; saveOrUpdate does not. A null object makes either write return before touching the
 * Realm.
 */
package com.gardevik.cp.common.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmObject;

/**
 * Realm 数据库的增删查。
 * 查询返回的都是脱离数据库的副本（copyFromRealm），调用方可以在事务外随意修改，
 * 改完再用 saveOrUpdate 写回。写入都按主键覆盖同一条记录。
 */
public class RealmHelper {

    private Realm mRealm;

    public RealmHelper() {
        mRealm = Realm.getDefaultInstance();
    }

    /**
     * 保存记录（新增或按主键覆盖）。
     * 模型有 createTime 字段且还没有值时，记为当前时间。
     */
    public void insertOrUpdate(RealmObject object) {
        if (object == null) {
            return;
        }
        // The stamp is set on the caller's own object before the transaction, so the caller sees
        // the new createTime too.
        stampCreateTime(object);
        open();
        mRealm.beginTransaction();
        try {
            // Realm's insertOrUpdate writes without returning a managed copy, unlike
            // copyToRealmOrUpdate in saveOrUpdate.
            mRealm.insertOrUpdate(object);
            mRealm.commitTransaction();
        } catch (RuntimeException e) {
            mRealm.cancelTransaction();
            throw e;
        } finally {
            mRealm.close();
        }
    }

    /**
     * 更新记录（按主键覆盖，不存在则新增），createTime 保持调用方给的值。
     */
    public void saveOrUpdate(RealmObject object) {
        if (object == null) {
            return;
        }
        open();
        mRealm.beginTransaction();
        try {
            mRealm.copyToRealmOrUpdate(object);
            mRealm.commitTransaction();
        } catch (RuntimeException e) {
            mRealm.cancelTransaction();
            throw e;
        } finally {
            mRealm.close();
        }
    }

    /**
     * 查询某类的全部记录（按保存顺序）
     */
    public List<RealmObject> findAll(Class<? extends RealmObject> clazz) {
        open();
        try {
            // The results are copied before close because managed results cannot be used once the
            // Realm is closed.
            return new ArrayList<RealmObject>(mRealm.copyFromRealm(mRealm.where(clazz).findAll()));
        } finally {
            mRealm.close();
        }
    }

    /**
     * 查询某类的全部记录，按 field 字段升序
     */
    public List<RealmObject> findAllOrder(Class<? extends RealmObject> clazz, String field) {
        open();
        try {
            return new ArrayList<RealmObject>(mRealm.copyFromRealm(mRealm.where(clazz).sort(field).findAll()));
        } finally {
            mRealm.close();
        }
    }

    /**
     * 删除 field 字段等于 value 的记录，确实删除了记录才返回 true
     */
    public boolean deleteById(Class<? extends RealmObject> clazz, String field, String value) {
        open();
        mRealm.beginTransaction();
        try {
            // deleteAllFromRealm returns false when nothing matched, for example an unknown id.
            // The empty transaction is still committed.
            boolean deleted = mRealm.where(clazz).equalTo(field, value).findAll().deleteAllFromRealm();
            mRealm.commitTransaction();
            return deleted;
        } catch (RuntimeException e) {
            mRealm.cancelTransaction();
            throw e;
        } finally {
            mRealm.close();
        }
    }

    /**
     * 上一次操作结束时已关闭实例的，重新打开
     */
    private void open() {
        // Needed because every operation closes mRealm in finally. Without it, the second call on
        // the same helper would use a closed instance.
        if (mRealm.isClosed()) {
            mRealm = Realm.getDefaultInstance();
        }
    }

    /**
     * 模型有 long 型 createTime 字段且为 0 时，填入当前时间
     */
    private void stampCreateTime(RealmObject object) {
        try {
            // getField finds only public fields, inherited ones included. A non-public createTime
            // counts as missing.
            Field field = object.getClass().getField("createTime");
            // Only a primitive long equal to 0 is overwritten. A Long field or a time already set
            // is left alone.
            if (field.getType() == long.class && field.getLong(object) == 0) {
                field.setLong(object, System.currentTimeMillis());
            }
        } catch (NoSuchFieldException e) {
            // 没有 createTime 字段的模型不记时间
        } catch (IllegalAccessException e) {
            // createTime 不可写时保持原值
        }
    }
}
