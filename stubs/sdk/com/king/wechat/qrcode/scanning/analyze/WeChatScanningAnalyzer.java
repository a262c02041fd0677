/*
 * Stand-in for jenly WeChatQRCode's scanning analyzer: decodes a frame with WeChatQRCodeDetector
 * and, when asked for them, returns the codes' corners with the texts.
 */
package com.king.wechat.qrcode.scanning.analyze;

import android.graphics.Bitmap;

import com.king.camera.scan.AnalyzeResult;
import com.king.camera.scan.analyze.Analyzer;
import com.king.wechat.qrcode.WeChatQRCodeDetector;

import org.opencv.core.Mat;

import java.util.ArrayList;
import java.util.List;

public class WeChatScanningAnalyzer implements Analyzer<List<String>> {
    private final boolean isOutputVertices;

    public WeChatScanningAnalyzer(boolean isOutputVertices) {
        this.isOutputVertices = isOutputVertices;
    }

    @Override
    public AnalyzeResult<List<String>> analyze(Bitmap frame) {
        List<Mat> points = isOutputVertices ? new ArrayList<>() : null;
        List<String> texts = WeChatQRCodeDetector.detectAndDecode(frame, points);
        if (texts.isEmpty()) return null;
        if (!isOutputVertices) return new AnalyzeResult<>(frame, frame.getWidth(), frame.getHeight(), texts);
        return new QRCodeAnalyzeResult<>(frame, frame.getWidth(), frame.getHeight(), texts, points);
    }

    public static class QRCodeAnalyzeResult<T> extends AnalyzeResult<T> {
        private final List<Mat> points;

        public QRCodeAnalyzeResult(Bitmap bitmap, int imageWidth, int imageHeight, T result, List<Mat> points) {
            super(bitmap, imageWidth, imageHeight, result);
            this.points = points;
        }

        public List<Mat> getPoints() { return points; }
    }
}
