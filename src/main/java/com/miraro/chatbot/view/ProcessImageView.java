package com.miraro.chatbot.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image being uploaded: the part not yet sent is shaded and the percentage shown; 101 means
 * done and clears the shade.
 */
public class ProcessImageView extends ImageView {
    private final Paint shade = new Paint();
    private final Paint text = new Paint();
    /**
     * Starts above 100, so no shade shows until setProgress is called with a value of 100 or less.
     */
    private int progress = 101;

    public ProcessImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shade.setColor(0x99000000);
        text.setColor(Color.WHITE);
        text.setTextSize(30);
        text.setTextAlign(Paint.Align.CENTER);
    }

    /** May be called from any thread. */
    public void setProgress(int progress) {
        // postInvalidate rather than invalidate, so that calls off the UI thread work.
        this.progress = progress;
        postInvalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Any value above 100, not only 101, clears the shade.
        if (progress <= 100) {
            // The shade covers the top part not yet sent. For example, a height of 200 at 25%
            // gives 50 sent and a 150 px shade. Integer division rounds the sent part down.
            int sent = getHeight() * progress / 100;
            canvas.drawRect(0, 0, getWidth(), getHeight() - sent, shade);
            canvas.drawText(progress + "%", getWidth() / 2f, getHeight() / 2f, text);
        }
    }
}
