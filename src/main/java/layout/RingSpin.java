package layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/** 启动页的旋转圆弧。 */
public class RingSpin extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private long periodMs = 1000;
    private boolean running = false;
    private long t0;

    public RingSpin(Context c) { this(c, null); }

    public RingSpin(Context c, AttributeSet a) {
        super(c, a);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xFF0EA5A0);
    }

    public void setRingColor(int c) { paint.setColor(c); invalidate(); }

    public void setPeriodMs(long ms) { periodMs = Math.max(1, ms); }

    public void start() {
        if (running) return;
        running = true;
        t0 = SystemClock.uptimeMillis();
        postInvalidateOnAnimation();
    }

    public void stop() { running = false; }

    @Override protected void onDetachedFromWindow() { stop(); super.onDetachedFromWindow(); }

    @Override protected void onDraw(Canvas cv) {
        float w = Math.min(getWidth(), getHeight());
        float sw = Math.max(2f, w / 10f);
        paint.setStrokeWidth(sw);
        box.set(sw / 2, sw / 2, w - sw / 2, w - sw / 2);
        box.offset((getWidth() - w) / 2, (getHeight() - w) / 2);
        float a = running ? ((SystemClock.uptimeMillis() - t0) % periodMs) * 360f / periodMs : 0f;
        cv.drawArc(box, a - 90, 270, false, paint);
        if (running) postInvalidateOnAnimation();
    }
}
