/*
 * One image given by id, thumbnail path and full path, with a selection flag that starts false. It
 * is Serializable so it can be written through Java serialization.
 */
package com.bravozo.ifeilu.ifeilu.bean;

import java.io.Serializable;

public class ImageItem implements Serializable {
    public String imageId;
    public String thumbnailPath;
    public String imagePath;
    public boolean isSelected = false;
}
