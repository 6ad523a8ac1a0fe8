/*
 * Drives MainActivity's page bridge the way the web page would: reflection calls methods on the
 * wmfp and wmfpMedia JavaScript objects registered on the WebView. The tests then read back the
 * player's layout, the JavaScript events sent to the page, started activities and broadcasts. Each
 * test starts a TestServer and a fresh activity at 1920x1080 mdpi, so dp and pixels match. The
 * media tests call pageLoaded first so the activity sees its index page finished. waitFor advances
 * both real time and the main looper, because the players mix background work with delayed
 * main-thread work.
 */
package com.quatezo.wmfp.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.quatezo.stub.TermServerStub;
import com.quatezo.wmfp.TestServer;
import com.quatezo.wmfp.constant.GlobalData;
import com.quatezo.wmfp.constant.PathCfg;
import com.quatezo.wmfp.helper.IdsHelper;
import com.quatezo.wmfp.play.BasePlayer;
import com.quatezo.wmfp.play.MediaType;
import com.quatezo.wmfp.portable.PortableAPI;
import com.quatezo.wmfp.portal.engine.EngineMenuListActivity;
import com.quatezo.wmfp.view.IVideoView;
import com.quatezo.wmfp.view.Rotate3D;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** The page's side of MainActivity: the wmfp and wmfpMedia objects, keys, swipe and the loading animation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-mdpi")
public class MainActivityBridgeTest {
    private TestServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start("STUB0001");
        GlobalData.onlineState = 0; // static: an earlier test's screen may have left it online
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.stop();
    }

    /** calls a method of a registered JavaScript object by name, as the page does */
    private Object call(String object, String name, Object... args) {
        // Matches only by name and argument count and invokes the first such public method. Boxed
        // Integer arguments are unboxed by reflection for int parameters, and an unknown name
        // fails the test.
        Object target = shadowOf(webView).getJavascriptInterface(object);
        try {
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no " + object + "." + name);
    }

    /** the clock moves 50 ms a step, so the players' delayed work runs */
    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 400 steps of 50 ms, about 20 s of both wall time and looper time; the condition
        // is checked once more for the result.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return done.getAsBoolean();
    }

    private void pageLoaded() throws Exception {
        String indexUrl = "http://" + TermServerStub.HOST + ":" + server.stub.getFilePort() + "/index.html";
        assertTrue(waitFor(() -> indexUrl.equals(shadowOf(webView).getLastLoadedUrl())));
        // The shadow WebView never finishes a load by itself, so the client is told directly once
        // the stub's index URL has been requested.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, indexUrl);
    }

    /** a file in the material folder, found by the task helper's scan */
    private static String material(String name) throws Exception {
        // The body "data of <name>" is what the image test later reads back. updateFileCache(0)
        // starts a rescan, and the wait ends when IdsHelper can resolve the name.
        File file = new File(PathCfg.getDir4TaskMetarial(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("data of " + name).getBytes("UTF-8"));
        IdsHelper ids = IdsHelper.getInstance(RuntimeEnvironment.getApplication());
        ids.updateFileCache(0);
        assertTrue(waitFor(() -> ids.getPath(name) != null));
        return file.getAbsolutePath();
    }

    private int position() {
        // Positions come back in whole seconds, like getDuration, which reports 8 for media
        // registered as 8000 ms.
        return (Integer) call("wmfpMedia", "getCurrentPosition");
    }

    @Test
    public void pagePlaysVideoInRectangleUntilCompletion() throws Exception {
        String path = material("clip.mp4");
        String url = (String) call("wmfp", "getMaterialPath", "clip.mp4");
        assertEquals("file://" + path, url);
        // Registers an 8000 ms clip with no preparation delay under the exact URL the bridge
        // returned, so the shadow player can open it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(8000, 0));
        pageLoaded();

        call("wmfpMedia", "play", url, 640, 360, 320, 180);
        assertTrue(waitFor(() -> position() >= 1));
        View video = activity.findViewById(R.id.VideoView);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) video.getLayoutParams();
        // page coordinates of 1280x720 on a 1920x1080 screen
        assertEquals(960, lp.leftMargin);
        assertEquals(540, lp.topMargin);
        assertEquals(480, lp.width);
        assertEquals(270, lp.height);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(8, call("wmfpMedia", "getDuration"));

        call("wmfpMedia", "pause");
        assertTrue(waitFor(() -> !(Boolean) call("wmfpMedia", "isPlaying")));
        // Two seconds of looper time pass while paused, and the position must not move.
        int paused = position();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(paused, position());
        call("wmfpMedia", "resume");
        // Seeking to 5 s of the 8 s clip leaves about 3 s before completion, which the wait below
        // then sees.
        call("wmfpMedia", "setCurrentPosition", 5);
        assertTrue(waitFor(() -> position() >= 5));

        // Completion reaches the page as the call apkMessage("mediaEvent","onCompletion"), which
        // must be the last script evaluated on the WebView.
        assertTrue(waitFor(() -> "apkMessage(\"mediaEvent\",\"onCompletion\")"
                .equals(shadowOf(webView).getLastEvaluatedJavascript())));
        assertFalse((Boolean) call("wmfpMedia", "isPlaying"));
        call("wmfpMedia", "stop");
        // stop hides the video view as INVISIBLE, not GONE.
        assertTrue(waitFor(() -> video.getVisibility() == View.INVISIBLE));
    }

    @Test
    public void playerGetsBufferingAndRewindsAfterAFirstSeekNotTheUsers() throws Exception {
        String url = "file://" + material("seek.mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(8000, 0));
        final int[] buffered = {-1};
        // A callback on the Vod player records the last buffering percent; -1 means no update
        // arrived.
        BasePlayer.getInstance(activity, MediaType.Vod).setCallBack(new BasePlayer.MediaCallback() {
            @Override public void onPrepared(MediaType type, int duration) { }
            @Override public void onBufferingUpdate(MediaType type, int percent) { buffered[0] = percent; }
            @Override public void onCompletion(MediaType type) { }
            @Override public void onError(MediaType type, int what) { }
            @Override public void onInfo(MediaType type, int what) { }
        });
        pageLoaded();
        call("wmfpMedia", "play", url, 0, 0, 640, 360);
        assertTrue(waitFor(() -> position() >= 1));

        // The MediaPlayer inside the video view and its private buffering listener are read by
        // reflection, so the test can fire a 50 % update as the platform would.
        Field player = IVideoView.class.getDeclaredField("mMediaPlayer");
        player.setAccessible(true);
        MediaPlayer mp = (MediaPlayer) player.get(activity.findViewById(R.id.VideoView));
        Field buffering = MediaPlayer.class.getDeclaredField("mOnBufferingUpdateListener");
        buffering.setAccessible(true);
        ((MediaPlayer.OnBufferingUpdateListener) buffering.get(mp)).onBufferingUpdate(mp, 50);
        assertEquals(50, buffered[0]);
        // A seek completion that the page did not ask for makes the player rewind, so the position
        // returns to 0.
        shadowOf(mp).invokeSeekCompleteListener();
        assertTrue(waitFor(() -> position() == 0));
    }

    @Test
    public void unplayableFileReportsError() throws Exception {
        pageLoaded();
        // No media info is registered for this path, so playback fails and the page receives the
        // onError event.
        call("wmfpMedia", "play", "file:///none.mp4", 0, 0, 640, 360);
        assertTrue(waitFor(() -> "apkMessage(\"mediaEvent\",\"onError\")"
                .equals(shadowOf(webView).getLastEvaluatedJavascript())));
    }

    @Test
    public void pageReadsTerminalInfoMaterialsAndSpeaks() throws Exception {
        // getInfo returns a JSON string whose sn and ip match the stub terminal.
        JSONObject info = new JSONObject((String) call("wmfp", "getInfo"));
        assertEquals("STUB0001", info.getString("sn"));
        assertEquals(TermServerStub.HOST, info.getString("ip"));
        // The task list arrives from the server asynchronously, so the test polls until its
        // content shows up.
        assertTrue(waitFor(() -> String.valueOf(call("wmfp", "getIdsJson")).contains("Welcome")));
        assertEquals("10", call("wmfp", "getImageInterval"));
        assertEquals("NetworkOnline", call("wmfp", "getNetworkState"));

        String path = material("pic.jpg");
        String url = (String) call("wmfp", "getMaterialPath", "pic.jpg");
        assertEquals("http://androidimg" + path, url);
        WebResourceResponse image = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, url);
        assertEquals("data of pic.jpg", new String(image.getData().readAllBytes(), "UTF-8"));

        assertFalse((Boolean) call("wmfp", "broadcast", "你好")); // speech not ready yet
        assertTrue(waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The Chinese locale is made available before the init callback reports SUCCESS; after
        // that, broadcast returns true and speaks the text.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue((Boolean) call("wmfp", "broadcast", "你好"));
        assertEquals("你好", shadowOf(tts).getLastSpokenText());
    }

    /**
     * Each code is sent as a down event followed by an up event, as a remote control would send
     * them.
     */
    private void keys(int... codes) {
        for (int code : codes) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }

    private void assertSettingsOpened() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EngineMenuListActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void keyCombosOpenSettingsOrRebootAndSwipeGoesBack() throws Exception {
        // Three combinations open the settings list: left, 9, 1, centre; left, down, menu, enter;
        // and a single tab.
        keys(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_DPAD_CENTER);
        assertSettingsOpened();
        keys(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_ENTER);
        assertSettingsOpened();
        keys(KeyEvent.KEYCODE_TAB);
        assertSettingsOpened();

        // a board the code does not know reboots by the platform's broadcast
        Field instance = PortableAPI.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Left, 9, 3, centre asks the freshly picked board to reboot, and the activity itself
        // stays open.
        keys(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> Intent.ACTION_REBOOT.equals(i.getAction())));
        assertFalse(activity.isFinishing());

        // A drag from x=2 to x=200 at a constant y=300 within 40 ms counts as a swipe from the
        // left edge and finishes the activity.
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200, 300, 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadingAnimationRunsUntilFirstPageFinished() throws Exception {
        View loading = activity.findViewById(R.id.ll_loading_img);
        View image = activity.findViewById(R.id.loadingImage);
        // After 1 s the loading image carries a Rotate3D animation. A finished about:blank load
        // leaves the overlay visible, since only the index page ends it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(image.getAnimation() instanceof Rotate3D);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        assertEquals(View.VISIBLE, loading.getVisibility());

        pageLoaded();
        // Finishing the index page clears the animation and removes the overlay with GONE.
        assertNull(image.getAnimation());
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void badRectangleIsRefused() throws Exception {
        pageLoaded();
        // A negative left edge and a zero-sized rectangle are both refused: the video view keeps
        // its MATCH_PARENT layout and nothing plays.
        call("wmfpMedia", "play", "file:///none.mp4", -1, 0, 320, 180);
        call("wmfpMedia", "play", "file:///none.mp4", 10, 10, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT,
                activity.findViewById(R.id.VideoView).getLayoutParams().width);
        assertFalse((Boolean) call("wmfpMedia", "isPlaying"));
    }

    @Test
    public void playIsRefusedWhileNotInFront() throws Exception {
        pageLoaded();
        // While paused the activity ignores play, so the layout stays MATCH_PARENT.
        controller.pause();
        call("wmfpMedia", "play", "file:///none.mp4", 0, 0, 640, 360);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT,
                activity.findViewById(R.id.VideoView).getLayoutParams().width);
        // Resuming lets tearDown's pause, stop and destroy sequence start from the resumed state.
        controller.resume();
    }

    @Test
    public void unknownMaterialHasNoPath() {
        assertNull(call("wmfp", "getMaterialPath", "nothing.mp4"));
    }
}
