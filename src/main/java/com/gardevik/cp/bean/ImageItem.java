/*
 * Describes one selectable image by id, thumbnail path and image path; starts unselected.
 */
package com.gardevik.cp.bean;

import java.io.Serializable;

public class ImageItem implements Serializable {
	public String imageId;
	public String thumbnailPath;
	public String imagePath;
	public boolean isSelected=false;
}
