/*
 * Stand-in for jenly WeChatQRCode's camera scan screen (not served; the camera is a device, absent
 * here), built on camera-scan's BaseCameraScanActivity: it also finds viewfinderView, and its
 * CameraScan takes the camera's frames from onFrame (the camera stand-in) and, while analysing is
 * on, passes each as a CameraX ImageProxy through the activity's analyzer to onScanResultCallback.
 * That CameraScan also stands in for the camera's start and stop: no CameraX camera is opened.
 */
package com.king.wechat.qrcode.scanning;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.Image;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.utils.ExifData;
import androidx.camera.view.PreviewView;
import androidx.core.app.ComponentActivity;

import com.king.camera.scan.AnalyzeResult;
import com.king.camera.scan.BaseCameraScan;
import com.king.camera.scan.BaseCameraScanActivity;
import com.king.camera.scan.CameraScan;
import com.king.camera.scan.analyze.Analyzer;
import com.king.view.viewfinderview.ViewfinderView;

import java.nio.ByteBuffer;
import java.util.List;

public abstract class WeChatCameraScanActivity extends BaseCameraScanActivity<List<String>> {

    /** camera-scan's CameraScan, fed by onFrame instead of a camera. */
    public static final class FrameCameraScan extends BaseCameraScan<List<String>> {
        private boolean analyzeImage = true;
        private Analyzer<List<String>> analyzer;
        private OnScanResultCallback<List<String>> callback;

        FrameCameraScan(ComponentActivity activity, PreviewView previewView) {
            super(activity, previewView);
        }

        @Override
        public CameraScan<List<String>> setAnalyzeImage(boolean analyze) {
            analyzeImage = analyze;
            return super.setAnalyzeImage(analyze);
        }

        @Override
        public CameraScan<List<String>> setAnalyzer(Analyzer<List<String>> analyzer) {
            this.analyzer = analyzer;
            return super.setAnalyzer(analyzer);
        }

        @Override
        public CameraScan<List<String>> setOnScanResultCallback(OnScanResultCallback<List<String>> callback) {
            this.callback = callback;
            return super.setOnScanResultCallback(callback);
        }

        @Override public void startCamera() { }
        @Override public void stopCamera() { }

        /** A camera frame: analysed while analysing is on. */
        public void onFrame(Bitmap frame) {
            if (!analyzeImage || analyzer == null) return;
            // The analyzer and the callback run at once on the caller's thread; with CameraX,
            // analysis runs on a background executor.
            analyzer.analyze(new FrameImageProxy(frame), new Analyzer.OnAnalyzeListener<List<String>>() {
                @Override
                public void onSuccess(AnalyzeResult<List<String>> result) {
                    callback.onScanResultCallback(result);
                }

                @Override
                public void onFailure(Exception e) {
                    callback.onScanResultFailure();
                }
            });
        }
    }

    /** A frame as CameraX hands it to an analyzer: one RGBA_8888 plane. */
    private static final class FrameImageProxy implements ImageProxy {
        private final int width;
        private final int height;
        private final ByteBuffer rgba;
        private Rect cropRect;

        FrameImageProxy(Bitmap frame) {
            width = frame.getWidth();
            height = frame.getHeight();
            int[] pixels = new int[width * height];
            frame.getPixels(pixels, 0, width, 0, 0, width, height);
            rgba = ByteBuffer.allocate(pixels.length * 4);
            for (int p : pixels) {
                rgba.put((byte) Color.red(p)).put((byte) Color.green(p)).put((byte) Color.blue(p)).put((byte) Color.alpha(p));
            }
            rgba.rewind();
            cropRect = new Rect(0, 0, width, height);
        }

        /**
         * Closing does nothing here; closing a CameraX frame hands its buffer back to the camera
         * pipeline.
         */
        @Override public void close() { }
        @Override public Rect getCropRect() { return cropRect; }
        @Override public void setCropRect(Rect rect) { cropRect = rect != null ? rect : new Rect(0, 0, width, height); }
        @Override public int getFormat() { return PixelFormat.RGBA_8888; }
        @Override public int getHeight() { return height; }
        @Override public int getWidth() { return width; }
        @Override public Image getImage() { return null; }

        @Override
        public PlaneProxy[] getPlanes() {
            return new PlaneProxy[]{new PlaneProxy() {
                @Override public int getRowStride() { return width * 4; }
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return rgba; }
            }};
        }

        @Override
        public ImageInfo getImageInfo() {
            return new ImageInfo() {
                @Override public TagBundle getTagBundle() { return TagBundle.emptyBundle(); }
                // Timestamp and rotation are fixed at 0 here, where CameraX reports the frame's
                // sensor time and the rotation it needs.
                @Override public long getTimestamp() { return 0; }
                @Override public int getRotationDegrees() { return 0; }
                @Override public void populateExifData(ExifData.Builder exifBuilder) { }
            };
        }
    }

    protected ViewfinderView viewfinderView;

    @Override
    public void initUI() {
        viewfinderView = findViewById(getResources().getIdentifier("viewfinderView", "id", getPackageName()));
        super.initUI();
    }

    @Override
    public CameraScan<List<String>> createCameraScan(PreviewView previewView) {
        return new FrameCameraScan(this, previewView);
    }

    @Override
    public FrameCameraScan getCameraScan() {
        return (FrameCameraScan) super.getCameraScan();
    }
}
