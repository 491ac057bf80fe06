/*
 * Hosts one WebView, loads a start URL read from a JSON asset, and turns the page's browser
 * callbacks into native dialogs, a system file picker and runtime permission requests. onCreate
 * sets the layout and then runs setupWebView, which needs that layout to find its container and
 * status-bar views, and which wires the clients, bridge and status bar before the first load. Two
 * requests are kept in fields until Android answers them: the file chooser callback, consumed in
 * onActivityResult, and a geolocation prompt waiting on the location permission, consumed in
 * onRequestPermissionsResult. Back walks the page history first, then needs a second press within
 * three seconds to finish.
 */
package com.calnotec.basicsdemo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.calnotec.basicsdemo.R;
import app.permission.LocationPermissionHelper;
import app.permission.StatusBarUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Log tag used by most log calls in this class.
     */
    public String tag = MainActivity.class.getSimpleName();
    public WebView webView;
    public ValueCallback<Uri[]> filePathCallback;
    public GeolocationPermissionsCallback geolocationCallback;
    public String geolocationOrigin;

    /**
     * Starts empty and is overwritten by loadConfig; setupWebView loads whatever value it holds
     * once loadConfig returns.
     */
    public String url = "";

    /**
     * Zero makes the first Back press at the root page always fall outside the three-second
     * window, so it shows the toast instead of finishing.
     */
    public long lastBackPressTime = 0L;

    /**
     * Reads the whole asset into one string, rejoining lines with newlines, and parses it as one
     * JSON object. An IOException is only printed and leaves url unchanged, while a JSONException
     * is rethrown unchecked and so propagates out of setupWebView and onCreate.
     */
    public void loadConfig() {
        try {
            // 读取assets目录下的config.json文件
            InputStream is = getAssets().open("config.json");
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            // 读取文件内容
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            // Closing the BufferedReader also closes the wrapped reader and asset stream.
            br.close();

            // 解析JSON文件
            JSONObject jsonObject = new JSONObject(sb.toString());
            // optString returns an empty string when the key is absent, so url is never set to
            // null here.
            url = jsonObject.optString("url");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public final void addJavascriptBridge() {
        webView.addJavascriptInterface(new Object() {

            @JavascriptInterface
            public void openQRCodeScan() {
            }

            @JavascriptInterface
            public void openDebugX5() {
                // The bridge runs on a background thread, and the WebView takes calls only on the UI thread.
                runOnUiThread(() -> webView.loadUrl("http://debugx5.qq.com"));
            }

            @JavascriptInterface
            public void openWebkit() {
            }

        }, "Android");

    }

    /**
     * 设置状态栏高度
     */
    public final void setupStatusBar() {
        // From KitKat on, the content is laid out under the translucent status and navigation
        // bars, so the ll_bar view is shown and sized to the status bar height to keep the page
        // below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //透明状态栏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //透明导航栏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            //设置状态栏
            LinearLayout ll = findViewById(R.id.ll_bar);
            ll.setVisibility(View.VISIBLE);
            int statusBar = StatusBarUtils.getStatusBarHeight(this);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ll.getLayoutParams();
            layoutParams.height = statusBar;
            ll.setLayoutParams(layoutParams);
        }
    }

    public final void setupChromeClient() {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                Log.i(tag, "onProgressChanged, newProgress:" + newProgress + ", view:" + webView);
            }


            // Returning true takes ownership of the callback, which must later receive exactly one
            // onReceiveValue call; the field holds it until onActivityResult answers. A second
            // chooser opened before that answer replaces the stored callback.
            @Override
            public boolean onShowFileChooser(
                    WebView webView,
                    ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {

                Log.i(tag, "openFileChooser: " + fileChooserParams.getMode());
                MainActivity.this.filePathCallback = filePathCallback;
                // Only MODE_OPEN_MULTIPLE turns on multi-selection in the picker.
                startFileChooser(fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                return true;
            }

            // The dialog cannot be dismissed and has only OK, so the prompt is always confirmed
            // with the typed text and never cancelled. Returning true tells the WebView that the
            // app answers the JsPromptResult.
            @Override
            public boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult jsPromptResult) {
                final EditText editText = new EditText(MainActivity.this);
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("JS弹窗Override")
                        .setMessage(message)
                        .setView(editText)
                        .setPositiveButton("OK", (dialog, which) -> jsPromptResult.confirm(editText.getText().toString()))
                        .setCancelable(false)
                        .show();
                return true;
            }

            // OK lets the page unload and Cancel keeps it; the dialog cannot be dismissed, so one
            // of the two is always called.
            @Override
            public boolean onJsBeforeUnload(WebView webView, String url, String message, JsResult jsResult) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("页面即将跳转")
                        .setMessage(message)
                        .setPositiveButton("OK", (dialog, which) -> jsResult.confirm())
                        .setNegativeButton("Cancel", (dialog, which) -> jsResult.cancel())
                        .setCancelable(false)
                        .show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView webView, String url, String message, JsResult jsResult) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("JS弹窗Override")
                        .setMessage(message)
                        .setPositiveButton("OK", (dialog, which) -> jsResult.confirm())
                        .setNegativeButton("Cancel", (dialog, which) -> jsResult.cancel())
                        .setCancelable(false)
                        .show();
                return true;
            }

            // Alerts only need acknowledging, so the single OK button confirms.
            @Override
            public boolean onJsAlert(WebView webView, String url, String message, JsResult jsResult) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("JS弹窗Override")
                        .setMessage(message)
                        .setPositiveButton("OK", (dialog, which) -> jsResult.confirm())
                        .setCancelable(false)
                        .show();
                return true;
            }

            // With the fine location permission already granted, the user decides per origin in a
            // dialog. Otherwise ensureLocationPermission has just raised the system request, and
            // the prompt waits for onRequestPermissionsResult. The third argument false means the
            // decision is not retained for later requests.
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissionsCallback callback) {
                if (LocationPermissionHelper.ensureLocationPermission(MainActivity.this)) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("位置权限")
                            .setMessage(origin + " 请求获取您的位置")
                            .setPositiveButton("OK", (dialog, which) -> callback.invoke(origin, true, false))
                            .setNegativeButton("Cancel", (dialog, which) -> callback.invoke(origin, false, false))
                            .setCancelable(false)
                            .show();
                } else {
                    // A second prompt arriving before the permission answer replaces the stored
                    // origin and callback.
                    geolocationOrigin = origin;
                    geolocationCallback = callback;
                }
            }
        });
    }

    public final void setupWebViewClient() {
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                Log.i(tag, "onPageStarted, view:" + webView + ", url:" + url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
                // Any request whose URL contains "debugdebug" anywhere is answered with the bytes
                // of a local file as an image. If opening the file throws, the response is still
                // returned with a null stream.
                if (webResourceRequest.getUrl().toString().contains("debugdebug")) {
                    Log.i("AterDebug", "shouldInterceptRequest");

                    InputStream inputStream = null;
                    try {
                        inputStream = new FileInputStream(new File("/sdcard/1.png"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return new WebResourceResponse("image/*", "utf-8", inputStream);
                }
                // Every other request falls through to the default handling.
                return super.shouldInterceptRequest(webView, webResourceRequest);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                Log.i(tag, "onPageFinished, view:" + webView + ", url:" + url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Logs failures reported through the four-argument error callback.
                Log.e(tag, "onReceivedError: " + errorCode + ", description: " + description + ", url: " + failingUrl);
            }
        });
    }

    /**
     * The order matters: the WebView must be in the container before settings and clients are
     * applied, and the clients and bridge are installed before loadUrl so they are in place for
     * the first page.
     */
    public final void setupWebView() {
        webView = new WebView(this);
        ViewGroup container = findViewById(R.id.webViewContainer);
        container.addView(webView);

        WebSettings webSettings = webView.getSettings();
        // Scripts must run for the bridge and the JS dialog callbacks to be reached.
        webSettings.setJavaScriptEnabled(true);//可用JS
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);

        setupWebViewClient();
        setupChromeClient();

        addJavascriptBridge();

        setupStatusBar();

        // Must come before loadUrl, since it is what sets url.
        loadConfig();

        //加载页面
        webView.loadUrl(url);
    }

    /**
     * Asks for content of any MIME type, wrapped in a chooser. Request code 100 is the value
     * onActivityResult matches to route the result back to filePathCallback.
     */
    public final void startFileChooser(boolean multipleMode) {
        Intent intentContent = new Intent(Intent.ACTION_GET_CONTENT);
        intentContent.addCategory(Intent.CATEGORY_DEFAULT);
        intentContent.setType("*/*");
        if (multipleMode) {
            Log.e(tag, "putExtra");
            intentContent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        Intent chooser = Intent.createChooser(intentContent, "FileChooser");
        startActivityForResult(chooser, 100);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful result for request code 100 delivers the picked files to the page, and any
        // other answer to it delivers null.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            if (filePathCallback != null) {
                Uri[] results = null;
                // A multi-selection arrives as ClipData: picking three files gives clipDataCount 3
                // and a three-element Uri array.
                if (data != null && data.getClipData() != null) {
                    int clipDataCount = data.getClipData().getItemCount();
                    Log.i(tag, "url count ：  " + clipDataCount);
                    results = new Uri[clipDataCount];
                    for (int i = 0; i < clipDataCount; i++) {
                        results[i] = data.getClipData().getItemAt(i).getUri();
                    }
                } else {
                    // A single pick arrives in getData; with no data intent the page receives a
                    // one-element array holding null rather than null itself.
                    Uri uri = (data == null) ? null : data.getData();
                    Log.e(tag, uri + "");
                    results = new Uri[]{uri};
                }
                filePathCallback.onReceiveValue(results);
                // Cleared so the callback receives one value only, and a later stray result finds
                // nothing to answer.
                filePathCallback = null;
            }
        } else if (requestCode == 100 && filePathCallback != null) {
            // Null tells the page that nothing was picked, which frees its file input for the next request.
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 2 comes from LocationPermissionHelper, whose first permission is
        // ACCESS_FINE_LOCATION. The kept prompt is answered once, as the dialog path does.
        if (requestCode == 2 && geolocationCallback != null) {
            // Only the first result decides: granting coarse location alone gives grantResults
            // {DENIED, GRANTED} and so false. An empty array, as when the request is interrupted,
            // also counts as denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            geolocationCallback.invoke(geolocationOrigin, granted, false);
            geolocationCallback = null;
            geolocationOrigin = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setupWebView();
    }

    @Override
    public void onDestroy() {
        // Releases the WebView's resources before the activity is torn down; the null check covers
        // the case where setupWebView never created it.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first goes back in the page history. At the root page, a press at 10000 ms stores
        // the time and shows the toast; a press at 12000 ms is 2000 ms later, under 3000, and
        // finishes; a press at 14000 ms instead would be 4000 ms later, showing the toast again
        // and restarting the window.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
            //当前的时间
            long currentTime = System.currentTimeMillis();
            //两次按键间隔是否小于3s
            if (currentTime - lastBackPressTime < 3000) {
                //退出
                finish();
            } else {
                //不退出
                lastBackPressTime = currentTime;
                Toast.makeText(getApplicationContext(), "再按一次返回键退出", Toast.LENGTH_SHORT).show();
            }
            // Consuming Back in both branches keeps the default handling, which would finish at
            // once, from running.
            return true;
        }
        // Keys other than Back keep their default handling.
        return super.onKeyDown(keyCode, event);
    }
}
