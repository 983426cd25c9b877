package com.zalvovo.alertable.views;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that ends with "…" when its text needs more lines than maxLines, and can tell so
 * right after setText and setMaxLines, before the next layout pass.
 */
public class EllipsizingTextView extends AppCompatTextView {

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Lays the whole text out at the view's text width (before the first layout: the screen width
     * less the paddings and margins of the view and its parents) and compares its line count with
     * maxLines.
     */
    public boolean isEllipsized() {
        int width = getWidth();
        if (width == 0) {
            width = getResources().getDisplayMetrics().widthPixels;
            for (View view = this; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
                if (view != this) {
                    width -= view.getPaddingLeft() + view.getPaddingRight();
                }
                if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                    width -= params.leftMargin + params.rightMargin;
                }
            }
        }
        width -= getCompoundPaddingLeft() + getCompoundPaddingRight();
        if (width <= 0) {
            return false;
        }

        StaticLayout layout = new StaticLayout(getText(), getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        return layout.getLineCount() > getMaxLines();
    }
}
