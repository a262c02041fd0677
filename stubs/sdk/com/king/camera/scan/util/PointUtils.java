/*
 * Stand-in for jenly camera-scan's PointUtils: maps a point of the camera image onto the view.
 */
package com.king.camera.scan.util;

import android.graphics.Point;

public final class PointUtils {
    private PointUtils() {
    }

    public static Point transform(int x, int y, int srcWidth, int srcHeight, int destWidth, int destHeight) {
        float scaleX = srcWidth > 0 ? (float) destWidth / srcWidth : 1f;
        float scaleY = srcHeight > 0 ? (float) destHeight / srcHeight : 1f;
        return new Point((int) (x * scaleX), (int) (y * scaleY));
    }
}
