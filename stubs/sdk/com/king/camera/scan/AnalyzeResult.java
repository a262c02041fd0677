/*
 * Stand-in for jenly camera-scan's AnalyzeResult (its camera parts are a device here): a decoded
 * frame's result with the frame's size.
 */
package com.king.camera.scan;

import android.graphics.Bitmap;

public class AnalyzeResult<T> {
    private final Bitmap bitmap;
    private final int imageWidth;
    private final int imageHeight;
    private final T result;

    public AnalyzeResult(Bitmap bitmap, int imageWidth, int imageHeight, T result) {
        this.bitmap = bitmap;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.result = result;
    }

    public Bitmap getBitmap() { return bitmap; }
    public int getImageWidth() { return imageWidth; }
    public int getImageHeight() { return imageHeight; }
    public T getResult() { return result; }
}
