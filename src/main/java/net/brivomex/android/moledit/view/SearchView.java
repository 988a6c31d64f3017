/*
 * Wires a find bar to a BrivoMexWebView. Each edit of the field runs findAllAsync, the web view's
 * find listener later reports the active match and the total, and that report sets the counter and
 * enables Prev and Next. setWebView must be called before any typing and setWebViewFragment before
 * Done, because the listeners dereference those fields.
 */
package net.brivomex.android.moledit.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.brivomex.android.moledit.R;
import net.brivomex.android.moledit.fragments.WebViewFragment;

/**
 * Find-in-page bar over the web view: typing highlights the matches, Prev and Next step through
 * them and Done ends the search.
 */
public class SearchView extends LinearLayout {
    private BrivoMexWebView webView;
    private WebViewFragment webViewFragment;
    private EditText text;
    private TextView count;
    /**
     * Last total reported by the find listener; zero until a search reports, so Prev and Next stay
     * disabled.
     */
    private int matches = 0;

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // The bar's widgets exist only after inflation, so they are looked up here rather than in
        // the constructor.
        super.onFinishInflate();
        text = (EditText) findViewById(R.id.find_text);
        count = (TextView) findViewById(R.id.find_count);
        text.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int before, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int after) {
            }

            public void afterTextChanged(Editable s) {
                // Runs on every edit, including the clear done in show(); results come back
                // asynchronously through the find listener.
                webView.findAllAsync(s.toString());
            }
        });
        findViewById(R.id.find_previous).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // false steps backward through the matches.
                webView.findNext(false);
            }
        });
        findViewById(R.id.find_next).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                webView.findNext(true);
            }
        });
        findViewById(R.id.find_done).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Highlights are cleared and the keyboard hidden before the fragment ends the
                // search.
                webView.clearMatches();
                inputMethodManager().hideSoftInputFromWindow(text.getWindowToken(), 0);
                webViewFragment.endSearch();
            }
        });
    }

    public void setWebView(BrivoMexWebView webView) {
        this.webView = webView;
        webView.setFindListener(new WebView.FindListener() {
            public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
                matches = numberOfMatches;
                // activeMatchOrdinal is zero-based, so the first of 3 matches shows as 1/3; with
                // no matches the counter is blank.
                count.setText(numberOfMatches == 0 ? "" : (activeMatchOrdinal + 1) + "/" + numberOfMatches);
                updateButtons();
            }
        });
    }

    public void setWebViewFragment(WebViewFragment webViewFragment) {
        this.webViewFragment = webViewFragment;
    }

    public void updateButtons() {
        findViewById(R.id.find_previous).setEnabled(matches > 0);
        findViewById(R.id.find_next).setEnabled(matches > 0);
    }

    public void show() {
        // Clearing the field fires afterTextChanged, which starts a search for the empty string.
        text.setText("");
        text.requestFocus();
        inputMethodManager().showSoftInput(text, InputMethodManager.SHOW_IMPLICIT);
    }

    private InputMethodManager inputMethodManager() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
