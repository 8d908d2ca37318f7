/*
 * Delivers progress events to a UI listener on the Android main thread, while holding that
 * listener only weakly. A sender posts a Message whose what is UPDATE, START or FINISH and whose
 * obj is a ProgressModel. handleMessage unpacks the model and calls the matching abstract method,
 * which a subclass implements to drive the listener. If the listener has already been
 * garbage-collected, the message is dropped silently.
 */
package com.gardevik.cp.common.http.uploadlibrary.listener.impl.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.gardevik.cp.common.http.uploadlibrary.listener.impl.UIProgressListener;
import com.gardevik.cp.common.http.uploadlibrary.listener.impl.model.ProgressModel;

import java.lang.ref.WeakReference;

public abstract  class ProgressHandler extends Handler{
    public static final int UPDATE=1;
    public static final int START=2;
    public static final int FINISH=3;
    /**
     * The reference is weak, so a pending handler or queued message does not keep the listener
     * alive.
     */
    private final WeakReference<UIProgressListener> mUIProgressListenerWeakReference;
    public ProgressHandler(UIProgressListener uiProgressListener){
        // Binding to the main looper makes handleMessage run on the UI thread even when a network
        // thread sends the message.
        super(Looper.getMainLooper());
        mUIProgressListenerWeakReference=new WeakReference<UIProgressListener>(uiProgressListener);

    }
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case UPDATE:
                // For each of the three codes, msg.obj must be a ProgressModel, otherwise the cast
                // throws ClassCastException.
                UIProgressListener uiProgressListener =
                        mUIProgressListenerWeakReference.get();
                if (null != uiProgressListener) {
                    //使用弱引用，监听者已被回收时不再回调
                    ProgressModel progressModel = (ProgressModel) msg.obj;
                    progress(uiProgressListener,progressModel.getCurrentBytes(), progressModel.getContentLength(), progressModel.isDone());
                }
                break;

            case START:
                UIProgressListener uiProgressListenerStart = mUIProgressListenerWeakReference.get();
                if (null != uiProgressListenerStart) {
                    ProgressModel progressModel = (ProgressModel) msg.obj;
                    start(uiProgressListenerStart, progressModel.getCurrentBytes(),
                            progressModel.getContentLength(), progressModel.isDone());
                }
                break;
            case FINISH:
                UIProgressListener uiProgressListenerFinish =
                        mUIProgressListenerWeakReference.get();
                if (null != uiProgressListenerFinish) {
                    ProgressModel progressModel = (ProgressModel) msg.obj;
                    finish(uiProgressListenerFinish, progressModel.getCurrentBytes(),
                            progressModel.getContentLength(), progressModel.isDone());
                }
                break;
            default:
                // Any other what value falls through to the base Handler, whose default
                // handleMessage does nothing.
                super.handleMessage(msg);
        }

    }
    /**
     * Subclasses receive the live listener plus the model's values, which the handler passes
     * through unchanged.
     */
    public abstract void progress(UIProgressListener uiProgressListener,long currentBytes, long contentLength, boolean done);

    public abstract void start(UIProgressListener uiProgressListenerStart, long currentBytes, long contentLength, boolean done);

    public abstract void finish(UIProgressListener uiProgressListenerFinish, long currentBytes, long contentLength, boolean done);
}
