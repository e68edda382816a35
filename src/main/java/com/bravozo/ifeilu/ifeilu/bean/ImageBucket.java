/*
 * Groups image items under one bucket name. count starts at 0 and is not kept in step with
 * imageList by this class.
 */
package com.bravozo.ifeilu.ifeilu.bean;

import java.util.List;

public class ImageBucket {
    public int count = 0;
    public String bucketName;
    public List<ImageItem> imageList;
    
}
