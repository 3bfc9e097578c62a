/*
 * Draws an on/off switch and animates it between its two states. One float, fraction, holds the
 * circle's position from 0 (closed) to 1 (open). setStatus runs a ValueAnimator that writes
 * fraction and calls invalidate, and onDraw reads fraction both to blend the track colour and to
 * place the circle. Clicks go through toggle, which flips the state and then notifies the
 * listener, while open changes the state without notifying. The three-argument constructor reads
 * colours, radius, start state and curve from XML attributes once.
 */
package com.example.library;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.PathInterpolator;

/**
 * A toggle switch drawn on a Canvas: a rounded track in the open or close colour and a circle that
 * slides to the right when open. A click toggles it and calls the listener.
 */
public class SwitchButton extends View {
    // enum values of sb_status and sb_interpolator (attrs_switchbutton.xml)
    private static final int STATUS_OPEN = 0;
    private static final int STATUS_CLOSE = 1;
    /**
     * Length of every open or close animation in milliseconds, whether the move starts from an end
     * or mid-way.
     */
    private static final long DURATION = 200L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private final ArgbEvaluator argb = new ArgbEvaluator();
    private int openColor = Color.parseColor("#4CD964");
    private int closeColor = Color.parseColor("#DDDDDD");
    private int circleColor = Color.WHITE;
    private float circleRadius = -1; // below 0: fit the height
    private Interpolator interpolator;
    /**
     * Target state: setStatus changes it at once, while fraction catches up over the animation.
     */
    private boolean isOpen;
    // 0 = closed position, 1 = open position
    private float fraction;
    /**
     * The latest animation. setStatus cancels it before starting another, so two update listeners
     * never write fraction at the same time.
     */
    private ValueAnimator animator;
    private OnStatusListener listener;

    public interface OnStatusListener {
        void onOpen();

        void onClose();
    }

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Passing defStyleAttr lets a theme supply defaults. Any value set in neither place falls
        // back to the field's initial value, which is passed as the default below.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwitchButton, defStyleAttr, 0);
        circleColor = a.getColor(R.styleable.SwitchButton_sb_circleColor, circleColor);
        circleRadius = a.getDimension(R.styleable.SwitchButton_sb_circleRadius, circleRadius);
        closeColor = a.getColor(R.styleable.SwitchButton_sb_closeBackground, closeColor);
        openColor = a.getColor(R.styleable.SwitchButton_sb_openBackground, openColor);
        // -1 matches no enum value, so when the attribute is absent the default branch runs and
        // the interpolator is null.
        interpolator = toInterpolator(a.getInt(R.styleable.SwitchButton_sb_interpolator, -1));
        isOpen = a.getInt(R.styleable.SwitchButton_sb_status, STATUS_CLOSE) == STATUS_OPEN;
        a.recycle();
        // Places the circle straight at its end, so the first draw shows the XML state with no
        // animation.
        fraction = isOpen ? 1f : 0f;
        setOnClickListener(v -> toggle());
    }

    private static Interpolator toInterpolator(int value) {
        switch (value) {
            case 0: return new LinearInterpolator();
            case 1: return new AccelerateInterpolator();
            case 2: return new DecelerateInterpolator();
            case 3: return new AccelerateDecelerateInterpolator();
            case 4: return new OvershootInterpolator();
            case 5: return new PathInterpolator(0f, 0f, 0.2f, 1f); // linear out, slow in
            default: return null; // not set: the animator's own default
        }
    }

    public void setOnStatusListener(OnStatusListener listener) {
        this.listener = listener;
    }

    /** Moves the switch to open without calling the listener. */
    public void open() {
        setStatus(true);
    }

    /**
     * The listener runs right after the animation starts, not when it ends, and reads isOpen after
     * setStatus has already flipped it.
     */
    private void toggle() {
        setStatus(!isOpen);
        if (listener != null) {
            if (isOpen) {
                listener.onOpen();
            } else {
                listener.onClose();
            }
        }
    }

    private void setStatus(boolean open) {
        if (isOpen == open) {
            return;
        }
        isOpen = open;
        if (animator != null) {
            animator.cancel();
        }
        // Starting from the current fraction rather than from 0 or 1 lets a reversal continue from
        // where the circle is. For example, closing at fraction 0.6 animates from 0.6 to 0.
        animator = ValueAnimator.ofFloat(fraction, open ? 1f : 0f);
        animator.setDuration(DURATION);
        if (interpolator != null) {
            animator.setInterpolator(interpolator);
        }
        animator.addUpdateListener(anim -> {
            fraction = (float) anim.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The desired size is 48 by 26 dp plus padding, which is 96 by 52 px at density 2.
        // resolveSize keeps it under UNSPECIFIED, caps it at an AT_MOST bound and replaces it with
        // an EXACTLY size.
        int w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26, getResources().getDisplayMetrics());
        setMeasuredDimension(resolveSize(w + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(h + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        track.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        float half = track.height() / 2f;
        // Clamped because an overshooting curve can push fraction past 1, and clamping keeps the
        // colour between closeColor and openColor. The circle below uses the unclamped value, so
        // it may overshoot.
        paint.setColor((int) argb.evaluate(Math.max(0f, Math.min(1f, fraction)), closeColor, openColor));
        canvas.drawRoundRect(track, half, half, paint);
        // the circle keeps a small gap to the track edge when it fits the height
        float r = circleRadius >= 0 ? Math.min(circleRadius, half) : half * 0.85f;
        float gap = half - r;
        // left and right are the two end positions of the circle's centre. Example with no
        // padding, 48 by 26 px and no sb_circleRadius: half is 13, r is 11.05 and gap is 1.95, so
        // the centre runs from x 13 to x 35.
        float left = track.left + gap + r;
        float right = track.right - gap - r;
        paint.setColor(circleColor);
        canvas.drawCircle(left + (right - left) * fraction, track.centerY(), r, paint);
    }
}
