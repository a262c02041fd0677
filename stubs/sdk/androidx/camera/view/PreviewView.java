/*
 * Stand-in for CameraX's PreviewView (the camera is a device, absent here): shows the last frame
 * the camera stand-in delivered, and hands it out as getBitmap().
 */
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class PreviewView extends FrameLayout {
    private final ImageView frameView;
    private Bitmap frame;

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        frameView = new ImageView(context);
        frameView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(frameView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void showFrame(Bitmap frame) {
        this.frame = frame;
        frameView.setImageBitmap(frame);
    }

    public Bitmap getBitmap() {
        return frame;
    }
}
