/*
 * Stand-in for jenly camera-scan's Analyzer: turns a camera frame into a result, or null.
 */
package com.king.camera.scan.analyze;

import android.graphics.Bitmap;

import com.king.camera.scan.AnalyzeResult;

public interface Analyzer<T> {
    AnalyzeResult<T> analyze(Bitmap frame);
}
