package com.github.anastr.speedviewlib;

// Stand-in for the TubeSpeedometer gauge of com.github.anastr:speedviewlib, which no reachable registry serves:
// a plain View that draws its current value as a filled tube of a 0-100 range (it moves there at once, unanimated).

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class TubeSpeedometer extends View {
    private final Paint tube = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float speed = 0;

    public TubeSpeedometer(Context context) {
        this(context, null);
    }

    public TubeSpeedometer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TubeSpeedometer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        tube.setColor(Color.rgb(77, 77, 77));
        fill.setColor(Color.rgb(0, 155, 200));
    }

    public void speedTo(float speed) {
        speedTo(speed, 0);
    }

    public void speedTo(float speed, long moveDuration) {
        this.speed = Math.max(0, Math.min(100, speed));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), radius, radius, tube);
        canvas.drawRoundRect(0, 0, getWidth() * speed / 100f, getHeight(), radius, radius, fill);
    }
}
