/*
 * Robolectric tests that drive ComplianceUnityAdapter the way the game would, and check the JSON
 * messages it hands to the sender lambda, which collects them in sent. The gate tests call
 * DisplayWebView and take the Intent it starts from UnityPlayer.currentActivity. They build
 * ComplianceWebViewActivity from that Intent, then act on its WebView client and JavaScript
 * interface through Robolectric shadows. The age tests call nativeVerifyAge or
 * nativeVerifyAgeAmazon, either replacing the manager with a FakeAgeSignalsManager or registering
 * AgeDataProvider as the queried content provider, and compare reply fields as comma-joined
 * strings. Work the adapter posts to the main looper runs only when idle() is called, so most
 * steps idle before reading sent.
 */
package com.meldelix.services.compliance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;
import com.meldelix.services.compliance.complianceviewcontroller.R;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ComplianceUnityAdapterTest {
    /**
     * Gate page address: links below it, like /gate/step2, stay in the WebView, while an outside
     * https link is handed to an Intent.
     */
    private static final String URL = "http://localhost/gate";
    /**
     * Thread-safe list of every message the adapter sends, in order; tests find a reply by its
     * index or by the size before the call.
     */
    private final List<String> sent = new CopyOnWriteArrayList<>();
    private ComplianceUnityAdapter adapter;

    /**
     * Content provider registered by Robolectric.setupContentProvider under a chosen authority;
     * every query records its Uri and answers a one-row cursor built from the static row.
     */
    public static class AgeDataProvider extends ContentProvider {
        /**
         * Set by amazon() before each call; it must hold exactly six values in column order, nulls
         * allowed, because MatrixCursor.addRow rejects a row of another length.
         */
        static Object[] row;
        static Uri lastUri;

        @Override public boolean onCreate() { return true; }
        /**
         * Projection, selection and sort are ignored; only the Uri is kept, so tests can read its
         * authority and query parameters.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            lastUri = uri;
            MatrixCursor c = new MatrixCursor(new String[] {"responseStatus", "userStatus", "ageLower",
                    "ageUpper", "userId", "mostRecentApprovalDate"});
            c.addRow(row);
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * DisplayWebView starts the gate from UnityPlayer.currentActivity, so a real set-up Activity
     * is put there. Testing mode is turned off so enableTesting cannot leak between tests, and cb7
     * is the callback id that data() expects in every message.
     */
    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        AmazonUserDataClient.disableTesting();
        adapter = new ComplianceUnityAdapter("Gate", "cb7", sent::add);
    }

    /**
     * Testing mode is static, so it is also reset after each test.
     */
    @After
    public void tearDown() {
        AmazonUserDataClient.disableTesting();
    }

    /**
     * Robolectric's main looper stays paused, so posted work such as fragment transactions and
     * replies runs only here.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Parses message i, checks that it carries callbackId cb7, and returns its data whether the
     * adapter sent it as a nested object or as a JSON string.
     */
    private JSONObject data(int i) throws Exception {
        JSONObject msg = new JSONObject(sent.get(i));
        assertEquals("cb7", msg.getString("callbackId"));
        Object d = msg.get("data");
        return d instanceof JSONObject ? (JSONObject) d : new JSONObject((String) d);
    }

    /**
     * Joins the int values of the keys with commas; e.g. status 101, guardian 0, lower 13, upper
     * 15 gives "101,0,13,15". A missing key makes getInt throw and fails the test.
     */
    private static String fields(JSONObject d, String... keys) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String k : keys) sb.append(sb.length() > 0 ? "," : "").append(d.getInt(k));
        return sb.toString();
    }

    /**
     * Asserts that the started Intent targets ComplianceWebViewActivity, then builds that activity
     * from the same Intent and idles, so the fragment and its WebView exist before the caller
     * reads them.
     */
    private ActivityController<ComplianceWebViewActivity> startGate() {
        adapter.DisplayWebView(URL, "{}");
        Intent intent = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
        assertEquals(ComplianceWebViewActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ComplianceWebViewActivity> controller =
                Robolectric.buildActivity(ComplianceWebViewActivity.class, intent).setup();
        idle();
        return controller;
    }

    private ComplianceWebViewActivity openGate() {
        return startGate().get();
    }

    /**
     * Returns null once the gate has removed its fragment.
     */
    private static Fragment fragment(ComplianceWebViewActivity gate) {
        return gate.getSupportFragmentManager().findFragmentByTag(ComplianceWebViewFragment.WEBVIEW_TAG);
    }

    private static WebView webView(ComplianceWebViewActivity gate) {
        // Throws if the fragment is gone or has no view, so this is only used while the gate is
        // open.
        return fragment(gate).requireView().findViewById(R.id.webview_compliance);
    }

    /**
     * The object registered as Android passes javascriptToNative payloads through unchanged as
     * data, and turns loadEvent("loaded") into action Loaded, kept in call order in sent.
     */
    @Test
    public void displayWebViewShowsPageAndPageScriptReachesGame() throws Exception {
        WebView web = webView(openGate());
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        ComplianceWebViewActivity.ComplianceGateJavascriptHandler js =
                (ComplianceWebViewActivity.ComplianceGateJavascriptHandler) shadowOf(web).getJavascriptInterface("Android");
        js.javascriptToNative("{\"age\":30}");
        js.loadEvent("loaded");
        assertEquals(30, data(0).getInt("age"));
        assertEquals("Loaded", data(1).getString("action"));
    }

    /**
     * The first finished page gets a javascript: URL calling Android.loadEvent; after a second
     * page finishes, the last loaded URL is still that page, so the script is injected only once.
     */
    @Test
    public void onlyFirstFinishedPageGetsInjectedScript() {
        WebView web = webView(openGate());
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, URL);
        String script = shadowOf(web).getLastLoadedUrl();
        assertTrue(script, script.startsWith("javascript:") && script.contains("Android.loadEvent("));
        web.loadUrl("http://localhost/next");
        client.onPageFinished(web, "http://localhost/next");
        assertEquals("http://localhost/next", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void loadErrorEndsGateWithNetworkError() throws Exception {
        ComplianceWebViewActivity gate = openGate();
        WebView web = webView(gate);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // An error for any URL other than the gate page, here a favicon, must send nothing.
        client.onReceivedError(web, -2, "lookup", "http://localhost/favicon.ico");
        assertTrue(sent.isEmpty());
        // An error on the gate page sends its code as status, finishes the activity, removes the
        // fragment and destroys the WebView. A later onPageFinished then loads no script:
        // about:blank stays the last loaded URL.
        client.onReceivedError(web, -2, "lookup", URL);
        idle();
        assertEquals(-2, data(0).getInt("status"));
        assertTrue(gate.isFinishing());
        assertNull(fragment(gate));
        assertTrue(shadowOf(web).wasDestroyCalled());
        client.onPageFinished(web, URL);
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * A URL under the gate is loaded in the same WebView with no Intent; an outside URL makes
     * shouldOverrideUrlLoading return true and starts an Intent whose data is that URL.
     */
    @Test
    public void gateLinksStayInsideAndOtherLinksOpenOutside() {
        ComplianceWebViewActivity gate = openGate();
        WebView web = webView(gate);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.shouldOverrideUrlLoading(web, "http://localhost/gate/step2");
        assertEquals("http://localhost/gate/step2", shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(gate).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.com/terms"));
        assertEquals("https://example.com/terms", shadowOf(gate).getNextStartedActivity().getDataString());
    }

    /**
     * After recreate, exactly one fragment must exist rather than a second one, the first WebView
     * is destroyed, and the new WebView loads the gate URL again.
     */
    @Test
    public void recreatedGateKeepsItsOneDialogAndDestroysTheOldWebView() {
        ActivityController<ComplianceWebViewActivity> controller = startGate();
        WebView old = webView(controller.get());
        controller.recreate();
        idle();
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
        assertTrue(shadowOf(old).wasDestroyCalled());
        assertEquals(URL, shadowOf(webView(controller.get())).getLastLoadedUrl());
    }

    @Test
    public void nativeToJavascriptRunsScriptAndDisposeClosesGate() throws Exception {
        ComplianceWebViewActivity gate = openGate();
        WebView web = webView(gate);
        adapter.nativeToJavascript("{\"a\":1}");
        idle();
        // The payload becomes an escaped, quoted string argument; {"a":1} becomes
        // executeNative("{\"a\":1}").
        assertEquals("javascript:executeNative(\"{\\\"a\\\":1}\")", shadowOf(web).getLastEvaluatedJavascript());
        // An evaluation result that reads as an Error string is reported to the game with action
        // javascript_exception.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Error: boom\"");
        assertEquals("javascript_exception", data(0).getString("action"));
        adapter.dispose();
        idle();
        assertTrue(gate.isFinishing());
        assertNull(fragment(gate));
    }

    /**
     * Starts the Play age check with empty arguments and returns the first reply;
     * ageSignalsResultsAndErrorsMapToGameJson calls this before reading
     * AgeRangeController.mAgeRange.
     */
    private JSONObject verifyAge() throws Exception {
        adapter.nativeVerifyAge(new int[0], 0);
        idle();
        return data(0);
    }

    @Test
    public void nativeVerifyAgeReportsErrorWithoutPlayStore() throws Exception {
        assertEquals("-100,-2,1", fields(verifyAge(), "status", "error", "retry"));
    }

    /**
     * Asserts that one check adds exactly one message; n skips earlier replies, so only that new
     * reply's fields are returned.
     */
    private String check(AgeRangeBase range, String... keys) throws Exception {
        int n = sent.size();
        range.check();
        idle();
        assertEquals(n + 1, sent.size());
        return fields(data(n), keys);
    }

    @Test
    public void ageSignalsResultsAndErrorsMapToGameJson() throws Exception {
        verifyAge();
        FakeAgeSignalsManager fake = new FakeAgeSignalsManager();
        AgeRangeBase range = AgeRangeController.mAgeRange;
        range.ageSignalsManager = fake;
        // Indexed by userStatus with ages 13 and 15: status 1 keeps the ages ("101,0,13,15"),
        // status 0 drops them with guardian 1, status 2 gives all -1, and statuses 3 and 4 keep
        // only their status.
        String[] expected = {"100,1,-1,-1", "101,0,13,15", "-1,-1,-1,-1", "103,-1,-1,-1", "104,-1,-1,-1"};
        for (int status = 0; status < expected.length; status++) {
            fake.setNextAgeSignalsResult(AgeSignalsResult.builder().setUserStatus(status)
                    .setAgeLower(13).setAgeUpper(15).build());
            assertEquals(expected[status], check(range, "status", "guardian", "lower", "upper"));
        }
        // An exception's code passes through as error, and the retry flag differs: -3 gives retry
        // 1, -9 gives retry 0.
        fake.setNextAgeSignalsException(new AgeSignalsException(-3));
        assertEquals("-100,-3,1", check(range, "status", "error", "retry"));
        fake.setNextAgeSignalsException(new AgeSignalsException(-9));
        assertEquals("-100,-9,0", check(range, "status", "error", "retry"));
    }

    /**
     * Calls nativeVerifyAgeAmazon without idling, so its reply must already be in sent when it
     * returns. A reply with retry is read as an error, any other as age data.
     */
    private String amazon(Object... row) throws Exception {
        AgeDataProvider.row = row;
        int n = sent.size();
        adapter.nativeVerifyAgeAmazon(new int[0], 0);
        JSONObject d = data(n);
        return d.has("retry") ? fields(d, "status", "error", "retry") : fields(d, "status", "guardian", "lower", "upper");
    }

    /**
     * A SUCCESS row maps userStatus and ages, with null ages becoming -1, and CONSENT_NOT_GRANTED
     * gives status 1. A failing responseStatus gives -100 with its own error code: retry 1 for
     * INTERNAL_TRANSIENT_ERROR, 0 for APP_NOT_OWNED.
     */
    @Test
    public void amazonAgeDataMapsToGameJson() throws Exception {
        Robolectric.setupContentProvider(AgeDataProvider.class, "amzn_appstore");
        assertEquals("100,1,-1,-1", amazon("SUCCESS", "VERIFIED", null, null, "u1", null));
        assertEquals("101,0,13,15", amazon("SUCCESS", "SUPERVISED", 13, 15, "u1", "2024-01-01"));
        assertEquals("1,-1,-1,-1", amazon("SUCCESS", "CONSENT_NOT_GRANTED", null, null, "u1", null));
        assertEquals("-100,7,1", amazon("INTERNAL_TRANSIENT_ERROR", null, null, null, null, null));
        assertEquals("-100,5,0", amazon("APP_NOT_OWNED", null, null, null, null, null));
    }

    /**
     * With testing mode on, the query goes to the amzn_test_appstore authority and carries the
     * option as testOption. The int 4 and the String "6" both arrive as query text.
     */
    @Test
    public void amazonTestingModeQueriesTestAuthorityWithOption() throws Exception {
        Robolectric.setupContentProvider(AgeDataProvider.class, "amzn_test_appstore");
        AmazonUserDataClient.enableTesting();
        adapter.setAmazonTestOption(4);
        assertEquals("100,1,-1,-1", amazon("SUCCESS", "VERIFIED", null, null, "u1", null));
        assertEquals("amzn_test_appstore", AgeDataProvider.lastUri.getAuthority());
        assertEquals("4", AgeDataProvider.lastUri.getQueryParameter("testOption"));
        adapter.setAmazonTestOption("6");
        amazon("SUCCESS", "VERIFIED", null, null, "u1", null);
        assertEquals("6", AgeDataProvider.lastUri.getQueryParameter("testOption"));
    }
}
