/*
 * Callback that ProcessEntity hands to CountingOutputStream for reporting transfer progress as a
 * long count.
 */
package com.gardevik.cp.widget;

public interface ProgressListner {
    void transferred(long num);

}
