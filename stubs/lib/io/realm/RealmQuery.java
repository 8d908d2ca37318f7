// Stand-in for the Realm database (io.realm), which needs its build-time transformer and native
// libraries. A query over the in-memory store of Realm: equality on a field, ascending sort, and
// findAll. Only the members the app's RealmHelper calls.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Field> equalFields = new ArrayList<Field>();
    private final List<Object> equalValues = new ArrayList<Object>();
    private Field sortField;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        equalFields.add(Realm.persistedField(clazz, fieldName));
        equalValues.add(value);
        return this;
    }

    /**
     * 按字段升序排列，空值在前
     */
    public RealmQuery<E> sort(String fieldName) {
        sortField = Realm.persistedField(clazz, fieldName);
        return this;
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        // The matches are collected once, here, and are the store's own records, so they do not
        // follow later writes as Realm's live results do, and editing them edits the store with no
        // transaction.
        List<E> matches = new ArrayList<E>();
        for (RealmObject record : Realm.records(clazz)) {
            boolean match = true;
            for (int i = 0; i < equalFields.size(); i++) {
                Object v = Realm.readField(equalFields.get(i), record);
                Object expected = equalValues.get(i);
                if (v == null ? expected != null : !v.equals(expected)) {
                    match = false;
                    break;
                }
            }
            if (match) {
                matches.add((E) record);
            }
        }
        if (sortField != null) {
            final Field f = sortField;
            // 稳定排序：值相同的记录保持写入顺序
            Collections.sort(matches, new Comparator<E>() {
                @Override
                public int compare(E a, E b) {
                    Comparable<Object> va = (Comparable<Object>) Realm.readField(f, a);
                    Object vb = Realm.readField(f, b);
                    if (va == null) {
                        return vb == null ? 0 : -1;
                    }
                    if (vb == null) {
                        return 1;
                    }
                    return va.compareTo(vb);
                }
            });
        }
        return new RealmResults<E>(realm, matches);
    }
}
