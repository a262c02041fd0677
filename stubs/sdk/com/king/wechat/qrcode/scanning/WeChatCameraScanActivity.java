/*
 * Stand-in for jenly WeChatQRCode's camera scan screen (the camera is a device, absent here): lays
 * out getLayoutId(), finds previewView and viewfinderView in initUI(), and its CameraScan passes
 * each frame that the camera stand-in delivers (CameraScan.onFrame) through createAnalyzer()'s
 * analyzer to onScanResultCallback while analysing is on.
 */
package com.king.wechat.qrcode.scanning;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.fragment.app.FragmentActivity;

import com.king.camera.scan.AnalyzeResult;
import com.king.camera.scan.analyze.Analyzer;
import com.king.view.viewfinderview.ViewfinderView;

import java.util.List;

public abstract class WeChatCameraScanActivity extends FragmentActivity {

    /** The camera of the stand-in: frames come from onFrame. */
    public final class CameraScan {
        private boolean analyzeImage = true;
        private Analyzer<List<String>> analyzer;

        public void setAnalyzeImage(boolean analyze) {
            analyzeImage = analyze;
        }

        /** A camera frame: shown in the preview and, while analysing, analysed. */
        public void onFrame(Bitmap frame) {
            previewView.showFrame(frame);
            if (!analyzeImage) return;
            if (analyzer == null) analyzer = createAnalyzer();
            AnalyzeResult<List<String>> result = analyzer.analyze(frame);
            if (result != null) onScanResultCallback(result);
        }
    }

    protected PreviewView previewView;
    protected ViewfinderView viewfinderView;
    protected View ivFlashlight;
    private final CameraScan cameraScan = new CameraScan();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initUI();
    }

    public int getLayoutId() {
        return 0;
    }

    public void initUI() {
        previewView = findViewById(getResources().getIdentifier("previewView", "id", getPackageName()));
        viewfinderView = findViewById(getResources().getIdentifier("viewfinderView", "id", getPackageName()));
        ivFlashlight = findViewById(getResources().getIdentifier("ivFlashlight", "id", getPackageName()));
    }

    public CameraScan getCameraScan() {
        return cameraScan;
    }

    public abstract Analyzer<List<String>> createAnalyzer();

    public abstract void onScanResultCallback(AnalyzeResult<List<String>> result);
}
