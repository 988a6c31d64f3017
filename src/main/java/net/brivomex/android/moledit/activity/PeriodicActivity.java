/*
 * Shows a grid of element symbols from which the user picks one and returns it to the caller.
 * onCreate reads the current symbol from the launching Intent's "Element" extra. initViews then
 * sets up the toolbar, the grid with its adapter, and a ZoomView around the heading text and the
 * grid. A global layout listener sizes square cells and centres the grid once it has a width.
 * ViewAdapter maps each grid position to an atomic number and frames the current element in red. A
 * tap returns the tapped symbol with result code 1 and finishes.
 */
package net.brivomex.android.moledit.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.brivomex.android.moledit.R;
import net.brivomex.android.moledit.view.ZoomView;
import net.brivomex.android.moledit.view.buttons.AutoResizeTextView;
import net.brivomex.android.util.AndroidUtil;
import net.brivomex.applet.scenery.molecule.AtomProperties;

public class PeriodicActivity extends Activity {
    private GridView gridView = null;

    /**
     * Every drawn element is compared against this symbol with equals, so the caller must supply
     * the "Element" extra before the grid is drawn.
     */
    private String currentElement;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();

        currentElement = i.getStringExtra("Element");

        initViews();
    }

    public void initViews() {
        setContentView(R.layout.periodic_table);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.top_toolbar);
        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_action_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The adapter is created only when the grid is first looked up. ViewAdapter's field
        // initialiser reads gridView's column width, so gridView has to be assigned before new
        // ViewAdapter() runs.
        if (gridView == null) {
            gridView = (GridView) findViewById(R.id.periodic_view);
            gridView.setAdapter(new ViewAdapter());
        }

        gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Layout passes can run before the grid is measured. Widths of 10 px or less are
                // skipped so sizes are not computed from an unmeasured view.
                if (gridView.getWidth() > 10) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    PeriodicActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    // Each cell is square, sized as the smaller of a 21st of the screen width and
                    // a 12th of the height below the toolbar. Example: a 1080x1920 screen with a
                    // 168 px toolbar gives widthCol 51 and heightCol 146, so cells are 51 px.
                    int widthCol = (metrics.widthPixels / 21);
                    int heightCol = (metrics.heightPixels - toolbar.getHeight()) / 12;
                    gridView.setColumnWidth(Math.min(widthCol, heightCol));
                    // The unused width is split evenly as left and right padding to centre the
                    // grid. With 18 columns, 2 px spacing and 51 px cells the grid uses 18*51+17*2
                    // = 952 px, leaving 64 px on each side of 1080.
                    int totalWidthUsed = gridView.getNumColumns() * Math.min(widthCol, heightCol) + (gridView.getNumColumns() - 1) * gridView.getHorizontalSpacing();
                    int padding = (metrics.widthPixels - totalWidthUsed) / 2;
                    gridView.setPadding(padding, 0, padding, 0);
                };
            }
        });

        RelativeLayout main = (RelativeLayout) findViewById(R.id.periodic_main);
        TextView periodicText = (TextView) findViewById(R.id.periodic_text);
        LinearLayout periodicLL = (LinearLayout) findViewById(R.id.periodic_ll);
        // Both containers are emptied before the views are re-parented into a ZoomView. A View can
        // have only one parent, and addView throws IllegalStateException if it still has one; for
        // the same reason gridView is detached from whatever holds it below.
        main.removeAllViews();
        periodicLL.removeAllViews();

        ZoomView zoomView = new ZoomView(this);
        RelativeLayout.LayoutParams zoomParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        zoomParams.addRule(RelativeLayout.CENTER_VERTICAL);
        zoomView.setLayoutParams(zoomParams);

        if (gridView.getParent() != null) {
            ((ViewGroup) gridView.getParent()).removeAllViews();
        }

        // The order of addition puts the text before the grid inside the LinearLayout.
        periodicLL.addView(periodicText);
        periodicLL.addView(gridView);

        zoomView.addView(periodicLL);
        main.addView(zoomView);
    }

    /**
     * Treats the grid as a fixed table of 161 positions (8*18+17) rather than a data list, so
     * getItem and getItemId return placeholders.
     */
    public class ViewAdapter extends BaseAdapter {
        /**
         * One instance is shared by every cell. getView resets its width and height to the current
         * column width before each use, so a later resize by the layout listener reaches newly
         * bound cells.
         */
        private AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(gridView.getColumnWidth(), gridView.getColumnWidth());
        private AtomProperties p;

        /**
         * Each cell carries its symbol as its tag, so one listener serves all of them. It returns
         * that symbol in the "Element" extra with result code 1.
         */
        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String symbol = v.getTag().toString();

                Intent returnIntent = new Intent();
                returnIntent.putExtra("Element", symbol);
                setResult(1, returnIntent);
                finish();
            }
        };

        public int getCount() { return (8 * 18) + 17; }
        public Object getItem(int i) { return null; }
        public long getItemId(int i) { return 0; }

        public View getView(int i, View view, ViewGroup viewGroup) {
            AutoResizeTextView tv;
            // A recycled view is reused only when it is a bare text view. A cell returned earlier
            // inside its red holder fails this test, so a fresh text view is made for it.
            if (view instanceof AutoResizeTextView) {
                tv = (AutoResizeTextView) view;
            } else {
                tv = new AutoResizeTextView(PeriodicActivity.this);
            }
            // A recycled cell may have been hidden as an empty slot, so visibility is restored
            // before deciding what this position shows.
            tv.setVisibility(View.VISIBLE);

            layoutParams.width = layoutParams.height = gridView.getColumnWidth();
            tv.setLayoutParams(layoutParams);

            int number = position2number(i);
            // A number of 0 marks a gap in the table; such cells are set GONE and get no new text,
            // tag or listener.
            if (number != 0) {
                p = AtomProperties.getStockAtomProperties(number);
                tv.setPadding(0, 0, 0, 0);
                tv.setGravity(Gravity.CENTER);
                tv.setText(p.symbol);
                tv.setTextColor(p.atomColor.hashCode());
                tv.setTag(p.symbol); // so we can retrieve again
                tv.setOnClickListener(onClickListener);

                if (AndroidUtil.isTablet())
                    tv.setTextSize(60.f);
                else
                    tv.setTextSize(40.f);
                tv.resizeTextWidth();

                tv.setBackgroundColor(getApplication().getResources().getColor(R.color.darkgray));

                // The current element is wrapped in a red RelativeLayout with the text view shrunk
                // to 80% of the cell, leaving a red border. With 51 px cells the inner view is
                // (int) 40.8 = 40 px square.
                if (currentElement.equals(p.symbol)) {
                    RelativeLayout tvHolder = new RelativeLayout(PeriodicActivity.this);
                    tvHolder.setLayoutParams(layoutParams);
                    tvHolder.setPadding(0, 0, 0, 0);
                    tvHolder.setGravity(Gravity.CENTER);
                    tvHolder.setBackgroundColor(getApplication().getResources().getColor(R.color.red));

                    RelativeLayout.LayoutParams newTextViewParams = new RelativeLayout.LayoutParams(
                            (int) (layoutParams.width * 0.8),
                            (int) (layoutParams.height * 0.8));
                    tv.setLayoutParams(newTextViewParams);

                    tvHolder.addView(tv);

                    return tvHolder;
                }
            } else {
                tv.setVisibility(View.GONE);
            }

            return tv;
        }

        // maps a grid cell to its atomic number, 0 for empty cells
        private int position2number(int i) {
            // Positions fill row by row, and each range is shifted to its atomic number. Traced:
            // 0→1, 17→2, 18→3, 30→5, 48→13, 54→19, 89→54, 92→71, 108→87, 129→57, 142→70, 147→89,
            // 160→102. Any position not covered, such as 1 to 16, gives 0.
            if (i == 0) {
                return 1;
            } else if (i == 17) {
                return 2;
            } else if (i == 18 || i == 19) {
                return i - 15;
            } else if (i >= 30 && i <= 35) {
                return i - 25;
            } else if (i == 36 || i == 37) {
                return i - 25;
            } else if (i >= 48 && i <= 53) {
                return i - 35;
            } else if (i >= 54 && i <= 89) {
                return i - 35;
            } else if (i == 90 || i == 91) {
                return i - 35;
            } else if (i >= 92 && i <= 107) {
                return i - 21;
            } else if (i == 108 || i == 109) {
                return i - 21;
            } else if (i >= 129 && i <= 142) {
                return i - 72;
            } else if (i >= 147 && i <= 160) {
                return i - 60 + 2;
            } else {
                return 0;
            }
        }
    }
}
