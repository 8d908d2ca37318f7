/*
 * Keeps key-value settings in one app-private SharedPreferences file through a lazily created
 * singleton that holds one shared Editor. Each typed get/set pair takes its own lock object, and
 * every setter commits right away. String lists are kept as one string, with each item followed by
 * "#". Serializable objects, lists and maps are written with Java serialization, Base64-encoded
 * and then stored through the string setter, so they share the string lock.
 * XieZhuApplication.sInstance must be set before the first call to getSharedPreference.
 */
package com.gardevik.cp;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.gardevik.cp.util.LogMgr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class XieZhuSharedPreference {

    public static final String TASK_TYPE_KEY = "taskTyleList";

    public static final String SHARED_PREFERENCE_NAME = "xiezhu_sharepreference";

    /**
     * Separator for string lists. An item that itself contains '#' is read back as several items,
     * because reading splits on every '#'.
     */
    public static final String regularEx = "#";

    /**
     * There is one lock per value type, so a lock orders calls on the same type only. Calls for
     * different types can reach mEditor at the same time.
     */
    private Object mLock_String = new Object();

    private Object mLock_Boolean = new Object();

    private Object mLock_StringList = new Object();

    private Object mLock_Integer = new Object();

    private Object mLock_Long = new Object();

    private Object mLock_Float = new Object();

    private SharedPreferences mPrefs;

    /**
     * Created once in the constructor and reused by every setter, so pending edits from one setter
     * are committed by whichever commit comes next.
     */
    private SharedPreferences.Editor mEditor;

    /**
     * volatile so that a thread passing the unlocked null check in getSharedPreference sees a
     * fully constructed instance.
     */
    private static volatile XieZhuSharedPreference mXieZhuSp;

    /**
     * Reads the application context from XieZhuApplication.sInstance, so that field must already
     * be set when the singleton is first built.
     */
    private XieZhuSharedPreference() {
        mPrefs = XieZhuApplication.sInstance.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        mEditor = mPrefs.edit();
    }

    /**
     * Double-checked locking. The outer check skips locking once the instance exists, and the
     * inner check stops two threads that both saw null from each building an instance.
     */
    public static XieZhuSharedPreference getSharedPreference() {
        if (mXieZhuSp == null) {
            synchronized (XieZhuSharedPreference.class) {
                if (mXieZhuSp == null) {
                    mXieZhuSp = new XieZhuSharedPreference();
                }
            }
        }
        return mXieZhuSp;
    }

    public boolean getPrefBoolean(final String key) {
        synchronized (mLock_Boolean) {
            boolean value = mPrefs.getBoolean(key, false);
            LogMgr.v("==>>getPrefBoolean key:" + key + ",value:" + value);
            return value;
        }
    }

    public boolean getPrefBoolean(final String key, boolean defaultValue) {
        synchronized (mLock_Boolean) {
            boolean value = mPrefs.getBoolean(key, defaultValue);
            LogMgr.v("==>>getPrefBoolean key:" + key + ",value:" + value);
            return value;
        }
    }

    public void setPrefBoolean(final String key, boolean value) {
        synchronized (mLock_Boolean) {
            LogMgr.v("==>>setPrefBoolean key:" + key + ",value:" + value);
            mEditor.putBoolean(key, value);
            // commit writes to disk synchronously on the calling thread, and its boolean result is
            // dropped here.
            mEditor.commit();
        }
    }

    public String getPrefString(final String key) {
        synchronized (mLock_String) {
            // Returns null when the key is absent.
            String value = mPrefs.getString(key, null);
            LogMgr.v("==>>getPrefString key:" + key + ",value:" + value);
            return value;
        }
    }

    public String getPrefString(final String key, String defValue) {
        synchronized (mLock_String) {
            String value = mPrefs.getString(key, defValue);
            LogMgr.v("==>>getPrefString key:" + key + ",value:" + value);
            return value;
        }
    }

    /**
     * Passes a null default, so a stored value is always parsed into a new list. The nested lock
     * on mLock_StringList is reentrant, so taking it again does not block.
     */
    public List<String> getPrefStringList(final String key) {
        synchronized (mLock_StringList) {
            return getPrefStringList(key, null);
        }
    }

    /**
     * The list is built only when defValue is null. For example, stored "a#b#" splits into
     * ["a","b"], with the trailing empty piece dropped by split. An absent or empty stored value
     * gives a new empty list.
     */
    public List<String> getPrefStringList(final String key, List<String> defValue) {
        synchronized (mLock_StringList) {
            List<String> list = defValue;
            String value = mPrefs.getString(key, "");
            if (!TextUtils.isEmpty(value)) {
                String[] values = value.split(regularEx);
                if (defValue == null) {
                    list = new ArrayList<String>();
                    for (String s : values) {
                        // Skips the empty pieces that "##" leaves, so "a##b#" reads as ["a","b"].
                        if (!TextUtils.isEmpty(s))
                            list.add(s);
                    }
                }
            } else {
                list = new ArrayList<String>();
            }
            return list;
        }
    }

    public void setPrefStringList(final String key, List<String> value) {
        synchronized (mLock_StringList) {
            // Each item is followed by '#', so ["a","b"] is stored as "a#b#" and an empty list is
            // stored as "". A null list writes nothing and leaves the old value in place.
            String values = "";

            if (value != null) {
                for (String v : value) {
                    values += v;
                    values += regularEx;
                }

                mEditor.putString(key, values);
                mEditor.commit();
            }
        }
    }

    /**
     * Moves value to the front of the stored list. For example, stored "b#a#" with value "a" gives
     * [b,a], then [b] after the removal, then [a,b], which is saved as "a#b#". An empty or null
     * value changes nothing.
     */
    public void setPrefStringToList(final String key, final String value) {
        synchronized (mLock_StringList) {
            if (TextUtils.isEmpty(value)) {
                return;
            }
            List<String> strList = getPrefStringList(key);
            if (strList == null) {
                strList = new ArrayList<String>();
            }

            // 首先删除相同的数据
            for (String str : strList) {
                if (value.equals(str)) {
                    // Only the first equal item is removed. The break right after the removal
                    // stops the for-each from stepping over the changed list, which would throw
                    // ConcurrentModificationException.
                    strList.remove(str);
                    break;
                }
            }

            // 添加到第一个
            strList.add(0, value);

            setPrefStringList(key, strList);
        }
    }

    public void setPrefInteger(final String key, final int value) {
        synchronized (mLock_Integer) {
            mEditor.putInt(key, value);
            mEditor.commit();
        }
    }

    public int getPrefInteger(final String key) {
        synchronized (mLock_Integer) {
            return mPrefs.getInt(key, 0);
        }
    }

    public int getPrefInteger(final String key, int defaultValue) {
        synchronized (mLock_Integer) {
            return mPrefs.getInt(key, defaultValue);
        }
    }

    public void setPrefString(final String key, String value) {
        synchronized (mLock_String) {
            LogMgr.v("==>>setPrefString key:" + key + ",value:" + value);
            mEditor.putString(key, value);
            mEditor.commit();
        }
    }

    public long getPrefLong(final String key) {
        synchronized (mLock_Long) {
            // Returns 0 when the key is absent.
            return mPrefs.getLong(key, 0l);
        }
    }

    public long getPrefLong(final String key, long defaultValue) {
        synchronized (mLock_Long) {
            return mPrefs.getLong(key, defaultValue);
        }
    }

    public void setPrefLong(final String key, long value) {
        synchronized (mLock_Long) {
            mEditor.putLong(key, value);
            mEditor.commit();
        }
    }

    public float getPrefFloat(final String key) {
        synchronized (mLock_Float) {
            return mPrefs.getFloat(key, 0f);
        }
    }

    public float getPrefFloat(final String key, float defaultValue) {
        synchronized (mLock_Float) {
            return mPrefs.getFloat(key, defaultValue);
        }
    }

    public void setPrefFloat(final String key, float value) {
        synchronized (mLock_Float) {
            mEditor.putFloat(key, value);
            mEditor.commit();
        }
    }

    /**
     * Failures from put are only printed, so the caller cannot tell whether anything was stored. A
     * null value stores nothing.
     */
    public <T extends Serializable> void putObject(String key, T value) {
        try {
            put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The cast to T is unchecked, so a stored object of another type fails at the caller's
     * assignment rather than inside this try.
     */
    public <T extends Serializable> T getObject(String key) {
        try {
            return (T) get(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void putList(String key, List<? extends Serializable> list) {
        try {
            put(key, list);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<? extends Serializable> getList(String key) {
        try {
            // This cast is checked at runtime against List. A stored non-List object throws
            // ClassCastException here, which is caught, and the method then returns null.
            return (List<? extends Serializable>) get(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public <K extends Serializable, V extends Serializable> void putMap(String key, Map<K, V> map) {
        try {
            put(key, map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public <K extends Serializable, V extends Serializable> Map<K, V> getMap(String key) {
        try {
            // Checked against Map at runtime, so a stored non-Map object gives null through the
            // catch.
            return (Map<K, V>) get(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Serializes the object to bytes, Base64-encodes them and stores the text under key through
     * setPrefString. IOException and serialization errors propagate to the public wrappers.
     */
    private void put(String key, Object object) throws IOException {
        if (object == null) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(out);
        oos.writeObject(object);

        // Base64.DEFAULT adds padding and line breaks, and get decodes with the same flag.
        String objBase64String = new String(Base64.encode(out.toByteArray(), Base64.DEFAULT));
        out.close();
        oos.close();

        setPrefString(key, objBase64String);
    }

    /**
     * Reverses put. An absent or empty string gives null. Malformed Base64 or an unknown class
     * throws, and the public getters turn that into null.
     */
    private Object get(String key) throws IOException, ClassNotFoundException {
        String string = getPrefString(key);
        if (TextUtils.isEmpty(string)) {
            return null;
        } else {

            byte[] base64Bytes = Base64.decode(string.getBytes(), Base64.DEFAULT);
            ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);
            ObjectInputStream ois = new ObjectInputStream(bais);
            Object object = ois.readObject();
            bais.close();
            ois.close();

            return object;
        }
    }
}
