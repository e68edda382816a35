/*
 * Serializable image record: id, thumbnail and image paths, and a selection flag initially false.
 */
package com.bravozo.ifeilu.ifeilu.util;

import java.io.Serializable;

/**
 * 功能:承载图像
 */
public class ImageItem implements Serializable {
    public String imageId;
    public String thumbnailPath;
    public String imagePath;
    public boolean isSelected = false;
}
