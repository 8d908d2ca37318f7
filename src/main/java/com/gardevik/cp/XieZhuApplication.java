/*
 * Creates the one Application instance that static code reaches through getInstance, and sets up
 * the shared ImageLoader once at process start, before any activity can ask for it. Each image
 * download goes through a custom downloader that first rewrites the URL with UrlConfig.redirect
 * and then adds a Bearer Authorization header whenever Constants.currentToken is non-empty. As a
 * result, images follow the same server override and the same login as other requests.
 */
package com.gardevik.cp;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * 应用入口：保存全局实例（XieZhuSharedPreference、http 工具类通过它取 Context），
 * 并初始化各 Activity 使用的图片加载器 ImageLoader。
 */
public class XieZhuApplication extends Application {

    /** 进程内唯一的 Application 实例，onCreate 中赋值 */
    public static XieZhuApplication sInstance;

    /**
     * Returns null until onCreate has run.
     */
    public static XieZhuApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before initImageLoader, so anything that runs during image loader setup can
        // already reach the instance.
        sInstance = this;
        initImageLoader(this);
    }

    /**
     * XieZhuBaseActivity 等处直接使用 ImageLoader.getInstance()，必须先在这里初始化一次。
     */
    private void initImageLoader(Context context) {
        // Three download threads, a 4 MB (4,194,304 byte) LRU memory cache that keeps only one
        // decoded size per image URL, and a 50 MB disk cache. LIFO order loads the most recently
        // requested image first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(3)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(4 * 1024 * 1024))
                .diskCacheSize(50 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .imageDownloader(new XieZhuImageDownloader(context))
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * 网络图片与其它请求一样经过 UrlConfig.redirect，并在已登录时带上 Authorization 头。
     */
    private static class XieZhuImageDownloader extends BaseImageDownloader {

        XieZhuImageDownloader(Context context) {
            super(context);
        }

        @Override
        protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
            // The URL is redirected before the base class opens it, so the connection goes to the
            // cp.server host when that property is set.
            HttpURLConnection conn = super.createConnection(UrlConfig.redirect(url), extra);
            // The token is read each time a connection is created, so a token set later by
            // LoginActivity applies to every download after it.
            if (!TextUtils.isEmpty(Constants.currentToken)) {
                conn.setRequestProperty("Authorization", "Bearer " + Constants.currentToken);
            }
            return conn;
        }
    }
}
