/*
 * Stand-in for jenly WeChatQRCode's scanning analyzer (not served), a camera-scan Analyzer: reads
 * the frame's RGBA plane, decodes it with WeChatQRCodeDetector and, when asked for them, returns
 * the codes' corners with the texts.
 */
package com.king.wechat.qrcode.scanning.analyze;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageProxy;

import com.king.camera.scan.AnalyzeResult;
import com.king.camera.scan.FrameMetadata;
import com.king.camera.scan.analyze.Analyzer;
import com.king.wechat.qrcode.WeChatQRCodeDetector;

import org.opencv.core.Mat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class WeChatScanningAnalyzer implements Analyzer<List<String>> {
    private final boolean isOutputVertices;

    public WeChatScanningAnalyzer(boolean isOutputVertices) {
        this.isOutputVertices = isOutputVertices;
    }

    @Override
    public void analyze(@NonNull ImageProxy image, @NonNull OnAnalyzeListener<List<String>> listener) {
        int width = image.getWidth(), height = image.getHeight();
        // Plane 0 is read as RGBA bytes, the layout FrameImageProxy gives; the library's analyzer
        // reads CameraX's default YUV frames.
        ImageProxy.PlaneProxy plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        byte[] data = new byte[buffer.rewind().remaining()];
        buffer.get(data);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * plane.getRowStride() + x * plane.getPixelStride();
                pixels[y * width + x] = Color.argb(data[i + 3] & 0xFF, data[i] & 0xFF, data[i + 1] & 0xFF, data[i + 2] & 0xFF);
            }
        }
        List<Mat> points = isOutputVertices ? new ArrayList<>() : null;
        List<String> texts = WeChatQRCodeDetector.detectAndDecode(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888), points);
        if (texts.isEmpty()) {
            listener.onFailure(null);
            return;
        }
        FrameMetadata metadata = new FrameMetadata(width, height, image.getImageInfo().getRotationDegrees());
        listener.onSuccess(isOutputVertices ? new QRCodeAnalyzeResult<>(data, image.getFormat(), metadata, texts, points)
                : new AnalyzeResult<>(data, image.getFormat(), metadata, texts));
    }

    public static class QRCodeAnalyzeResult<T> extends AnalyzeResult<T> {
        private final List<Mat> points;

        public QRCodeAnalyzeResult(byte[] imageData, int imageFormat, FrameMetadata frameMetadata, T result, List<Mat> points) {
            super(imageData, imageFormat, frameMetadata, result);
            this.points = points;
        }

        public List<Mat> getPoints() { return points; }
    }
}
