// Stand-in for the label-view library's LabelImageView: an ImageView drawing a diagonal label strip
// over its top-left corner; a label height of 0 draws none.
package com.lid.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class LabelImageView extends ImageView {

    private final Paint strip = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String labelText = "";
    private int labelHeight;

    public LabelImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strip.setColor(0xFF25D366);
        text.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.CENTER);
    }

    public void setLabelText(String labelText) {
        this.labelText = labelText;
        invalidate();
    }

    public void setLabelHeight(int labelHeight) {
        this.labelHeight = labelHeight;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (labelHeight <= 0)
            return;
        // The height is in dp; the strip's centre line runs from (0, 2h) to (2h, 0).
        float h = labelHeight * getResources().getDisplayMetrics().density;
        text.setTextSize(h / 2);
        canvas.save();
        canvas.translate(h, h);
        canvas.rotate(-45);
        canvas.drawRect(-2 * h, -h / 2, 2 * h, h / 2, strip);
        canvas.drawText(labelText, 0, -(text.ascent() + text.descent()) / 2, text);
        canvas.restore();
    }
}
