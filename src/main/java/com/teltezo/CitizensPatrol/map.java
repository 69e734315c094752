/*
 * Activity that shows a web page from the url extra in a WebView and exposes a MapWebAppInterface
 * to its JavaScript as "Android". While the activity is in the foreground, the shared mapActive
 * flag in HelpRequestData is true; pause, stop, back and destroy set it to false, each time by
 * loading the record, changing the flag and saving it. When a non-empty route extra is given,
 * server, admin and registration values are copied into the static extra1 to extra6 fields. While
 * resumed, a receiver on refresh_map_Activity reads a JSON result for adding a route stop, and SSL
 * errors go to a dialog that can continue or cancel the load.
 */
package com.teltezo.CitizensPatrol;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.ClientCertRequest;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.json.JSONException;
import org.json.JSONObject;

public class map extends CitizenBaseActivity {
    public static String logTag = "map";
    /**
     * Points to the most recently created instance; onCreate sets it.
     */
    public static Activity activeInstance;
    /**
     * Static, so a value from an earlier launch stays until onCreate overwrites it with the route
     * extra, which can be null.
     */
    public static String route = "";
    public static String extra1 ="";
    public static String extra2 ="";
    public static String extra3 ="";
    public static String extra4 ="";
    public static String extra5 ="";
    public static String extra6 ="";

    static com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance();
    private final String serviceTag = "MapLocationService";
    private WebView webView;
    private String initialUrl;
    private X509Certificate[] clientCertificates;
    private PrivateKey clientPrivateKey;
    private String routeStopMessage = "";
    /**
     * A null or empty message becomes "", which matches no case, so such broadcasts do nothing.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String myMessage = intent.getStringExtra("message");
            if (myMessage == null) {
                myMessage = "";
            } else if (myMessage.isEmpty()) {
                myMessage = "";
            }
            String tmpStr;
            String  opType = "";
            switch (myMessage) {
                case "exit":
                    finish();
                    // no break: continues with the refresh handling
                case "waypoints":
                case "refresh":
                    // param1 must hold JSON with reqResult and opType. When it is missing, opType
                    // becomes skipthisrun and nothing else runs; when parsing fails, opType stays
                    // empty, which also skips.
                    myMessage = intent.getStringExtra("param1");
                    String resultStr;
                    if ((myMessage == null) || (myMessage.isEmpty())) {
                        resultStr = "skipthisrun";
                        opType = resultStr;
                    } else {
                        resultStr = "";
                        try {
                            final JSONObject obj = new JSONObject(myMessage);
                            resultStr = obj.getString("reqResult");
                            opType = obj.getString("opType");
                        } catch (JSONException e) {
                            AppUtils.recordException(e);
                        }
                    }
                    // Success needs an Add with reqResult Success and a non-empty waypt_counter.
                    // For example, {"opType":"Add","reqResult":"Success","waypt_counter":"3"}
                    // stores 3, saves the waypoints data and toasts success. If waypt_counter is
                    // absent, waypointsCounter keeps its earlier value and the check reads that.
                    if (opType.equals("Add")) {
                        if (resultStr.equals("Success")) {
                            recordId = -1;
                            tmpStr = "";
                            try {
                                JSONObject obj = new JSONObject(myMessage);
                                waypointsCounter = obj.getString("waypt_counter");
                            } catch (JSONException e) {
                                AppUtils.recordException(e);
                            }
                            if (!waypointsCounter.equals("")) {
                                updateMaster("waypoints");
                                tmpStr = "Successfully Added the Route Stop!!";
                                routeStopMessage = tmpStr;
                                AppUtils.showToast(tmpStr, Toast.LENGTH_LONG);
                            } else {
                                tmpStr = "Failed to Add the Route Stop!!\nPlease try later!!";
                                routeStopMessage = tmpStr;
                                AppUtils.showToast(tmpStr, Toast.LENGTH_LONG);
                            }
                        } else {
                            tmpStr = "Failed to Add the Route Stop!!\nPlease try later!!";
                            routeStopMessage = tmpStr;
                            AppUtils.showToast(tmpStr, Toast.LENGTH_LONG);
                        }
                    }

            }
        }
    };

    /**
     * JavaScript is turned off before mapActive is cleared, and the main screen is told to refresh
     * before this activity finishes.
     */
    @Override
    public void onBackPressed() {
        webView.getSettings().setJavaScriptEnabled(false);
        loadMaster("HelpRequestData");
        mapActive = false;
        updateMaster("HelpRequestData");
        AppUtils.sendUpdateBroadcast(appContext, "refresh_main", "refresh",
                "", "", "", "",
                "", "");
        finish();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.addCrashKey(logTag + "_onCreate", "onCreate", "string");
        preferences = AppUtils.getAppContext().getSharedPreferences("RunTimeVariables", Activity.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        activeInstance = this;
        setContentView(R.layout.activity_map);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final String webURL = getIntent().getStringExtra("url");
        final String mapTitle = getIntent().getStringExtra("title");
        // A missing route extra leaves route null, and the check below handles that.
        try {
            route = getIntent().getStringExtra("route");
        } catch (Exception e) {
            AppUtils.recordException(e);
        }
        // Only a non-empty route loads the four master data sets and copies six of their values
        // into the static extras; otherwise the extras keep any earlier values.
        if ((route != null) && (! route.equals(""))) {
            loadMaster("defaults");
            loadMaster("subscription");
            loadMaster("HelpRegistrationData");
            loadMaster("admin_Data");
            extra1 = defaultServer;
            extra2 = adminOrg;
            extra3 = adminCode;
            extra4 = subsGrpId;
            extra5 = adminUserid;
            extra6 = registrationId;

        }
        // A title also locks the screen to portrait; without one, both the title and the
        // orientation stay at their defaults.
        if ((mapTitle != null) && (!mapTitle.isEmpty())) {
            setTitle(mapTitle);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        appContext = this;
        webView = findViewById(R.id.web_view);
        webView.setWebViewClient(new SslWebViewClient());
        // Scale 1, together with the wide viewport and overview mode, starts the page zoomed out
        // as far as the WebView allows.
        webView.setInitialScale(1);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);

        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setGeolocationEnabled(true);
        // Page scripts reach MapWebAppInterface through the global name Android.
        webView.addJavascriptInterface(new MapWebAppInterface(this), "Android");
        webView.setClickable(true);
        // Location requests from any origin are granted at once, and the false argument keeps the
        // grant from being retained.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                callback.invoke(origin, true, false);
            }
        });


        // Each mapActive change loads HelpRequestData before saving it, so the record's other
        // fields are current when it is written.
        webView.loadUrl(webURL);
        loadMaster("HelpRequestData");
        mapActive = true;
        updateMaster("HelpRequestData");
        AppUtils.checkLocationService(true);
    }


    @Override
    protected void onDestroy() {
        // Clears mapActive even if onPause or onStop already did, so the flag ends false however
        // the activity closes.
        super.onDestroy();
        loadMaster("HelpRequestData");
        mapActive = false;
        updateMaster("HelpRequestData");

    }

    @Override
    protected void onPause() {
        super.onPause();
        loadMaster("HelpRequestData");
        mapActive = false;
        updateMaster("HelpRequestData");
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            AppUtils.recordException(e);
        }
    }

    /**
     * From Android 13 on, the receiver is registered as not exported, so only broadcasts from this
     * app reach it; older versions use the plain call. A failure is recorded and the activity
     * carries on without the receiver.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadMaster("HelpRequestData");
        mapActive = true;
        updateMaster("HelpRequestData");
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
                registerReceiver(receiver, new IntentFilter("refresh_map_Activity"), Context.RECEIVER_NOT_EXPORTED);
            else
            registerReceiver(receiver, new IntentFilter("refresh_map_Activity"));
        } catch (Exception e) {
            AppUtils.recordException(e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        loadMaster("HelpRequestData");
        mapActive = false;
        updateMaster("HelpRequestData");
    }

    private class SslWebViewClient extends WebViewClient {

        public void onPageFinished(WebView view, String url) {

        }

        /**
         * Keeps the first URL that starts loading; later navigations do not replace it.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (initialUrl == null) {
                initialUrl = url;
            }

        }

        @Override
        public void onReceivedClientCertRequest(WebView view,
                                                final ClientCertRequest request) {
            if (clientCertificates != null) {
                PrivateKey key = clientPrivateKey;
            }
        }

        /**
         * Only the primary error picks the message, and unlisted codes keep the generic text. The
         * icon is set only when one is available. Continue removes the Android interface before
         * proceeding; cancel stops the load.
         */
        @Override
        public void onReceivedSslError(final WebView view,
                                       final SslErrorHandler handler, SslError error) {
            // appContext was set to this activity in onCreate, so the dialog uses the activity as
            // its context.
            final AlertDialog.Builder builder = new AlertDialog.Builder(appContext, R.style.AlertDialogTheme);
            String message = "SSL Certificate error.";
            Integer iconId = AppUtils.getAvailableIconId();
            switch (error.getPrimaryError()) {
                case SslError.SSL_NOTYETVALID:
                    message = "The certificate is not yet valid.";
                    break;
                case SslError.SSL_EXPIRED:
                    message = "The certificate has expired.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "The certificate Hostname mismatch.";
                    break;
                case SslError.SSL_UNTRUSTED:
                    message = "The certificate authority is not trusted.";
                    break;
            }

            message += " Do you want to continue anyway?";
            if (iconId != null) {
                builder.setIcon(iconId);
            }
            builder.setTitle("SSL Certificate Error");
            builder.setMessage(message);
            builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    view.removeJavascriptInterface("Android");
                    handler.proceed();
                }
            });
            builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            builder.create().show();
        }

    }
}
