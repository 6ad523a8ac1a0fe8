/*
 * Tests ImagetSwitchHelper: the effect stored under ImageAnimType is applied to a registered
 * ImageSwitcher and applied again on notifyAnimTypeChanged, an unknown value keeps the last
 * effect, and the helper does not keep a switcher alive once the test drops it. The first test
 * records ShowToast calls through InverseCall and puts the earlier handler back in finally.
 */
package com.quatezo.wmfp.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageSwitcher;

import com.quatezo.wmfp.utils.InverseCall;
import com.quatezo.wmfp.utils.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImagetSwitchHelperTest {

    @Test
    public void appliesTheStoredEffectToEverySwitcher() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        final List<Object> toasts = new ArrayList<>();
        // Swaps in a ShowToast handler that records the first argument; the handler it replaces
        // comes back for restoring afterwards.
        InverseCall.InverseCallInf old = InverseCall.registerInverseMethod("ShowToast", (m, args) -> toasts.add(args[0]));
        try {
            PreferenceUtils prefs = PreferenceUtils.getInstance(ctx);
            prefs.putInt("ImageAnimType", 0);
            Field f = ImagetSwitchHelper.class.getDeclaredField("sInstance"); // left by an earlier test
            f.setAccessible(true);
            // With sInstance null, getInstance builds a helper from the preferences as they stand
            // now.
            f.set(null, null);
            ImagetSwitchHelper helper = ImagetSwitchHelper.getInstance(ctx);
            ImageSwitcher switcher = new ImageSwitcher(ctx);
            helper.changeAnimation(switcher);
            // Type 0 gives an AlphaAnimation as the in-animation.
            assertTrue(switcher.getInAnimation() instanceof AlphaAnimation);

            prefs.putInt("ImageAnimType", 1);
            helper.notifyAnimTypeChanged();
            // Type 1 gives a TranslateAnimation, applied to the switcher registered earlier
            // without another changeAnimation call.
            assertTrue(switcher.getInAnimation() instanceof TranslateAnimation);
            prefs.putInt("ImageAnimType", 99);
            helper.notifyAnimTypeChanged();
            assertTrue(switcher.getInAnimation() instanceof TranslateAnimation); // the last valid effect stays
            // One toast per change, including one for the unknown value 99; the texts are compared
            // exactly.
            assertEquals("[图片切换效果：进入渐出, 图片切换效果：左进右出, 未知的图片切换效果 99]", toasts.toString());
            assertEquals("图片切换效果：随机", helper.getAnimDesc(-1));
        } finally {
            // old is null when no handler was registered before, so the name is unregistered
            // instead.
            if (old != null) {
                InverseCall.registerInverseMethod("ShowToast", old);
            } else {
                InverseCall.unregisterInverseMethod("ShowToast");
            }
        }
    }

    @Test
    public void aDroppedSwitcherIsNotKept() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ImageSwitcher switcher = new ImageSwitcher(ctx);
        ImagetSwitchHelper.getInstance(ctx).changeAnimation(switcher);
        // Once switcher is set to null, only this weak reference is left in the test.
        WeakReference<ImageSwitcher> ref = new WeakReference<>(switcher);
        switcher = null;
        // Up to 20 collections 50 ms apart; the assertion fails if the helper still holds the
        // switcher strongly.
        for (int i = 0; i < 20 && ref.get() != null; i++) {
            System.gc();
            Thread.sleep(50);
        }
        assertNull(ref.get());
    }
}
