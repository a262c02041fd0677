/*
 * Stand-in for jenly WeChatQRCode's detector (OpenCV's WeChat QR engine is native, not served):
 * hands on to ZXing, so a picture is decoded for real, every QR code in it, with its corners.
 */
package com.king.wechat.qrcode;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import org.opencv.core.Mat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class WeChatQRCodeDetector {
    private WeChatQRCodeDetector() {
    }

    public static List<String> detectAndDecode(Bitmap bitmap) {
        return detectAndDecode(bitmap, null);
    }

    /** Texts of the QR codes in the picture; each code's corners go into points when it is given. */
    public static List<String> detectAndDecode(Bitmap bitmap, List<Mat> points) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        Result[] results;
        try {
            results = new QRCodeMultiReader().decodeMultiple(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
        } catch (NotFoundException e) {
            return new ArrayList<>();
        }
        List<String> texts = new ArrayList<>();
        for (Result result : results) {
            texts.add(result.getText());
            if (points != null) points.add(corners(result.getResultPoints()));
        }
        return texts;
    }

    /** ZXing gives the finder patterns (bottom-left, top-left, top-right): the fourth corner completes the square. */
    private static Mat corners(ResultPoint[] found) {
        ResultPoint bottomLeft = found[0], topLeft = found[1], topRight = found[2];
        return new Mat(new double[][] {
                {topLeft.getX(), topLeft.getY()},
                {topRight.getX(), topRight.getY()},
                {topRight.getX() + bottomLeft.getX() - topLeft.getX(), topRight.getY() + bottomLeft.getY() - topLeft.getY()},
                {bottomLeft.getX(), bottomLeft.getY()},
        });
    }
}
