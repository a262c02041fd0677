/*
 * Stand-in for jenly ViewfinderView (not served): draws the scan frame, or the result points of several
 * decoded codes as markers; a tap on a marker reports its index.
 */
package com.king.view.viewfinderview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ViewfinderView extends View {
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private static final float MARKER_RADIUS_DP = 20f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Point> points = new ArrayList<>();
    private boolean showPoints;
    private OnItemClickListener listener;

    /**
     * XML attributes go only to View here; the library's view also reads its own styleable
     * attributes for colours and sizes.
     */
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void showResultPoints(List<Point> resultPoints) {
        points.clear();
        for (Point p : resultPoints) if (p != null) points.add(p);
        showPoints = true;
        invalidate();
    }

    public boolean isShowPoints() {
        return showPoints;
    }

    public void showScanner() {
        showPoints = false;
        points.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = MARKER_RADIUS_DP * getResources().getDisplayMetrics().density;
        if (showPoints) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.parseColor("#FF5A2C"));
            for (Point p : points) canvas.drawCircle(p.x, p.y, radius, paint);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4f);
            paint.setColor(Color.WHITE);
            float side = Math.min(getWidth(), getHeight()) * 0.6f;
            float left = (getWidth() - side) / 2, top = (getHeight() - side) / 2;
            canvas.drawRect(left, top, left + side, top + side, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!showPoints || event.getAction() != MotionEvent.ACTION_UP) return showPoints;
        float radius = MARKER_RADIUS_DP * getResources().getDisplayMetrics().density;
        for (int i = 0; i < points.size(); i++) {
            Point p = points.get(i);
            if (Math.hypot(event.getX() - p.x, event.getY() - p.y) <= radius) {
                if (listener != null) listener.onItemClick(i);
                return true;
            }
        }
        return true;
    }
}
