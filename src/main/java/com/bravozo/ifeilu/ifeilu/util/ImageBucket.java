/*
 * Holds a folder name, its image items and a count.
 */
package com.bravozo.ifeilu.ifeilu.util;

import java.util.List;

/**
 * 功能:承载图库文件夹
 */
public class ImageBucket {
    public int count = 0;
    public String bucketName;
    public List<ImageItem> imageList;
}
