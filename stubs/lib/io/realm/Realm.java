// Stand-in for the Realm database (io.realm), which needs its build-time transformer and native
// libraries. Plain, kept in memory: one process-wide store of records keyed by model class and
// primary key, living until they are deleted or the process ends. Only the members the app's
// RealmHelper calls. As in Realm, writes need a transaction (one at a time in the process),
// cancelTransaction rolls the transaction's writes back, objects handed to the store are copied
// into it, and copyFromRealm hands out detached copies.
package io.realm;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps every record in one static map that all instances share; unlike Realm, an instance is not
 * tied to the thread that opened it, and close only sets a flag, so a closed instance still reads
 * and writes.
 */
public class Realm implements Closeable {

    /** 全进程共用的存储：模型类 → (主键 → 记录)，保持写入顺序 */
    static final Map<Class<?>, LinkedHashMap<Object, RealmObject>> STORE =
            new HashMap<Class<?>, LinkedHashMap<Object, RealmObject>>();

    /** 写事务锁，同一时刻只有一个写事务 */
    private static final ReentrantLock WRITE_LOCK = new ReentrantLock();

    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<Class<?>, List<Field>>();

    /** 事务开始时的存储快照，cancelTransaction 时恢复 */
    private Map<Class<?>, LinkedHashMap<Object, RealmObject>> snapshot;

    private Realm() {
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public void beginTransaction() {
        // The lock is reentrant, so a second beginTransaction on the same thread goes through and
        // replaces the snapshot, where Realm throws on nested transactions.
        WRITE_LOCK.lock();
        synchronized (STORE) {
            snapshot = new HashMap<Class<?>, LinkedHashMap<Object, RealmObject>>();
            for (Map.Entry<Class<?>, LinkedHashMap<Object, RealmObject>> e : STORE.entrySet()) {
                snapshot.put(e.getKey(), new LinkedHashMap<Object, RealmObject>(e.getValue()));
            }
        }
    }

    public void commitTransaction() {
        checkInTransaction();
        snapshot = null;
        WRITE_LOCK.unlock();
    }

    public void cancelTransaction() {
        checkInTransaction();
        synchronized (STORE) {
            // The snapshot copies only the maps, not the records, so field changes made in place
            // on a stored object during the transaction survive the rollback, unlike Realm.
            STORE.clear();
            STORE.putAll(snapshot);
        }
        snapshot = null;
        WRITE_LOCK.unlock();
    }

    public boolean isInTransaction() {
        return snapshot != null && WRITE_LOCK.isHeldByCurrentThread();
    }

    /**
     * 写入对象的副本：有主键时覆盖同主键的记录，没有主键时新增一条
     */
    public void insertOrUpdate(RealmObject object) {
        checkInTransaction();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be inserted into Realm.");
        }
        Field pk = primaryKeyField(object.getClass());
        Object key = pk != null ? readField(pk, object) : new Object();
        put(object.getClass(), key, copy(object));
    }

    /**
     * 同 insertOrUpdate，但类必须有主键；返回存储中的对象
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        Field pk = primaryKeyField(object.getClass());
        if (pk == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: "
                    + object.getClass());
        }
        // The object returned is the stored record itself, so setting its fields changes the store
        // with no transaction check, where Realm throws on writes to a managed object outside a
        // transaction.
        E stored = copy(object);
        put(object.getClass(), readField(pk, object), stored);
        return stored;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<E>(this, clazz);
    }

    /**
     * 返回脱离存储的副本，修改它们不会影响存储
     */
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> realmObjects) {
        List<E> copies = new ArrayList<E>();
        for (E object : realmObjects) {
            copies.add(copy(object));
        }
        return copies;
    }

    private boolean closed;

    @Override
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    void checkInTransaction() {
        if (!isInTransaction()) {
            throw new IllegalStateException(
                    "Changing Realm data can only be done from inside a transaction.");
        }
    }

    private static void put(Class<?> clazz, Object key, RealmObject object) {
        synchronized (STORE) {
            LinkedHashMap<Object, RealmObject> table = STORE.get(clazz);
            if (table == null) {
                table = new LinkedHashMap<Object, RealmObject>();
                STORE.put(clazz, table);
            }
            table.put(key, object);
        }
    }

    /** 存储中该类的全部记录（按写入顺序） */
    static List<RealmObject> records(Class<?> clazz) {
        synchronized (STORE) {
            LinkedHashMap<Object, RealmObject> table = STORE.get(clazz);
            return table == null ? new ArrayList<RealmObject>() : new ArrayList<RealmObject>(table.values());
        }
    }

    /** 从存储中删除这条记录（按对象本身匹配），删除了返回 true */
    static boolean remove(RealmObject object) {
        synchronized (STORE) {
            LinkedHashMap<Object, RealmObject> table = STORE.get(object.getClass());
            if (table == null) {
                return false;
            }
            for (Map.Entry<Object, RealmObject> e : table.entrySet()) {
                if (e.getValue() == object) {
                    table.remove(e.getKey());
                    return true;
                }
            }
            return false;
        }
    }

    /** 存储的字段：类及其父类中非 static、非 transient、没有 @Ignore 的字段 */
    static List<Field> persistedFields(Class<?> clazz) {
        synchronized (FIELDS) {
            List<Field> fields = FIELDS.get(clazz);
            if (fields == null) {
                fields = new ArrayList<Field>();
                for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
                    for (Field f : c.getDeclaredFields()) {
                        int mod = f.getModifiers();
                        if (Modifier.isStatic(mod) || Modifier.isTransient(mod)
                                || f.isAnnotationPresent(Ignore.class) || f.isSynthetic()) {
                            continue;
                        }
                        f.setAccessible(true);
                        fields.add(f);
                    }
                }
                FIELDS.put(clazz, fields);
            }
            return fields;
        }
    }

    static Field persistedField(Class<?> clazz, String name) {
        for (Field f : persistedFields(clazz)) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '"
                + clazz.getSimpleName() + "'.");
    }

    private static Field primaryKeyField(Class<?> clazz) {
        for (Field f : persistedFields(clazz)) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                return f;
            }
        }
        return null;
    }

    static Object readField(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends RealmObject> E copy(E source) {
        try {
            Constructor<? extends RealmObject> ctor = source.getClass().getDeclaredConstructor();
            ctor.setAccessible(true);
            E target = (E) ctor.newInstance();
            for (Field f : persistedFields(source.getClass())) {
                f.set(target, f.get(source));
            }
            return target;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot copy " + source.getClass(), e);
        }
    }
}
