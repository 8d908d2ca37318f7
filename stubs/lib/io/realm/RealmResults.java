// Stand-in for the Realm database (io.realm), which needs its build-time transformer and native
// libraries. The records a RealmQuery found in the in-memory store, as they were when it ran.
// Only the members the app's RealmHelper calls.
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final List<E> records;

    RealmResults(Realm realm, List<E> records) {
        this.realm = realm;
        this.records = records;
    }

    @Override
    public E get(int location) {
        return records.get(location);
    }

    @Override
    public int size() {
        return records.size();
    }

    /**
     * 从存储中删除这些记录（需在写事务中）；有记录被删除时返回 true
     */
    public boolean deleteAllFromRealm() {
        realm.checkInTransaction();
        boolean deleted = false;
        for (E record : records) {
            if (Realm.remove(record)) {
                deleted = true;
            }
        }
        records.clear();
        return deleted;
    }
}
