/*
 * Robolectric tests that start MainActivity and then act on it from outside: through the
 * WebChromeClient, the WebViewClient and the JavaScript bridge registered on its WebView, as a
 * page would, and through its result, permission, key and lifecycle callbacks, as Android would.
 * setUp builds a fresh activity for each test and fills the shared fields, so no state carries
 * between tests. The checks read the Robolectric shadows, which record loads, dialogs, started
 * activities, permission requests, toasts and logs. The private helpers answer the activity's
 * dialogs and build the minimal platform objects that the callbacks take.
 */
package com.calnotec.basicsdemo.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.calnotec.basicsdemo.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Drives MainActivity as Robolectric starts it, through the clients and the bridge that it installs
 * on the WebView, as the page would, and through its result and key callbacks, as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so that a test can drive the lifecycle on past resume, as the destroy test does.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView view;
    private ShadowWebView shadowView;
    private WebChromeClient chrome;

    @Before
    public void setUp() {
        // setup() runs create, start and resume, so the page load, window flags and clients are in
        // place before any test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The cast holds only if getView() yields an android.webkit.WebView; its shadow is what
        // records loaded URLs, the installed clients and bridge objects.
        view = (WebView) activity.webView.getView();
        shadowView = shadowOf(view);
        // Captured once, so tests call the page callbacks directly, just as the WebView would.
        chrome = shadowView.getWebChromeClient();
    }

    @Test
    public void launchShowsTheWebViewWithTheConfiguredUrl() {
        ViewGroup container = activity.findViewById(R.id.webViewContainer);
        // The container's first child must be the activity's webView object itself, not a copy or
        // another wrapper.
        assertSame(activity.webView, container.getChildAt(0));
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(view.getSettings().getDomStorageEnabled());
        assertEquals("https://example.com/", activity.url);
        // The last loaded URL equals the field, which shows the activity loaded it during setup.
        assertEquals(activity.url, shadowView.getLastLoadedUrl());
    }

    @Test
    public void statusBarIsTranslucentAndLlBarTakesItsHeight() {
        int flags = activity.getWindow().getAttributes().flags;
        // Each window flag is tested by masking, since other flags may be set too.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0);
        View bar = activity.findViewById(R.id.ll_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        int systemHeight = activity.getResources().getDimensionPixelSize(com.android.internal.R.dimen.status_bar_height);
        // A positive system height keeps the next check from passing on a 0 height, which
        // StatusBarUtils returns when the dimension is missing.
        assertTrue(systemHeight > 0);
        assertEquals(systemHeight, bar.getLayoutParams().height);
    }

    @Test
    public void pageDialogsAreAnsweredByTheirButtons() {
        // The receiver does nothing; getResult() and the shadow's wasCancelled() record which
        // button answered the dialog.
        JsResult alert = new JsResult(result -> { });
        assertTrue(chrome.onJsAlert(view, activity.url, "hello", alert));
        assertEquals("hello", shadowOf(latestDialog()).getMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        JsResult confirm = new JsResult(result -> { });
        assertTrue(chrome.onJsConfirm(view, activity.url, "sure?", confirm));
        // On the confirm dialog the negative button must cancel the result, not confirm it with
        // false.
        click(DialogInterface.BUTTON_NEGATIVE);
        JsResult beforeUnload = new JsResult(result -> { });
        assertTrue(chrome.onJsBeforeUnload(view, activity.url, "leave?", beforeUnload));
        click(DialogInterface.BUTTON_POSITIVE);

        assertTrue(alert.getResult());
        assertTrue(shadowOf(confirm).wasCancelled());
        assertTrue(beforeUnload.getResult());
        // beforeUnload must be confirmed and also not cancelled, so only one of the two outcomes
        // was sent.
        assertFalse(shadowOf(beforeUnload).wasCancelled());
    }

    @Test
    public void promptConfirmsTheTypedText() {
        JsPromptResult prompt = new JsPromptResult(result -> { });
        assertTrue(chrome.onJsPrompt(view, activity.url, "name?", "", prompt));
        AlertDialog dialog = latestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("typed");
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prompt.getResult());
        assertEquals("typed", prompt.getStringResult());
    }

    @Test
    public void fileInputOpensAChooserAndGetsThePickedFilesOnce() {
        List<Uri[]> delivered = new ArrayList<>();
        // delivered::add serves as the ValueCallback; returning true claims the request.
        // fileChooser's createIntent returns null, so the activity builds its own intent.
        assertTrue(chrome.onShowFileChooser(view, delivered::add, fileChooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, started.requestCode);
        // The started intent is a chooser that carries the GET_CONTENT intent in EXTRA_INTENT.
        Intent content = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("*/*", content.getType());
        assertTrue(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        Uri first = Uri.parse("content://files/1");
        Uri second = Uri.parse("content://files/2");
        Intent picked = new Intent();
        picked.setClipData(ClipData.newRawUri("files", first));
        // Two ClipData items must come back as one array in the same order, first then second.
        picked.getClipData().addItem(new ClipData.Item(second));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, picked);
        // A second identical result must not reach the page: one delivery shows the callback is
        // dropped after use.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, picked);

        assertEquals(1, delivered.size());
        assertArrayEquals(new Uri[]{first, second}, delivered.get(0));
    }

    @Test
    public void singlePickComesThroughGetDataAndACancelledPickAnswersNull() {
        List<Uri[]> delivered = new ArrayList<>();
        chrome.onShowFileChooser(view, delivered::add, fileChooser(WebChromeClient.FileChooserParams.MODE_OPEN));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // In MODE_OPEN the multiple-selection extra is left out entirely, not set to false.
        assertFalse(content.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));

        Uri uri = Uri.parse("content://files/1");
        // A result under request code 101 is ignored and leaves the callback waiting.
        activity.onActivityResult(101, Activity.RESULT_OK, new Intent().setData(uri));
        assertTrue(delivered.isEmpty());
        // Without ClipData the single URI comes from getData().
        activity.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(1, delivered.size());
        assertArrayEquals(new Uri[]{uri}, delivered.get(0));

        chrome.onShowFileChooser(view, delivered::add, fileChooser(WebChromeClient.FileChooserParams.MODE_OPEN));
        // A cancelled pick answers null, and the OK result after it is dropped, so the count stays
        // at 2.
        activity.onActivityResult(100, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(2, delivered.size());
        assertNull(delivered.get(1));
    }

    @Test
    public void geolocationWithoutPermissionWaitsForThePermissionResult() {
        List<String> answers = new ArrayList<>();
        // Without location permission the activity asks for it under code 2, shows no dialog and
        // gives the page no answer yet.
        chrome.onGeolocationPermissionsShowPrompt("https://maps.test", geolocation(answers));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                request.requestedPermissions);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(answers.isEmpty());

        // Granting in the shadow application makes any later permission check by the activity
        // succeed.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(2, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The repeated result must not answer twice; the one answer allows access and does not
        // retain it.
        activity.onRequestPermissionsResult(2, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("https://maps.test true false"), answers);
    }

    @Test
    public void geolocationWithPermissionAsksTheUser() {
        // Only fine location is granted, and that is enough for the activity to ask the user
        // rather than the system, as the null request below shows.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        List<String> answers = new ArrayList<>();
        chrome.onGeolocationPermissionsShowPrompt("https://maps.test", geolocation(answers));
        // The message is the origin followed by the activity's fixed prompt text.
        assertEquals("https://maps.test 请求获取您的位置", shadowOf(latestDialog()).getMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        chrome.onGeolocationPermissionsShowPrompt("https://maps.test", geolocation(answers));
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(List.of("https://maps.test true false", "https://maps.test false false"), answers);
    }

    @Test
    public void bridgeOpensTheDebugPageOnTheUiThread() throws Exception {
        // The bridge is found under the name "Android" and its method by reflection, so
        // openDebugX5 must be public.
        Object bridge = shadowView.getJavascriptInterface("Android");
        Method openDebugX5 = bridge.getClass().getMethod("openDebugX5");
        // The page's calls reach the bridge on a background thread.
        ExecutorService bridgeThread = Executors.newSingleThreadExecutor();
        // get() waits for the call to finish before the checks run.
        bridgeThread.submit(() -> openDebugX5.invoke(bridge)).get();
        bridgeThread.shutdown();
        // The URL is still unchanged here, which shows the load was posted to the main thread and
        // not run on the caller's thread.
        assertEquals(activity.url, shadowView.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://debugx5.qq.com", shadowView.getLastLoadedUrl());
    }

    @Test
    public void debugRequestsAreAnsweredWithTheLocalImage() {
        WebViewClient client = shadowView.getWebViewClient();
        assertEquals("image/*", client.shouldInterceptRequest(view, request("https://page.test/debugdebug/x.png")).getMimeType());
        assertNull(client.shouldInterceptRequest(view, request("https://page.test/x.png")));
    }

    @Test
    public void backWalksTheHistoryFirst() {
        // With history, back calls goBack once, consumes the key and does not finish.
        shadowView.setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowView.getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backWithoutHistoryWarnsOnceThenFinishes() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Without history the first press only shows the toast; the second, right after it,
        // finishes the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次返回键退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void destroyDestroysTheWebView() {
        // The lifecycle steps run in the framework's order so that onDestroy is reached.
        controller.pause().stop().destroy();
        assertTrue(shadowView.wasDestroyCalled());
    }

    @Test
    public void pageEventsAreLogged() {
        // Clearing first keeps setup's log lines out of the count: four events must give exactly
        // four lines under the activity's tag.
        ShadowLog.clear();
        chrome.onProgressChanged(view, 50);
        WebViewClient client = shadowView.getWebViewClient();
        client.onPageStarted(view, activity.url, null);
        client.onPageFinished(view, activity.url);
        client.onReceivedError(view, -2, "offline", activity.url);
        assertEquals(4, ShadowLog.getLogsForTag(activity.tag).size());
    }

    /**
     * Every dialog the activity shows must be non-cancelable, so this is checked on each access.
     */
    private AlertDialog latestDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        return dialog;
    }

    private void click(int button) {
        latestDialog().getButton(button).performClick();
        // Idling runs whatever the click posted, so the result is set before the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static GeolocationPermissions.Callback geolocation(List<String> answers) {
        // Each answer is kept as "origin allow retain", so a whole sequence compares as one list.
        return (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);
    }

    private static WebChromeClient.FileChooserParams fileChooser(int mode) {
        // Only getMode varies; the other members return empty or null values.
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    private static WebResourceRequest request(String url) {
        // Only the URL matters to the interception check; the rest describe a plain GET
        // subresource request.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
