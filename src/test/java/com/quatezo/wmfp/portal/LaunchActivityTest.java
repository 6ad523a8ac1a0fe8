/*
 * Exercises LaunchActivity against a local TestServer: the settings password dialog and the
 * automatic move to MainActivity. setUp clears any stored password, starts the activity, then
 * polls up to 5 s (100 × 50 ms) until the server-provided password has been saved. That way every
 * test runs with the server's value in place.
 */
package com.quatezo.wmfp.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.quatezo.wmfp.TestServer;
import com.quatezo.wmfp.portal.engine.EngineMenuListActivity;
import com.quatezo.wmfp.utils.MsgHandler;
import com.quatezo.wmfp.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    private TestServer server;
    private ActivityController<LaunchActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start("STUB0001");
        PreferenceUtils prefs = PreferenceUtils.getInstance(RuntimeEnvironment.getApplication());
        prefs.remove("password");
        controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        // the server's termPassword (config.json: 8888) replaces the default "91"
        for (int i = 0; i < 100 && !"8888".equals(prefs.getString("password", null)); i++) {
            Thread.sleep(50);
        }
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * Opens the dialog from the settings icon, types into the first password field and confirms.
     * Returns the next activity the application was asked to start, or null when the password was
     * refused.
     */
    private Intent enterPassword(String pwd) {
        controller.get().findViewById(R.id.setting_image_view).performClick();
        Dialog dlg = ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.passwordInputView1)).setText(pwd);
        dlg.findViewById(R.id.btn_pwd_ok).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void serverPasswordOpensSettings() {
        Intent next = enterPassword("8888");
        assertEquals(EngineMenuListActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void passwordIsTypedHidden() {
        controller.get().findViewById(R.id.setting_image_view).performClick();
        EditText pwd = ShadowDialog.getLatestDialog().findViewById(R.id.passwordInputView1);
        assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void wrongPasswordToasts() {
        // The default password no longer works once the server's has replaced it, so no activity
        // starts and the wrong-password toast text appears.
        assertNull(enterPassword("91"));
        assertEquals(controller.get().getString(R.string.pwd_wrong), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoStartOpensMainAfter10s() throws Exception {
        // Moving the main looper on by 10 s makes the delayed launch message due on the test
        // clock.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        MsgHandler.getGlobalMsgHandler().post(() -> { }); // wakes the handler to see its due message
        Intent next = null;
        // The start request may come from another thread, so the test polls for up to 5 s. If it
        // never comes, next stays null and the assertion below fails with a NullPointerException.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
