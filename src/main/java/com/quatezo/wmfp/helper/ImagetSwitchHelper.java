/*
 * Keeps one shared ImageSwitcher transition setting, chosen from fifteen in/out animation pairs
 * and stored under the preference key ImageAnimType. The constructor loads that key through
 * setAnimIdx. changeAnimation gives a switcher the current pair, or a random pair when the index
 * is -1, and remembers that switcher. notifyAnimTypeChanged rereads the key and reapplies the
 * effect to every remembered switcher. Messages go out through InverseCall's ShowToast method.
 */
package com.quatezo.wmfp.helper;

import android.content.Context;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;

import com.quatezo.wmfp.portal.R;
import com.quatezo.wmfp.utils.InverseCall;
import com.quatezo.wmfp.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;

public class ImagetSwitchHelper {
    private static ImagetSwitchHelper sInstance = null;
    private Context mContext;

    private PreferenceUtils mPreferenceUtils = null;
    private Random mRandom;
    private List<AnimObj> mAllAnims = new ArrayList<AnimObj>(); // 所有可能的切换效果
    private int mCurAnimIdx = -1; // 图片切换效果，-1代表随机
    /**
     * Each row is {in, out}, and row i matches the mAllAnims entry at position i. The array length
     * is the bound checked in setAnimIdx and changeAnimation.
     */
    private static final int[][] AnimResId4ImgIO = {
            {R.anim.fade_in, R.anim.fade_out},
            {R.anim.slid_in_left, R.anim.slid_out_right},
            {R.anim.slid_in_right, R.anim.slid_out_left},
            {R.anim.slid_in_bottom, R.anim.slid_out_top},
            {R.anim.slid_in_top, R.anim.slid_out_bottom},
            {R.anim.zoom_small_in, R.anim.zoom_small_out},
            {R.anim.zoom_large_in, R.anim.zoom_large_out},
            {R.anim.rotate_lt_c_in, R.anim.rotate_lt_c_out},
            {R.anim.rotate_lt_e_in, R.anim.rotate_lt_e_out},
            {R.anim.rotate_lb_c_in, R.anim.rotate_lb_c_out},
            {R.anim.rotate_lb_e_in, R.anim.rotate_lb_e_out},
            {R.anim.rotate_rt_c_in, R.anim.rotate_rt_c_out},
            {R.anim.rotate_rt_e_in, R.anim.rotate_rt_e_out},
            {R.anim.rotate_rb_c_in, R.anim.rotate_rb_c_out},
            {R.anim.rotate_rb_e_in, R.anim.rotate_rb_e_out},
    };
    // Held weakly, so a switcher and its screen go once the screen is destroyed.
    private Set<ImageSwitcher> mAllSwithers = Collections.newSetFromMap(new WeakHashMap<ImageSwitcher, Boolean>());

    protected ImagetSwitchHelper(Context context) {
        this.mContext = context;
        // This must be set before the setAnimIdx call below, which both reads and writes the
        // preference.
        mPreferenceUtils = PreferenceUtils.getInstance(context);
        mRandom = new Random();

        // Entries are added in index order, so getAnimDesc can look them up by list position.
        mAllAnims.add(new AnimObj(0, "进入渐出"));
        mAllAnims.add(new AnimObj(1, "左进右出"));
        mAllAnims.add(new AnimObj(2, "右进左出"));
        mAllAnims.add(new AnimObj(3, "下进上出"));
        mAllAnims.add(new AnimObj(4, "上进下出"));
        mAllAnims.add(new AnimObj(5, "缩小进缩小出"));
        mAllAnims.add(new AnimObj(6, "放大进放大出"));
        mAllAnims.add(new AnimObj(7, "左上角旋转进出"));
        mAllAnims.add(new AnimObj(8, "左上角旋转进出(反)"));
        mAllAnims.add(new AnimObj(9, "左下角旋转进出"));
        mAllAnims.add(new AnimObj(10, "左下角旋转进出(反)"));
        mAllAnims.add(new AnimObj(11, "右上角旋转进出"));
        mAllAnims.add(new AnimObj(12, "右上角旋转进出(反)"));
        mAllAnims.add(new AnimObj(13, "右下角旋转进出"));
        mAllAnims.add(new AnimObj(14, "右下角旋转进出(反)"));

        // 初始化切换效果
        setAnimIdx(mPreferenceUtils.getInt("ImageAnimType"));
    }

    public static ImagetSwitchHelper getInstance(Context context) {
        synchronized (ImagetSwitchHelper.class) {
            // Only the first caller's context is kept, and it is used for all later animation
            // loading.
            if (sInstance == null) {
                sInstance = new ImagetSwitchHelper(context);
            }
        }
        return sInstance;
    }

    /** 
     * 设置 mCurAnimIdx 属性值
     * @param idx 设置 mCurAnimIdx 的值
     */
    private void setAnimIdx(int idx) {
        // -1 is accepted and means random. Any other out-of-range value only shows a message and
        // leaves mCurAnimIdx unchanged, so at startup it stays -1.
        if (idx < -1 || idx >= AnimResId4ImgIO.length) {
            InverseCall.callMethod("ShowToast", "未知的图片切换效果 " + idx);
        } else {
            mCurAnimIdx = idx;
            mPreferenceUtils.putInt("ImageAnimType", idx);
            InverseCall.callMethod("ShowToast", getAnimDesc(idx));
        }
    }

    public void notifyAnimTypeChanged() {
        int newIdx = mPreferenceUtils.getInt("ImageAnimType");

        // With no preference change this does nothing. If setAnimIdx rejects the new value, the
        // remembered switchers are still refreshed with the unchanged current effect.
        if (mCurAnimIdx != newIdx) {
            setAnimIdx(newIdx);
            //重新设置切换效果
            if (mAllSwithers != null) {
                for (ImageSwitcher switcher: mAllSwithers) {
                    if (switcher == null) continue;
                    changeAnimation(switcher);
                }
            }
        }
    }

    public String getAnimDesc(int idx) {
        if (idx >= 0 && idx < mAllAnims.size()) {
            return "图片切换效果：" + mAllAnims.get(idx).desc;
        } else if (idx == -1) {
            return "图片切换效果：随机";
        } else {
            return "未知图片切换效果";
        }
    }

    public void changeAnimation(ImageSwitcher imageSwitcher) {
        int[] animResIds = null;
        if (mCurAnimIdx >= 0 && mCurAnimIdx < AnimResId4ImgIO.length) {
            animResIds = AnimResId4ImgIO[mCurAnimIdx];
        } else {
            // Random mode draws nextInt(15), a value from 0 to 14, on each call, so each switcher
            // and each reapply may get a different row. In and out always come from the same row.
            animResIds = AnimResId4ImgIO[mRandom.nextInt(AnimResId4ImgIO.length)];
        }

        // A null switcher gets no animation and is not remembered.
        if (imageSwitcher != null) {
            imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(mContext, animResIds[0]));
            imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(mContext, animResIds[1]));
            // Every switcher passed here is remembered once, while it lives, so
            // notifyAnimTypeChanged can reapply the effect to it later.
            if (mAllSwithers != null && !mAllSwithers.contains(imageSwitcher)) {
                mAllSwithers.add(imageSwitcher);
            }
        }
    }

    /**
     * Holds the description for one effect. getAnimDesc reads only desc, not idx.
     */
    private class AnimObj {
        public int idx;
        public String desc;
        public AnimObj(int idx, String desc) {
            this.idx = idx;
            this.desc = desc;
        }
    }
}
