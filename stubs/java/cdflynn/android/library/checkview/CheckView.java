// Stand-in for cdflynn's CheckView library (cdflynn.android.library.checkview), which is not served.
package cdflynn.android.library.checkview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/** Draws a check mark in a circle once check() is called; empty until then. */
public class CheckView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private boolean checked;

    public CheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(0xFF4CAF50);
    }

    /**
     * Here check() sets the flag and repaints, so the full mark appears at once, while the
     * library's check() animates the mark in.
     */
    public void check() {
        checked = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!checked) return;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        paint.setStrokeWidth(Math.max(2, size / 14));
        canvas.drawCircle(left + size / 2, top + size / 2, size / 2 - paint.getStrokeWidth(), paint);
        path.reset();
        path.moveTo(left + size * 0.28f, top + size * 0.52f);
        path.lineTo(left + size * 0.44f, top + size * 0.68f);
        path.lineTo(left + size * 0.74f, top + size * 0.36f);
        canvas.drawPath(path, paint);
    }
}
