/*
 * Holds decoded Bitmaps in memory by key, with least-recently-used eviction under a byte budget of
 * one tenth of the maximum heap. The map is access-ordered, so each get moves its entry to the
 * end. put adds the bitmap's byte size to a running total, then evicts from the oldest end until
 * the total fits again.
 */
package com.gardevik.cp.service;

import android.graphics.Bitmap;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryCache {

    private Map<String, Bitmap> cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));//Last argument true for LRU ordering
    private long size = 0;
    /**
     * Example: with a 256 MB maximum heap the budget is about 25.6 MB.
     */
    private long limit = Runtime.getRuntime().maxMemory()/10;// 1/10th of the available memory

    /**
     * 返回缓存图片
     *
     * @param id 图片路径
     */
    public Bitmap get(String id) {
        try {
            if (!cache.containsKey(id))
                return null;
            return cache.get(id);
        } catch (NullPointerException ex) {
            return null;
        }
    }

    /**
     * 存放图片
     *
     * @param id    图片路径
     * @param bitmap 图片Bitmap
     */
    public void put(String id, Bitmap bitmap) {
        try {
            // Bookkeeping and eviction run under the map's own lock so size stays consistent with
            // the entries; replacing a key first subtracts the old bitmap's size.
            synchronized (cache) {
                if (cache.containsKey(id)) {
                    size -= getSize(cache.get(id));
                }
                cache.put(id, bitmap);
                size += getSize(bitmap);
                checkSize();
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Entries are removed from the least recently accessed end until size is at most limit; a
     * single bitmap larger than limit is removed too, since the new entry is iterated last.
     */
    private void checkSize() {
        if (size > limit) {
            Iterator<Map.Entry<String, Bitmap>> iter = cache.entrySet().iterator();// least recently accessed item will be the first one iterated
            while (iter.hasNext()) {
                Map.Entry<String, Bitmap> entry = iter.next();
                long entrySize = getSize(entry.getValue());
                 try {//avoid exception
                iter.remove();
                size -= entrySize;
                 } catch (Exception e) {
                 }
                if (size <= limit)
                    break;
            }
        }
    }

    private long getSize(Bitmap bitmap) {
        if (bitmap == null) {
            return 0;
        }
        // Byte count is row stride times height; for example a 1000 x 800 ARGB_8888 bitmap has
        // 4000-byte rows, giving 3,200,000 bytes.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    public void clear() {
        if (cache != null) {
            synchronized (cache) {
            // Every cached bitmap is recycled before the map is emptied, so bitmaps earlier
            // returned by get must not be drawn after clear.
            Collection<Bitmap> values = cache.values();
            Iterator<Bitmap> iterator = values.iterator();
            while (iterator.hasNext()) {
                Bitmap bitmap = iterator.next();
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
            cache.clear();// 清除Cache中的对象
            size = 0;
            }
        }
    }
}
