package com.cyvobex.download;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class RoundedLeftView extends View {
    private Path path = new Path();
    private Paint paint = new Paint();
    private int backgroundColor = Color.parseColor("#26ffffff"); // about 15% white
    private int roundedSide = 0;
    public RoundedLeftView(Context context) {
        super(context);
        // Without attributes, roundedSide stays 0, so the view rounds its left edge.
        init(context, null);
    }

    public RoundedLeftView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs!= null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedSideView);
            // Styleable index 0 is read as a plain int. 0 rounds the left edge and any other value
            // rounds the right.
            roundedSide = a.getInt(R.styleable.RoundedSideView_roundedSide, 0); // 0 for left, otherwise right
            a.recycle();
        }

        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The path is rebuilt only here, so a change to roundedSide after the first layout is not
        // drawn until the size changes.
        createRoundedPath(w, h);
    }

    private void createRoundedPath(int width, int height) {
        path.reset();
        // For width 100 and height 40, the left shape starts its flat edge at x=40. The control
        // point at (0,20) pulls the curve's midpoint to x=20. The right shape mirrors this with a
        // flat edge to x=60 and a bulge reaching x=80.
        if (roundedSide == 0) {
            // Left rounded
            path.moveTo(width * 2 / 5, 0);
            // Draw a curve for the left side to create the rounded effect
            path.quadTo(0, height / 2, width * 2 / 5, height);
            // Draw the rest of the rectangle
            path.lineTo(width, height);
            path.lineTo(width, 0);
        } else {
            // Right rounded
            path.moveTo(0, 0);
            path.lineTo(width * 3 / 5, 0);
            // Draw a curve for the right side to create the rounded effect
            path.quadTo(width, height / 2, width * 3 / 5, height);
            // Draw the rest of the rectangle
            path.lineTo(0, height);
        }
        path.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }
}
