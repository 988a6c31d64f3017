/*
 * Shows the controller's single shared web view inside this fragment's layout and wires the
 * toolbar to it. The controller and drawer lock are fetched in onAttach and onActivityCreated, and
 * again in onCreateView if still missing; onDestroy unlocks the drawer. onCreateView moves the web
 * view out of any previous parent and installs the progress bar. When the controller asks for
 * navigation, it also installs a client that tints the back and forward icons after each history
 * change; otherwise those menu items are removed. Search swaps the toolbar for a search bar until
 * endSearch runs, and the web view's state travels through the instance bundle.
 */
package net.brivomex.android.moledit.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import net.brivomex.android.moledit.R;
import net.brivomex.android.moledit.activity.MainActivity;
import net.brivomex.android.moledit.controller.MasterViewController;
import net.brivomex.android.moledit.view.SearchView;
import net.brivomex.android.moledit.view.BrivoMexWebView;

/**
 * Hosts the controller's shared BrivoMexWebView under a toolbar with search and optional
 * back/forward. The navigation drawer stays locked while this fragment exists.
 */
public class WebViewFragment extends Fragment {
    /**
     * Shared instance from the web view controller; it outlives this fragment and may still be
     * attached to another layout.
     */
    private BrivoMexWebView myWebView;
    private MasterViewController mvc;
    private LinearLayout mainView;

    private SearchView searchView;
    private Toolbar toolbar;

    /**
     * Resolved once in onAttach and used as the tint for usable (white) and unusable (gray)
     * navigation icons.
     */
    private int color_white;
    private int color_gray;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mvc = ((MainActivity) getActivity()).getMasterViewController();
        ((MainActivity) getActivity()).setDrawerLocked(true);
        color_white = getResources().getColor(R.color.white);
        color_gray = getResources().getColor(R.color.gray);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mvc = ((MainActivity) getActivity()).getMasterViewController();
        ((MainActivity) getActivity()).setDrawerLocked(true);
        myWebView = mvc.getWebViewController().getBrivoMexWebView();
        // Restores pages and history only when the fragment is recreated; on first creation the
        // web view keeps whatever the controller loaded.
        if (savedInstanceState != null) myWebView.restoreState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mvc == null) {
            mvc = ((MainActivity) getActivity()).getMasterViewController();
            ((MainActivity) getActivity()).setDrawerLocked(true);
        }
        myWebView = mvc.getWebViewController().getBrivoMexWebView();
        View view = inflater.inflate(R.layout.web_view, container, false);

        toolbar = (Toolbar) view.findViewById(R.id.top_toolbar);
        toolbar.setNavigationIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation icon hands closing to the web view itself.
                myWebView.closeView();
            }
        });

        final ProgressBar bar = (ProgressBar) view.findViewById(R.id.progressbar);
        bar.setIndeterminate(false);
        // The web view reports load progress to this bar, and determinate mode is needed for those
        // progress values to show.
        myWebView.setProgressBar(bar);

        toolbar.inflateMenu(R.menu.web_navigation);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.search:
                        search();
                        return true;
                    case R.id.forward:
                        // History moves run as JavaScript inside the page.
                        myWebView.loadUrl("javascript:window.history.forward()");
                        return true;
                    case R.id.back:
                        myWebView.loadUrl("javascript:window.history.back()");
                        return true;
                    default:
                        return false;
                }
            }
        });

        if (mvc.getWebViewController().doesShowNavigation()) {
            myWebView.setDefaultWebViewClient(new BrivoMexWebView.StandardWebViewClient() {
                // The first visited-history update clears the history once, so Back cannot return
                // past the first page loaded here; later updates only refresh the icons.
                boolean clearHistory = true;

                @Override
                public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                    super.doUpdateVisitedHistory(view, url, isReload);
                    if (clearHistory) {
                        clearHistory = false;
                        view.clearHistory();
                    }
                    updateForwardBackIcons();
                }
            });
        } else {
            // Without navigation the items are gone, which is why updateForwardBackIcons checks
            // doesShowNavigation before looking them up.
            toolbar.getMenu().removeItem(R.id.back);
            toolbar.getMenu().removeItem(R.id.forward);
        }

        mainView = (LinearLayout) view.findViewById(R.id.lookup_main);

        // A view can have only one parent and addView throws if it already has one, so the shared
        // web view is detached from any earlier layout first.
        if (myWebView.getParent() != null) ((ViewGroup) myWebView.getParent()).removeView(myWebView);
        myWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mainView.addView(myWebView);

        // The search bar is inflated unattached and is inserted into mainView only while a search
        // is active.
        searchView = (SearchView) inflater.inflate(R.layout.search_view, container, false).findViewById(R.id.findControls);
        searchView.setWebView(myWebView);
        searchView.setWebViewFragment(this);
        searchView.updateButtons();
        return view;
    }

    private void updateForwardBackIcons() {
        if (mvc.getWebViewController().doesShowNavigation()) {
            if (myWebView.canGoBack()) {
                // mutate gives this icon its own drawable state, so the tint does not spread to
                // other uses of the same resource.
                toolbar.getMenu().findItem(R.id.back).getIcon().mutate().setColorFilter(color_white, PorterDuff.Mode.SRC_IN);
            } else {
                toolbar.getMenu().findItem(R.id.back).getIcon().mutate().setColorFilter(color_gray, PorterDuff.Mode.SRC_IN);
            }

            if (myWebView.canGoForward()) {
                toolbar.getMenu().findItem(R.id.forward).getIcon().mutate().setColorFilter(color_white, PorterDuff.Mode.SRC_IN);
            } else {
                toolbar.getMenu().findItem(R.id.forward).getIcon().mutate().setColorFilter(color_gray, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void search() {
        // Requests the keyboard hidden, hides the toolbar and puts the search bar at the top of
        // mainView; endSearch reverses each step.
        mvc.getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        toolbar.setVisibility(View.GONE);
        mainView.addView(searchView, 0);
        searchView.show();
    }

    public void endSearch() {
        toolbar.setVisibility(View.VISIBLE);
        mainView.removeView(searchView);
        mvc.getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves pages and history into the bundle that onActivityCreated restores from.
        myWebView.saveState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((MainActivity) getActivity()).setDrawerLocked(false);
    }
}
