/*
 * Groups image items under a bucket name, with a count kept apart from the list.
 */
package com.gardevik.cp.bean;

import java.util.List;

public class ImageBucket {
    public int count = 0;
    public String bucketName;
    public List<ImageItem> imageList;
}
