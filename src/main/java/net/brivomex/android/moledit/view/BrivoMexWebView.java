package net.brivomex.android.moledit.view;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import net.brivomex.android.moledit.R;
import net.brivomex.android.moledit.fragments.WebViewFragment;
import net.brivomex.mobile.moledit.controller.WebViewController;

/**
 * The one web view of the app (lookups, help, the BrivoMex server). It is shown full screen in a
 * WebViewFragment on the back stack and closed by popping that fragment.
 */
public class BrivoMexWebView extends WebView implements WebViewController.WebViewInterface {
    private static final String FRAGMENT_TAG = "WebView";

    private ProgressBar progressBar;
    private boolean backForwardEnabled = true;

    public BrivoMexWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setWebViewClient(new StandardWebViewClient());
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (progressBar == null)
                    return;
                progressBar.setProgress(progress);
                progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void clearPage() {
        loadUrl("about:blank");
        clearHistory();
    }

    @Override
    public void loadRequest(String url) {
        loadUrl(url);
    }

    /**
     * Posts the map as a form to the url.
     */
    @Override
    public void loadRequest(String url, HashMap<String, String> dataMap) {
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : dataMap.entrySet()) {
                if (body.length() > 0)
                    body.append('&');
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        postUrl(url, body.toString().getBytes());
    }

    @Override
    public void setBackForwardEnabled(boolean enabled) {
        backForwardEnabled = enabled;
    }

    @Override
    public boolean canGoBack() {
        return backForwardEnabled && super.canGoBack();
    }

    @Override
    public boolean canGoForward() {
        return backForwardEnabled && super.canGoForward();
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void setDefaultWebViewClient(WebViewClient client) {
        setWebViewClient(client);
    }

    /**
     * Shows the view in a WebViewFragment over the main screen, unless it is shown already.
     */
    public void showView() {
        FragmentManager fragmentManager = ((Activity) getContext()).getFragmentManager();
        if (fragmentManager.findFragmentByTag(FRAGMENT_TAG) != null)
            return;
        fragmentManager.beginTransaction()
                .replace(R.id.drawer_layout, new WebViewFragment(), FRAGMENT_TAG)
                .addToBackStack(FRAGMENT_TAG).commit();
    }

    /**
     * May be called from the JavaScript bridge's thread; the fragment is popped on the UI thread.
     */
    public void closeView() {
        final Activity activity = (Activity) getContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.getFragmentManager()
                        .popBackStack(FRAGMENT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });
    }

    /**
     * Loads the links a page follows in this view rather than in a browser.
     */
    public static class StandardWebViewClient extends WebViewClient {
    }
}
