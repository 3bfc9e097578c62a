/*
 * Draws a scrolling lyric display from a list of (start time, text) pairs. updateUI starts a
 * background loop that reads the player's reference time every 100 ms and maps it to the current
 * entry. When that entry or the list changes, the loop posts an invalidate through a Handler.
 * onDraw draws the current entry at the vertical centre with the highlight paint, then earlier
 * entries upward and later ones downward with the normal paint, wrapping long text with autoSplit.
 * mLock guards the list shared by the setter, the loop and onDraw, and stopUi ends the loop by
 * interrupting it.
 */
package com.veltato;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.TextView;

import com.didiglobal.booster.instrument.ShadowThread;

import java.util.List;

public class AplayerLcrSubtitle extends TextView {
    /**
     * mX is the horizontal centre and middleY the vertical centre, both set in onSizeChanged and
     * used as text anchors.
     */
    private float mX, middleY;
    /**
     * View height in pixels, the lower limit past which onDraw stops drawing.
     */
    private int mY;
    private static String TAG = "APlayerAndroid_LRC_SUBTITLE";
    private List<Pair<Integer, String>> mlist;
    public String test = "test";
    /**
     * Written by the polling thread and read by onDraw on the UI thread.
     */
    public int index = 0;
    private Object mLock = new Object();
    /**
     * Extra gap in pixels added between lines on top of the paint's text size.
     */
    private static final int DY = 50;
    private Paint mPaint, mPathPaint;
    private int mBackGroundColor = 0xFF000000;

    private APlayerAndroid mAPlayerAndroid;
    private Thread m_renderThread = null;
	/**
	 * Set by setLrcSubtileTextList so the loop redraws once even when the index is unchanged.
	 */
	private boolean mListIsChange = false;

    public AplayerLcrSubtitle(Context context, APlayerAndroid player) {
        super(context);
        mAPlayerAndroid = player;
        init();
    }

    public AplayerLcrSubtitle(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AplayerLcrSubtitle(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setmBackGroundColor(int color) {
        this.mBackGroundColor = color;
    }

    public class updateThread implements Runnable {
        public void run() {
            // Leaves only when an InterruptedException is thrown, which stopUi causes by
            // interrupting a sleep.
            while (true) {
                try {
                    int curindex = getCurrentIndex();
                    if (curindex == -1) {
                        Thread.sleep(100);
                        continue;
                    }
                    Log.i(TAG, "LRC curindex" + curindex);
                    if (mListIsChange || index != curindex) {
						if (mListIsChange) {
						    mListIsChange = false;
                        }
                        index = curindex;
                        // invalidate must run on the thread that owns mHandler, so it is posted
                        // rather than called here.
                        mHandler.post(mUpdateResults);
                    }
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }


    public Handler mHandler = new Handler();
    public Runnable mUpdateResults = new Runnable() {
        public void run() {
            invalidate();
        }
    };

    /**
     * Splits text into pieces no wider than width by growing a substring one character at a time
     * and cutting once it overflows. The array size is a ceiling estimate, e.g. text width 250 and
     * width 100 give 3 slots. Slots that are never filled stay null, which is why callers skip
     * null pieces.
     */
    private String[] autoSplit(String content, Paint p, float width) {
        int length = content.length();
        float textLength = p.measureText(content);
        if (textLength <= width) {
            return new String[]{content};
        }

        String[] split = new String[(int) Math.ceil(textLength / width)];

        int start = 0, end = 1, i = 0;
        while (start < length) {
            if (p.measureText(content, start, end) > width) {
                split[i] = (String) content.subSequence(start, end);
                i++;
                start = end;
            }
            if (end == length) {
                split[i] = (String) content.subSequence(start, end);
                break;
            }
            end++;
        }
        return split;
    }

    /**
     * Returns the last entry whose start is at or before the reference time. A time before the
     * first entry maps to 0. For starts 0, 5000 and 9000, time 6000 gives 1 and time 12000 gives
     * 2. Returns -1 only for a missing or empty list.
     */
    private int getCurrentIndex() {
        int time = mAPlayerAndroid.get_ref_time();
        int i = 0;

        synchronized (mLock) {
            if (mlist == null || mlist.isEmpty())
                return -1;
            if (time <= mlist.get(0).first) {
                return 0;
            }

            for (i = 0; i < mlist.size(); i++) {
                // The last entry matches every later time, so the loop returns before it ends.
                if ((i == mlist.size() - 1) || (time >= mlist.get(i).first && time < mlist.get(i + 1).first)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Both paints start at 50 px; mPathPaint draws the current entry and mPaint all other entries.
     */
    private void init() {
        this.setFocusable(true);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(50);
        mPaint.setColor(Color.GRAY);
        mPaint.setTypeface(Typeface.SERIF);

        mPathPaint = new Paint();
        mPathPaint.setAntiAlias(true);
        mPathPaint.setColor(0xFFFF00FF);
        mPathPaint.setTextSize(50);
        mPathPaint.setTypeface(Typeface.SANS_SERIF);
        mPathPaint.setTextScaleX(1.0f);
    }

    @Override
    public void onDraw(Canvas canvas) {
        String[] lineTxt;
        Log.i(TAG, "LRC onDraw");
        super.onDraw(canvas);
        canvas.drawColor(mBackGroundColor);
        Paint p = mPaint;
        Paint p2 = mPathPaint;
        p.setTextAlign(Paint.Align.CENTER);
        // Lines are wrapped to 90% of the canvas width.
        int txtWidth = (int) (0.9 * canvas.getWidth());

        synchronized (mLock) {
            try {
                // A null list throws here, and the catch below logs the exception.
                if (mlist.size() == 0) {
                    Log.e(TAG, "LRC List is empty");
                    return;
                }

                if (index == -1) { //获取时间错误，返回。
                    return;
                }

                p2.setTextAlign(Paint.Align.CENTER);

                float dy = middleY;

                // An empty entry draws nothing but still takes one highlight line of space.
                if (mlist.get(index).second.isEmpty()) {
                    dy += DY + p2.getTextSize();
                } else {
                    lineTxt = autoSplit(mlist.get(index).second, p2, txtWidth);
                    for (String ss : lineTxt) {
                        if (ss != null) {
                            canvas.drawText(ss, mX, dy, p2);
                            dy += DY + p2.getTextSize();
                            if (dy > mY) {
                                break;
                            }
                        }
                    }
                }

                // Moves the baseline by the difference in text sizes, so entries after the current
                // one are spaced by the normal paint. With highlight 60 and normal 50, dy drops by
                // 10.
                dy += p.getTextSize() - p2.getTextSize();
                // Earlier entries begin one highlight line above the centre and move upward.
                float y1 = middleY - (p2.getTextSize() + DY); //上一行的纵坐标
                int tmp = index - 1; //上一行的下标
                while (tmp >= 0 && y1 >= 0) {
                    if (mlist.get(tmp).second.isEmpty()) {
                        y1 -= p.getTextSize() + DY;
                        if (y1 < 0) {
                            break;
                        }
                        tmp--;
                        continue;
                    }
                    lineTxt = autoSplit(mlist.get(tmp).second, p, txtWidth);
                    // Pieces are drawn last to first while moving up, so each entry still reads
                    // top to bottom.
                    for (int i = lineTxt.length - 1; i >= 0; i--) {
                        String ss = lineTxt[i];
                        if (ss != null) {
                            canvas.drawText(ss, mX, y1, p);
                            y1 -= p.getTextSize() + DY;
                            if (y1 < 0) {
                                break;
                            }
                        }
                    }
                    tmp--;
                }
                tmp = index;
                // 当前行之后的歌词
                while (++tmp < mlist.size() && dy <= mY) {
                    if (mlist.get(tmp).second.isEmpty()) {
                        dy += DY + p.getTextSize();
                        if (dy > mY) {
                            break;
                        }
                        continue;
                    }
                    lineTxt = autoSplit(mlist.get(tmp).second, p, txtWidth);
                    for (String ss : lineTxt) {
                        if (ss != null) {
                            canvas.drawText(ss, mX, dy, p);
                            dy += DY + p.getTextSize();
                            if (dy > mY) {
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Anchors are recomputed on every resize so the current line stays centred.
        mX = w * 0.5f;
        mY = h;
        middleY = h * 0.5f;
    }

    public boolean setFont(String s) {
        Typeface fontFace = Typeface.SERIF;
        try {
            // If the font file can't be loaded, neither paint changes and false is returned.
            fontFace = Typeface.createFromFile(s);
        } catch (Exception e) {
            Log.e(TAG, "faile to create font by input file path");
            return false;
        }
        mPathPaint.setTypeface(fontFace);
        mPaint.setTypeface(fontFace);
        return true;
    }

    /**
     * 高亮字体颜色
     *
     * @param color
     */
    public void setHighlighFontColor(int color) {
        mPathPaint.setColor(color);
        invalidate();
    }

    /**
     * 高亮字体大小
     *
     * @param size
     */

    public void setHighlighFontSize(int size) {
        // Calls no invalidate, so the new size shows at the next redraw.
        mPathPaint.setTextSize(size);
    }

    /**
     * 需要转换的字符串
     *
     * @param list
     */

    public void setLrcSubtileTextList(List<Pair<Integer, String>> list) {
        // Swapped under the lock so the polling loop and onDraw never read the list mid-change.
        synchronized (mLock) {
            mlist = list;
			mListIsChange = true;
        }
    }

    /**
     * 普通字体颜色
     *
     * @param color
     */

    public void setNormalFontColor(int color) {
        mPaint.setColor(color);
    }

    /**
     * 普通字体大小
     *
     * @param size
     */

    public void setNormalFontSize(int size) {
        mPaint.setTextSize(size);
    }

    /**
     * 更新 UI
     */
    public void updateUI() {
        // Each call stops the thread an earlier call started, then starts a new one.
        stopUi();
        // The thread is created through ShadowThread and given a fixed name.
        m_renderThread = new ShadowThread(new updateThread(), "\u200bcom.aplayer.AplayerLcrSubtitle");
        m_renderThread.setName(ShadowThread.makeThreadName("LrcUpdateUiThdread", "\u200bcom.aplayer.AplayerLcrSubtitle"));
        ShadowThread.setThreadName(m_renderThread, "\u200bcom.aplayer.AplayerLcrSubtitle").start();
    }

    public void stopUi () {
        if (m_renderThread != null) {
            // The interrupt makes the loop's current or next sleep throw, which ends run.
            m_renderThread.interrupt();
        }
    }
}
