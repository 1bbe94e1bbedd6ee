/*
 * Test helpers: start the app as the launcher does, read what its screen shows, and play the
 * WebView's side (page events, answers to evaluateJavascript) that Robolectric's WebView lacks.
 */
package ar.com.drasavio.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

final class Shell {
    private Shell() {}

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /// The first view of the given class under the activity's content, or null.
    static <T extends View> T find(Activity activity, Class<T> type) {
        for (View v : views(activity)) if (type.isInstance(v)) return type.cast(v);
        return null;
    }

    /// What the screen shows: the text of each visible text view and button, and the WebView's page.
    static List<String> screen(Activity activity) {
        List<String> shown = new ArrayList<>();
        for (View v : views(activity)) {
            if (!v.isShown()) continue;
            if (v instanceof WebView) shown.add("[página " + ((WebView) v).getUrl() + "]");
            else if (v instanceof TextView && ((TextView) v).length() > 0)
                shown.add(((TextView) v).getText().toString());
        }
        return shown;
    }

    /// Every view of the activity's window; the WebView counts as one.
    private static List<View> views(Activity activity) {
        List<View> all = new ArrayList<>();
        walk(activity.getWindow().getDecorView(), all);
        return all;
    }

    private static void walk(View v, List<View> into) {
        into.add(v);
        if (v instanceof ViewGroup && !(v instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                walk(((ViewGroup) v).getChildAt(i), into);
        }
    }

    static View button(Activity activity, String text) {
        for (View v : views(activity)) if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        throw new AssertionError("no " + text + " on " + screen(activity));
    }

    static WebViewClient client(WebView web) {
        return shadowOf(web).getWebViewClient();
    }

    /// Plays the page's side of a good load of the home page: started, finished, probe answered.
    static void loadHome(MainActivity activity) {
        WebView web = find(activity, WebView.class);
        client(web).onPageStarted(web, web.getUrl(), null);
        client(web).onPageFinished(web, web.getUrl());
        answer(web, "true");
    }

    /// Answers the script the app last handed to the WebView.
    static void answer(WebView web, String json) {
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(json);
        idle();
    }

    static String lastScript(Activity activity) {
        return shadowOf(find(activity, WebView.class)).getLastEvaluatedJavascript();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /// Runs the main looper until the condition holds, for work done on other threads.
    static void await(BooleanSupplier condition) throws InterruptedException {
        if (!settles(condition, 200)) throw new AssertionError("timed out");
    }

    /// Runs the main looper until the condition holds or the tries (50 ms each) run out; tells
    /// whether it holds.
    static boolean settles(BooleanSupplier condition, int tries) throws InterruptedException {
        for (int i = 0; i < tries && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        return condition.getAsBoolean();
    }

    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
