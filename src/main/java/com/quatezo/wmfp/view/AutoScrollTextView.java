/*
 * Marquee-style text view that draws its text sliding in from the right edge toward the left, a
 * fixed number of pixels per frame, and hides itself after a set number of passes. startScroll
 * resets state through init and triggers drawing. Each onDraw then advances the offset and calls
 * invalidate again, so the animation runs as a chain of redraws until the running flag clears.
 * onLayout supplies the width and text baseline. syncScrollTextCfg supplies colors, size and
 * speed, and a click toggles between running and stopped. Listener callbacks report when the view
 * is shown and hidden.
 */
package com.quatezo.wmfp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.quatezo.wmfp.utils.PreferenceUtils;

public class AutoScrollTextView extends TextView implements View.OnClickListener {

    private float mTextLen = 0;
    private float mViewWidth = 0;
    private float mViewHeight = 0;
    /**
     * Distance in pixels the text has moved left from the right edge; the text is drawn at x =
     * width - mStep, and the offset resets to 0 after each full pass.
     */
    private float mStep = 0;
    /**
     * Text baseline y; the default 2 applies only until onLayout or setLocationY sets it.
     */
    private float mLocationY = 2;
    /**
     * True while scrolling; once false, the next onDraw hides the view instead of advancing.
     */
    public boolean mbStarting = false;
    private Paint mPaint = null;
    private String mText = "";
    private int mCurScrollCnt = 0; //当前为滚动次数
    private int mMaxScrollCnt = 2;  //最大滚动次数
    private int mFontSize = 36;
    /**
     * Pixels added to mStep per frame; a change shows on the next drawn frame, unlike the colors
     * and font size, which wait for init.
     */
    private float mSpeed = 4;
    private int mFrontColor = Color.WHITE;
    private int mBackColor = Color.BLACK;

    private AutoScrTvListener mListener = null;
    private WindowManager mWindowManager = null;

    private PreferenceUtils mPreferenceUtils = null;

    private Context mContext = null;

    public AutoScrollTextView(Context context) {
        super(context);
        this.mContext = context;
        initView();
    }

    public AutoScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AutoScrollTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public void setListener(AutoScrTvListener listener) {
        if (null != listener) {
            this.mListener = listener;
        }
    }

    public int getFontSize(){
        return mFontSize;
    }

    private void initView() {
        setOnClickListener(this);
    }

    private void init(WindowManager windowManager) {
        mPaint = this.getPaint();
        // A stored color of 0 counts as unset, so the text falls back to white and the background
        // is left unchanged.
        mPaint.setColor(mFrontColor == 0 ? Color.WHITE : mFrontColor);
        if (mBackColor != 0)
        	setBackgroundColor(mBackColor);
        mPaint.setTextSize(mFontSize);
        mPaint.setAntiAlias(true);
        mText = this.getText().toString();
        // Text width is measured after the text size is set, because the pass length in onDraw is
        // the view width plus this value.
        mTextLen = mPaint.measureText(mText);
        mViewWidth = this.getWidth();
        // Before the view is laid out getWidth returns 0, so the display width is used as the
        // scroll distance instead.
        if (mViewWidth == 0 & windowManager != null) {
            mViewWidth = windowManager.getDefaultDisplay().getWidth();
        }
        // Each start begins a fresh run at the right edge with no passes counted.
        mStep = 0;
        mCurScrollCnt = 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Layout replaces any display-width fallback from init with the real width.
        mViewWidth = getWidth();
        mViewHeight = getHeight();
        // Baseline = half height - descent + half text height; e.g. height 40, ascent -30, descent
        // 8 gives 20 - 8 + 19 = 31. A zero height falls back to 40.
        Paint.FontMetrics fm = getPaint().getFontMetrics();
        // 使文字在视图中垂直居中
        mLocationY = (mViewHeight > 0 ? mViewHeight : 40) / 2 - fm.descent + (fm.descent - fm.ascent) / 2;
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Only the offset and the running flag are saved; pass counts, text and measured length
        // stay as the fields currently hold them.
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.step = mStep;
        savedState.isStarting = mbStarting;
        return savedState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // States not written by this class are passed straight to the superclass.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        mStep = savedState.step;
        mbStarting = savedState.isStarting;
    }

    public void startScroll(WindowManager windowManager) {
        // Defaults to two passes.
        startScroll(windowManager, 2);
    }

    /**
     * 启动滚动,最多滚动 maxScroll 次(至少1次).
     */
    public void startScroll(WindowManager windowManager, int maxScroll) {
        mbStarting = true;
        // A null manager keeps the one from an earlier start, which lets onClick restart with
        // mWindowManager.
        if (null != windowManager) {
            this.mWindowManager = windowManager;
        }
        init(this.mWindowManager);
        // Pass count is clamped to at least 1, e.g. 0 or -3 becomes 1.
        mMaxScrollCnt = (maxScroll < 1) ? 1 : maxScroll;
        this.setVisibility(View.VISIBLE);
        // Invalidating schedules the first onDraw, which then keeps the frame loop going.
        invalidate();
        if (null != mListener) {
            mListener.onShow();
        }
    }

    /**
     * 停止滚动.
     */
    public void stopScroll() {
        // The view is not hidden here; the next onDraw draws one last frame, then hides the view
        // and calls onHide.
        mbStarting = false;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (canvas != null) {
            mPaint = this.getPaint();
            // Text is drawn before the running check, so a stopped view still renders its current
            // frame once before becoming invisible.
            canvas.drawText(mText, mViewWidth - mStep, mLocationY, mPaint);
            if (!mbStarting) {
                this.setVisibility(View.INVISIBLE);
                if (null != mListener) {
                    mListener.onHide();
                }
                return;
            }
            mStep += mSpeed;
            // A pass ends when the text's right end has gone past the left edge; e.g. width 400,
            // text 200, speed 4 ends after 151 frames, when mStep reaches 604 > 600.
            if (mStep > mViewWidth + mTextLen) {
                mStep = 0;
                mCurScrollCnt++;
                if (mCurScrollCnt >= mMaxScrollCnt) {
                    mbStarting = false;
                }
            }
            // Requesting another draw from inside onDraw is what drives the animation; without it
            // the text would stay still.
            invalidate();
        }
    }

    @Override
    public void onClick(View v) {
        if (mbStarting) {       //正在滚动则停止
            stopScroll();
        } else {                //否则启动.
            startScroll(mWindowManager);
        }
    }

    /**
     * Overrides the baseline only until the next onLayout recomputes it.
     */
    protected void setLocationY(int locationY) {
        mLocationY = locationY;
    }

    /**
     * 设置字体颜色以及背景颜色.
     *
     * @param backColor
     * @param frontColor
     */
    public void setTextTheme(int backColor, int frontColor) {
        // Colors are applied directly while mFrontColor and mBackColor stay unchanged, so the next
        // startScroll's init restores the stored colors. The text color is set only once mPaint
        // exists, that is, after a start or a draw.
        setBackgroundColor(backColor);
        if (null != mPaint) {
            mPaint.setColor(frontColor);
        }
    }

    /**
     * AutoScrollTextView Listener.
     */
    public static class AutoScrTvListener {
        /**
         * Default no-op; called by startScroll after the view is made visible.
         */
        public void onShow() {
        }

        /**
         * Default no-op; called from every onDraw that runs while scrolling is stopped.
         */
        public void onHide() {
        }
    }

    /**
     * Expects exactly four entries, in the order background color, text color, font size, speed;
     * any other length is ignored. Empty color strings keep the current color. Size and speed are
     * parsed as integers, so an empty or non-numeric value throws NumberFormatException. The
     * colors and size take effect at the next startScroll.
     */
    public void syncScrollTextCfg(String[] szScrData) {
        if (null == szScrData) {
            return;
        }
        if (4 != szScrData.length) {
            return;
        }
        String szBackColor = szScrData[0];
        String szFontColor = szScrData[1];
        String szFontSize = szScrData[2];
        String szSpeed = szScrData[3];
        //设置滚动文本颜色,大小..等.
        if (null != szBackColor && !szBackColor.isEmpty()) {
            mBackColor = parseColor(szBackColor);

        }
        if (null != szFontColor && !szFontColor.isEmpty()) {
            mFrontColor = parseColor(szFontColor);
        }
        if (null != szFontSize) {
            mFontSize = Integer.parseInt(szFontSize.trim());

        }
        if (null != szSpeed) {
            mSpeed = Integer.parseInt(szSpeed.trim());

        }

        Log.d("AutoScrollTextView", "READ mFontSize=" + mFontSize);
        Log.d("AutoScrollTextView", "READ mSpeed=" + mSpeed);
        Log.d("AutoScrollTextView", "READ mFrontColor=" + mFrontColor);
        Log.d("AutoScrollTextView", "READ mBackColor=" + mBackColor);
    }

    private int parseColor(String colorStr) {
        int retColor = Color.WHITE;
        if (null != colorStr) {
            // A missing leading '#' is added, e.g. "FF0000" becomes "#FF0000", as Color.parseColor
            // needs it; input that fails to parse yields white.
            if (!colorStr.trim().startsWith("#")) {
                colorStr = "#" + colorStr.trim();
            }
            try {
                retColor = Color.parseColor(colorStr);
            } catch (Exception ex) {
                Log.d("parseColor", "parseColor failed!! colorStr = " + colorStr);
                retColor = Color.WHITE;
            }
        }
        return retColor;
    }

    /**
     * The parcel holds a one-element boolean array for the running flag, followed by the offset as
     * a float; the reading constructor must keep this order.
     */
    public static class SavedState extends BaseSavedState {
        public boolean isStarting = false;
        public float step = 0;


        private SavedState(Parcel in) {
            super(in);
            if (null != in) {
                int nLen = in.dataSize();
                // An empty parcel leaves the defaults: not running, offset 0.
                if (nLen > 0) {
                    boolean[] starting = new boolean[1];
                    in.readBooleanArray(starting);
                    isStarting = starting[0];
                    step = in.readFloat();
                }

            }
        }

        SavedState(Parcelable superState) {
            super(superState);
        }


        /**
         * Required by Parcelable so the system can rebuild the state from a parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState[] newArray(int size) {
                return (new SavedState[size]);
            }

            public SavedState createFromParcel(Parcel in) {
                return (new SavedState(in));
            }
        };

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeBooleanArray(new boolean[]{isStarting});
            out.writeFloat(step);
        }

    }
}
