// Stand-in (stubs/) for QMUI 1.x's com.qmuiteam.qmui.widget.QMUITabSegment (QMUI 2.x moved it to
// widget.tab with another API): a row of tab TextViews with an optional indicator line under the
// selected one. Tapping a tab selects it; with a ViewPager set up, the selection follows the pager
// and the pager follows the selection. Only the members the app calls.
package com.qmuiteam.qmui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class QMUITabSegment extends LinearLayout {

    /**
     * Only the fixed mode is defined here. Any other mode value gives tabs their own width, but
     * this LinearLayout never scrolls, unlike the library's scrollable mode.
     */
    public static final int MODE_FIXED = 1;

    private static final int NORMAL_COLOR = Color.parseColor("#666666");

    private final List<Tab> tabs = new ArrayList<>();
    private final List<OnTabSelectedListener> listeners = new ArrayList<>();
    private final Paint indicatorPaint = new Paint();
    private int selectedIndex = -1;
    private int selectedColor = Color.parseColor("#2E7CF6");
    private boolean hasIndicator = true;
    private int mode = MODE_FIXED;
    private ViewPager viewPager;

    public QMUITabSegment(Context context) {
        this(context, null);
    }

    public QMUITabSegment(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
    }

    public QMUITabSegment addTab(Tab tab) {
        TextView view = new TextView(getContext());
        view.setText(tab.text);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        int pad = dp(12);
        view.setPadding(pad, pad, pad, pad);
        view.setTextColor(NORMAL_COLOR);
        final int index = tabs.size();
        view.setOnClickListener(v -> selectTab(index));
        tab.view = view;
        tabs.add(tab);
        addView(view, tabParams());
        return this;
    }

    public void setHasIndicator(boolean hasIndicator) {
        this.hasIndicator = hasIndicator;
        invalidate();
    }

    public void setDefaultSelectedColor(int color) {
        this.selectedColor = color;
        refreshColors();
    }

    public void setMode(int mode) {
        this.mode = mode;
        for (Tab tab : tabs) {
            tab.view.setLayoutParams(tabParams());
        }
    }

    /** Selection follows the pager's page, and a tapped tab turns the pager. */
    public void setupWithViewPager(ViewPager pager, boolean useAdapterTitle) {
        this.viewPager = pager;
        // Titles are read from the adapter only once here, because this stub does not watch the
        // adapter; the library refills its tabs when the adapter's data changes.
        if (useAdapterTitle && pager.getAdapter() != null) {
            tabs.clear();
            removeAllViews();
            for (int i = 0; i < pager.getAdapter().getCount(); i++) {
                CharSequence title = pager.getAdapter().getPageTitle(i);
                addTab(new Tab(title == null ? "" : title.toString()));
            }
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (viewPager == pager && position != selectedIndex) {
                    selectTab(position);
                }
            }
        });
        if (pager.getCurrentItem() < tabs.size()) {
            selectTab(pager.getCurrentItem());
        }
    }

    public void selectTab(int index) {
        if (index < 0 || index >= tabs.size()) {
            return;
        }
        if (index == selectedIndex) {
            for (OnTabSelectedListener l : new ArrayList<>(listeners)) {
                l.onTabReselected(index);
            }
            return;
        }
        int old = selectedIndex;
        selectedIndex = index;
        refreshColors();
        if (old >= 0) {
            for (OnTabSelectedListener l : new ArrayList<>(listeners)) {
                l.onTabUnselected(old);
            }
        }
        for (OnTabSelectedListener l : new ArrayList<>(listeners)) {
            l.onTabSelected(index);
        }
        if (viewPager != null && viewPager.getCurrentItem() != index) {
            viewPager.setCurrentItem(index, false);
        }
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        listeners.add(listener);
    }

    private void refreshColors() {
        for (int i = 0; i < tabs.size(); i++) {
            tabs.get(i).view.setTextColor(i == selectedIndex ? selectedColor : NORMAL_COLOR);
        }
        invalidate();
    }

    private LayoutParams tabParams() {
        return mode == MODE_FIXED
                ? new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1)
                : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (hasIndicator && selectedIndex >= 0 && selectedIndex < tabs.size()) {
            TextView view = tabs.get(selectedIndex).view;
            indicatorPaint.setColor(selectedColor);
            canvas.drawRect(view.getLeft(), getHeight() - dp(2), view.getRight(), getHeight(), indicatorPaint);
        }
    }

    public static class Tab {
        private final String text;
        private TextView view;

        public Tab(String text) {
            this.text = text;
        }
    }

    public interface OnTabSelectedListener {
        void onTabSelected(int index);

        void onTabUnselected(int index);

        void onTabReselected(int index);

        /**
         * Never called by this stub, which has no double-tap detection, whereas the library
         * reports a double tap on a tab through it.
         */
        void onDoubleTap(int index);
    }
}
