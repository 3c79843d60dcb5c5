package com.velvabex.gamelauncher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.umeng.commonsdk.utils.UMUtils;
import com.velvabex.gamelauncher.launch.CustomClickableSpan;
import com.velvabex.kutils.KConfig;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import gameengine.GameActivity;
import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class KApplicationTest {
    /**
     * The two permissions the launcher is expected to request, in this order.
     * grantAndSeeTheSplashEnd answers both as granted.
     */
    private static final String[] PERMISSIONS = {"android.permission.INTERNET", "android.permission.READ_PHONE_STATE"};

    /**
     * Shadow of the main looper, which the tests advance themselves.
     */
    private final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());

    @BeforeClass
    public static void startGameServer() {
        try {
            // Binding port 6081 fails with an IOException if the server is still bound from an
            // earlier run, and that failure is taken as the server being up.
            GameServer.main(null);
        } catch (IOException alreadyRunning) {
        }
    }

    /** KApplication's state is static, and lasts from one test to the next. */
    @Before
    public void splashNotEnded() throws Exception {
        // Reset through reflection, so each test starts with the splash not yet ended.
        Field splashIsShown = KApplication.class.getDeclaredField("splashIsShown");
        splashIsShown.setAccessible(true);
        splashIsShown.setBoolean(null, false);
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, running queued main-looper work each
        // round so posted network callbacks land. The final assert fails the test if done never
        // held.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            mainLooper.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Points the config at a server of the test's own that answers body; returns what it got. */
    private List<String> serve(String body) throws IOException {
        List<String> got = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back for ServerUrl, so these
        // servers can run beside the shared one on 6081.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Records each request's path and query for later asserts, such as the play-time
            // report.
            got.add(exchange.getRequestURI().toString());
            // The declared length is counted in chars, so the bodies passed in must be ASCII for
            // it to match the bytes written.
            exchange.sendResponseHeaders(200, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        server.start();
        KConfig.setString("ServerUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        return got;
    }

    /** Launches the game, then waits for the server's config and the loading dialog's second. */
    private GameActivity launch() throws InterruptedException {
        GameActivity game = Robolectric.setupActivity(GameActivity.class);
        // Waits on AdAppId, a key that the served configs carry, so its presence shows the config
        // was stored.
        waitFor(() -> KConfig.getString("AdAppId", null) != null);
        mainLooper.idleFor(Duration.ofSeconds(1));
        return game;
    }

    private static ViewGroup content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /** Answers the permission request as the system does; the splash must then end. */
    private static void grantAndSeeTheSplashEnd(GameActivity game) {
        // Request code 100, with both results 0, which is PackageManager.PERMISSION_GRANTED.
        game.onRequestPermissionsResult(100, PERMISSIONS, new int[]{0, 0});
        // The splash end reaches the game as this JS call, read back from the WebView's shadow.
        assertEquals("velvabex_android_proxy.setSplashAdEnd()", shadowOf((WebView) content(game).getChildAt(0)).getLastEvaluatedJavascript());
        assertTrue(KApplication.isSplashShown());
        // Child 1 of the content view, visible from launch, must be gone once the splash ends.
        assertEquals(View.GONE, content(game).getChildAt(1).getVisibility());
    }

    private static AlertDialog dialog() {
        // Always the latest dialog shown, so after a click the helpers read whichever dialog
        // replaced the old one.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message() {
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    private void click(int button) {
        dialog().getButton(button).performClick();
        mainLooper.idle();
    }

    private static List<String> logs(String tag) {
        // Only the messages, in logged order, so they can be compared with List.of.
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void startUpStoresTheConfig() {
        // No activity runs here, so these values are what application startup alone stored.
        // fromString throws unless OpenId is a UUID.
        assertEquals("velvabex-demo", KConfig.getAppId());
        assertEquals("official", KConfig.getString("Channel", ""));
        assertEquals("Velvabex 游戏", KConfig.getString("AppName", ""));
        UUID.fromString(KConfig.getString("OpenId", ""));
    }

    @Test
    public void launchCoversTheGameLoadsTheConfigThenSetsUpAdsAndTheAgreement() throws InterruptedException {
        GameActivity game = Robolectric.setupActivity(GameActivity.class);
        // Before any server answer, the cover view shows and the loading dialog holds the
        // connecting message.
        assertEquals(View.VISIBLE, content(game).getChildAt(1).getVisibility());
        assertEquals("连接游戏服务器", message());
        // Waits on a key only the server's config carries, then lets delayed work run.
        waitFor(() -> KConfig.getString("UMengAppKey", null) != null);
        mainLooper.idleFor(Duration.ofSeconds(1));
        // The stub adapter logs one no-fill per preload, so this list shows which types were
        // preloaded and in what order, with SplashAd absent.
        assertEquals(List.of("RewardVideoAd: no fill", "FullScreenVideoAd: no fill", "BannerAd: no fill",
                "InterstitialAd: no fill", "NativeAd: no fill"), logs("GroMoreAdSdk"));
        // With no stored agreement, the agreement dialog follows setup.
        assertEquals("用户协议与隐私政策", shadowOf(dialog()).getTitle());
    }

    @Test
    public void failedLoadOffersReconnectUntilTheServerAnswers() throws Exception {
        // Nothing is expected to listen on port 1, so the first load fails.
        KConfig.setString("ServerUrl", "http://127.0.0.1:1/");
        Robolectric.setupActivity(GameActivity.class);
        waitFor(() -> message().startsWith("无法连接游戏服务器"));
        assertEquals("提示", shadowOf(dialog()).getTitle());
        // The next attempt reaches a server whose body is not JSON, which turns the error into the
        // config error.
        serve("<html>");
        // The positive button retries the load with whatever ServerUrl is stored at that moment.
        click(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> message().startsWith("游戏服务器配置有误"));
        // Pointing back at the shared server lets the third attempt succeed.
        KConfig.setString("ServerUrl", "http://127.0.0.1:6081/");
        click(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> KConfig.getString("AdAppId", null) != null);
    }

    @Test
    public void adSetupWithoutAppIdOrAdapterRegistersNothing() throws Exception {
        // An empty AdAppId must end ad setup with the "not configured" log.
        serve("{\"AdAppId\": \"\"}");
        launch();
        assertTrue(logs("KApplication").contains("未配置广告"));
        // An id with a platform that has no adapter must log the mismatch, and GroMore then never
        // preloads.
        serve("{\"AdAppId\": \"1\", \"AdPlatform\": \"oppo\"}");
        launch();
        assertTrue(logs("KApplication").contains("未配置广告SDK依赖，或依赖和广告配置不匹配"));
        assertEquals(List.of(), logs("GroMoreAdSdk"));
    }

    @Test
    public void agreementLinksOpenTheirPagesAndAcceptingStartsTheGameWithoutSplashAd() throws InterruptedException {
        GameActivity game = launch();
        assertEquals(game.getString(R.string.user_agreement), message());
        Spanned text = (Spanned) shadowOf(dialog()).getMessage();
        List<String> pages = new ArrayList<>();
        // Each link click should start WebViewActivity. Building that activity from the started
        // intent shows which URL it loads.
        for (CustomClickableSpan link : text.getSpans(0, text.length(), CustomClickableSpan.class)) {
            link.onClick(null);
            WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
            pages.add(shadowOf((WebView) content(page).getChildAt(0)).getLastLoadedUrl());
        }
        // Exactly two links, in the order they appear in the text.
        assertEquals(List.of("https://game-host.example:6081/yhxy.html", "https://game-host.example:6081/yszc.html"), pages);

        // Accepting must store the agreement flag, give UMeng its key and channel, and request
        // both permissions.
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(KConfig.getMMKV().getBoolean("UserAgreement", false));
        assertEquals("5f21059f29293f1fb028fa1a", UMUtils.getAppkey(game));
        assertEquals("official", UMUtils.getChannel(game));
        assertArrayEquals(PERMISSIONS, shadowOf(game).getLastRequestedPermission().requestedPermissions);
        grantAndSeeTheSplashEnd(game);
        // On this first-acceptance path no SplashAd preload is logged, unlike the later-run test.
        assertTrue(!logs("GroMoreAdSdk").contains("SplashAd: no fill"));
    }

    @Test
    public void refusingTheAgreementExits() throws InterruptedException {
        GameActivity game = launch();
        // Vetoing System.exit turns the exit into a SecurityException that carries the status.
        // checkPermission allows everything else, so the manager can be removed afterwards.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // The exit comes from posted work, so it surfaces while idling the looper, and the
            // activity must be finishing as well.
            assertEquals("exit 0", assertThrows(SecurityException.class, mainLooper::idle).getMessage());
            assertTrue(game.isFinishing());
        } finally {
            // Removes the manager so that later tests and the runner can exit normally.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void laterRunSkipsTheAgreementAndEndsTheSplashThroughAdManagerRunningItsListener() throws InterruptedException {
        // A one-slot array lets the lambda count its runs.
        int[] runs = {0};
        KApplication.setSplashListener(() -> runs[0]++);
        // A stored agreement flag skips the dialog, so the loading message stays and permissions
        // are requested at once.
        KConfig.getMMKV().putBoolean("UserAgreement", true);
        GameActivity game = launch();
        assertEquals("连接游戏服务器", message());
        assertArrayEquals(PERMISSIONS, shadowOf(game).getLastRequestedPermission().requestedPermissions);
        // The listener must not run before the splash ends.
        assertEquals(0, runs[0]);
        grantAndSeeTheSplashEnd(game);
        // On this path the stub adapter gets a SplashAd preload, and the listener has run once.
        assertTrue(logs("GroMoreAdSdk").contains("SplashAd: no fill"));
        assertEquals(1, runs[0]);
        // A listener set after the splash has ended must run at once.
        KApplication.setSplashListener(() -> runs[0]++);
        assertEquals(2, runs[0]);
    }

    @Test
    public void oppoGameCenterGetsBackPressAndLeisureJump() throws InterruptedException {
        List<String> calls = new ArrayList<>();
        // Records the calls to the injected game-center hook, in order.
        KApplication.setOppoGameCenter(new KApplication.OppoGameCenter() {
            @Override
            public void exitGame(Activity activity) {
                calls.add("exitGame");
            }

            @Override
            public void jumpLeisureSubject() {
                calls.add("jumpLeisureSubject");
            }
        });
        // The stub activity hands the back press to GameEngineHelper, whose listener should call
        // exitGame.
        launch().onBackPressed();
        KApplication.jumpLeisureSubject();
        assertEquals(List.of("exitGame", "jumpLeisureSubject"), calls);
    }

    @Test
    public void oaidFallsBackToTheStoredOpenIdThenToANewUuid() {
        Application app = RuntimeEnvironment.getApplication();
        String openId = KConfig.getString("OpenId", "");
        String[] oaid = new String[1];
        // The stub OAID SDK reports no support, so the stored OpenId comes back.
        KApplication.getOAID(app, result -> oaid[0] = result);
        assertEquals(openId, oaid[0]);
        // With an empty stored OpenId, a fresh UUID must come back instead.
        KConfig.setString("OpenId", "");
        KApplication.getOAID(app, result -> oaid[0] = result);
        assertNotEquals(openId, UUID.fromString(oaid[0]).toString());
    }

    @Test
    public void playTimeIsReportedEachMinuteInTheForegroundOnly() throws Exception {
        // An empty AdAppId keeps ads out, so got holds only the config request and the reports.
        List<String> got = serve("{\"AdAppId\": \"\"}");
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        // One minute of looper time fires the report task once. The game has been resumed since
        // setup, so 60 seconds are counted.
        mainLooper.idleFor(Duration.ofMinutes(1));
        // got[0] is the config request and got[1] is the first report.
        waitFor(() -> got.size() == 2);
        assertEquals("/report?openId=" + KConfig.getString("OpenId", "") + "&playTime=60&appId=velvabex-demo", got.get(1));
        // After the pause, the next tick finds resumedAt at -1 and sends nothing. The sleep gives
        // any stray request time to arrive before the count check.
        game.pause().stop();
        mainLooper.idleFor(Duration.ofMinutes(1));
        Thread.sleep(500);
        assertEquals(2, got.size());
    }
}
