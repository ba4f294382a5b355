package layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/** 全屏图标：四个角的折线。 */
public class IconFullscreen extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public IconFullscreen(Context c) { this(c, null); }

    public IconFullscreen(Context c, AttributeSet a) {
        super(c, a);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xFF0EA5A0);
    }

    public void setIconColor(int c) { paint.setColor(c); invalidate(); }

    @Override protected void onDraw(Canvas cv) {
        float l = getPaddingLeft(), t = getPaddingTop();
        float r = getWidth() - getPaddingRight(), b = getHeight() - getPaddingBottom();
        float k = Math.min(r - l, b - t) / 3f;
        paint.setStrokeWidth(Math.max(2f, k / 2.5f));
        path.reset();
        path.moveTo(l, t + k); path.lineTo(l, t); path.lineTo(l + k, t);
        path.moveTo(r - k, t); path.lineTo(r, t); path.lineTo(r, t + k);
        path.moveTo(r, b - k); path.lineTo(r, b); path.lineTo(r - k, b);
        path.moveTo(l + k, b); path.lineTo(l, b); path.lineTo(l, b - k);
        cv.drawPath(path, paint);
    }
}
