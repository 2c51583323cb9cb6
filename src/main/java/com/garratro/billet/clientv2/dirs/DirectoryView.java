/*
 * Shows a paged table from a DirectoryDataSource, with previous and next buttons and a page label.
 * setData stores the source and shows page 0. The click handlers keep currentPage within 0 to
 * pageCount-1 and call showPage. showPage puts the header row in place at once, fades the banner
 * in and builds the data rows on a new thread. The rows come back through runOnMainThread to
 * addRows, which appends them, updates the label and buttons, then fades the banner out.
 */
package com.garratro.billet.clientv2.dirs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import directory.DirectoryDataSource;

import com.garratro.billet.commonlib.control.TextViewPrimaryDark;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.List;

public class DirectoryView extends LinearLayout {
    private FrameLayout banner;
    private View prevButton;
    private View nextButton;
    private TableLayout table;
    private TextView pagerText;
    /**
     * Null until setData. The click paths check for null, but showPage and getHeaderRow read it
     * directly, so setData must come before any page is shown.
     */
    private DirectoryDataSource dataSource;

    /**
     * Zero-based; the label shows currentPage + 1.
     */
    private int currentPage;

    /**
     * The thread loading the latest requested page; rows from any other thread are dropped.
     */
    private Thread loaderThread;

    public DirectoryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DirectoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        View.inflate(getContext(), R.layout.content_directory_view, this);

        prevButton = findViewById(R.id.c_directory_view_prev);
        prevButton.setOnClickListener(this::onPrevClick);

        nextButton = findViewById(R.id.c_directory_view_next);
        nextButton.setOnClickListener(this::onNextClick);

        table = findViewById(R.id.c_directory_view_table);

        pagerText = findViewById(R.id.c_directory_view_text);

        banner = findViewById(R.id.c_directory_view_banner);
    }

    public void setData(DirectoryDataSource dataSource) {
        this.dataSource = dataSource;
        this.currentPage = 0;

        showPage(0);
    }

    private void nextPage() {
        if (dataSource != null) {
            // With 3 pages, next stops at index 2 and prev stops at index 0.
            if (currentPage < dataSource.getPageCount() - 1) {
                currentPage++;
                showPage(currentPage);
            }
        }
    }

    private void prevPage() {
        if (dataSource != null) {
            if (currentPage > 0) {
                currentPage--;
                showPage(currentPage);
            }
        }
    }

    private void showPage(int page) {
        // The header is rebuilt for every page so that it always stays the first row.
        table.removeAllViews();
        table.addView(getHeaderRow());

        Runnable pageLoader = () -> {
            loadPage(page);
        };

        ViewUtils.fadeToVisibility(banner, View.VISIBLE);

        loaderThread = new Thread(pageLoader);
        loaderThread.start();
    }

    private void loadPage(int page) {
        List<TableRow> items = buildRows(page);

        Thread loader = Thread.currentThread();
        ViewUtils.runOnMainThread(() -> {
            if (loader == loaderThread) this.onRowsLoaded(items);
        });
    }

    private void onRowsLoaded(List<TableRow> items) {
        addRows(items);
    }

    private TableRow getHeaderRow() {
        int normalMargin = ViewUtils.dpToPx(getContext(), 8);
        int smallMargin = ViewUtils.dpToPx(getContext(), 4);
        // Header cells have an 8 dp margin on all sides except a 4 dp top; data cells in buildRows
        // use 4 dp top and bottom.
        LayoutParams layoutParams = new TableRow.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(normalMargin, smallMargin, normalMargin, normalMargin);

        TableRow row = new TableRow(getContext());

        int count = dataSource.getColumnCount();
        for (int col = 0; col < count; col++) {
            TextViewPrimaryDark textView = new TextViewPrimaryDark(getContext());
            textView.setText(dataSource.getColumnTitle(col));
            textView.setLayoutParams(layoutParams);
            textView.setGravity(Gravity.START | Gravity.TOP);
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.addView(textView);
        }

        return row;
    }

    private List<TableRow> buildRows(int page) {
        List<TableRow> rows = new ArrayList<>();

        int normalMargin = ViewUtils.dpToPx(getContext(), 8);
        int smallMargin = ViewUtils.dpToPx(getContext(), 4);
        LayoutParams layoutParams = new TableRow.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(normalMargin, smallMargin, normalMargin, smallMargin);

        List<String[]> tableRows = dataSource.getPageRows(page);
        // Data text is always opaque black, while header cells take the TextViewPrimaryDark
        // styling.
        int textColor = Color.BLACK;

        for (String[] text : tableRows) {
            TableRow row = new TableRow(getContext());
            // Each String[] becomes one row with one cell per element; a row is not padded to
            // getColumnCount.
            for (String cell : text) {
                TextView textView = new TextView(getContext());
                textView.setText(cell);
                textView.setLayoutParams(layoutParams);
                textView.setGravity(Gravity.START | Gravity.TOP);
                textView.setTypeface(textView.getTypeface(), Typeface.NORMAL);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                textView.setTextColor(textColor);
                row.addView(textView);
            }

            rows.add(row);
        }

        return rows;
    }

    private void addRows(List<TableRow> rows) {
        if (rows == null) return;
        if (getContext() == null) return;
        if (table == null) return;
        if (prevButton == null) return;
        if (nextButton == null) return;

        for (TableRow row : rows) table.addView(row);

        // Example: currentPage 0 and 3 pages formats f_directory_pager with 1 and 3.
        pagerText.setText(getContext().getString(R.string.f_directory_pager, currentPage + 1, dataSource.getPageCount()));

        // INVISIBLE keeps the button's space, so the label does not shift. With 3 pages: page 0
        // hides prev, page 1 shows both buttons, and page 2 hides next.
        if (prevButton.getVisibility() == View.VISIBLE) {
            if (currentPage == 0) prevButton.setVisibility(View.INVISIBLE);
        } else {
            if (currentPage > 0) prevButton.setVisibility(View.VISIBLE);
        }

        if (nextButton.getVisibility() == View.VISIBLE) {
            if (currentPage == dataSource.getPageCount() - 1) nextButton.setVisibility(View.INVISIBLE);
        } else {
            if (currentPage < dataSource.getPageCount() - 1) nextButton.setVisibility(View.VISIBLE);
        }

        // The banner fade-out is posted after the rows and buttons are updated.
        ViewUtils.runOnMainThread(this::hideBanner);
    }

    private void hideBanner() {
        ViewUtils.fadeToVisibility(banner, View.INVISIBLE);
    }

    private void onPrevClick(View v) {
        prevPage();
    }

    private void onNextClick(View view) {
        nextPage();
    }
}
