/*
 * Fresco loading helpers that map a null url to an empty one.
 */
package com.jalvidor.base.common.util;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;

/**
 * Fresco 图片加载
 */
public class ImageUtil {

    /**
     * 加载 url 的 controller, 复用旧的 controller
     */
    public static DraweeController buildController(DraweeController oldController, String url) {
        // Passing the old controller lets Fresco reuse it for the view instead of building one
        // from scratch.
        return Fresco.newDraweeControllerBuilder()
                .setOldController(oldController)
                .setUri(getImageUrl(url))
                .build();
    }

    /**
     * 没有图片时为空串(不加载)
     */
    public static String getImageUrl(String url) {
        // Only null is replaced. Any other string, including an empty one, passes through
        // unchanged.
        return url == null ? "" : url;
    }
}
