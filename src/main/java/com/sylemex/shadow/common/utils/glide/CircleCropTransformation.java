package com.sylemex.shadow.common.utils.glide;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;

/**
 * Crops an image to a circle; Glide's CircleCrop does the work.
 */
public class CircleCropTransformation extends CircleCrop {
}
