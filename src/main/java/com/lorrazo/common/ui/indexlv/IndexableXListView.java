/*
 * Draws a 27-letter index column over the right edge of an XListView and turns touches there into
 * jumps to the first row of the touched letter. The nested Indexer does the grouping: index()
 * sorts a copy of the rows and records each row's section and each letter's first row. It answers
 * SectionIndexer queries from those arrays. The adapter must show the list index() returns, in
 * that order, for positions to line up; header views are added on top when scrolling.
 */
package com.lorrazo.common.ui.indexlv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SectionIndexer;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.common.ui.XListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * XListView with an alphabet index bar at its right edge: touching a letter scrolls to the first
 * row under it. The rows are grouped by getIndexer() (letter of each row's index field, A-Z, else #).
 */
public class IndexableXListView extends XListView {

    /** Groups rows by the first letter of their index field and answers each letter's first row. */
    public static class Indexer implements SectionIndexer {
        /**
         * The 26 letters plus "#" as the catch-all section, index 26.
         */
        static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
        private final String[] sections = new String[LETTERS.length()];
        private final int[] firstRows = new int[LETTERS.length()];
        private final List<Integer> rowSections = new ArrayList<Integer>();

        Indexer() {
            for (int i = 0; i < sections.length; i++) sections[i] = LETTERS.substring(i, i + 1);
        }

        static int sectionOf(Object value) {
            String s = DataUtils.toStr(value).trim();
            // Only the first character counts, case-folded. For example, "bob" gives 1 (B), and a
            // blank value or any first character outside A-Z falls to "#".
            int i = s.length() == 0 ? -1 : LETTERS.indexOf(Character.toUpperCase(s.charAt(0)));
            return i < 0 ? LETTERS.length() - 1 : i;
        }

        /** The rows sorted by letter of indexField, then by sortField (or indexField). */
        public List<Map<String, Object>> index(List<Map<String, Object>> rows, final String indexField, String sortField) {
            List<Map<String, Object>> sorted = new ArrayList<Map<String, Object>>(rows);
            final String sortBy = sortField != null && sortField.length() > 0 ? sortField : indexField;
            Collections.sort(sorted, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> a, Map<String, Object> b) {
                    // Rows sort by section first, then by plain String order of sortBy, which is
                    // case-sensitive.
                    int d = sectionOf(a.get(indexField)) - sectionOf(b.get(indexField));
                    return d != 0 ? d : DataUtils.toStr(a.get(sortBy)).compareTo(DataUtils.toStr(b.get(sortBy)));
                }
            });
            // Rebuilt on every call, so positions refer only to the latest sorted list.
            rowSections.clear();
            for (Map<String, Object> row : sorted) rowSections.add(sectionOf(row.get(indexField)));
            // a letter without rows points at the next letter's first row
            int next = sorted.size();
            for (int i = firstRows.length - 1; i >= 0; i--) {
                int first = rowSections.indexOf(i);
                if (first >= 0) next = first;
                firstRows[i] = next;
            }
            return sorted;
        }

        @Override
        public Object[] getSections() {
            return sections;
        }

        @Override
        public int getPositionForSection(int section) {
            // Out-of-range sections are clamped, for example -1 to A and 30 to "#".
            return firstRows[Math.max(0, Math.min(section, firstRows.length - 1))];
        }

        @Override
        public int getSectionForPosition(int position) {
            // Positions outside the last indexed list report section 0.
            return position >= 0 && position < rowSections.size() ? rowSections.get(position) : 0;
        }
    }

    private final Indexer indexer = new Indexer();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Index column width in pixels, 20 dp.
     */
    private final float barWidth;

    public IndexableXListView(Context context) {
        this(context, null);
    }

    public IndexableXListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        barWidth = 20 * density;
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(11 * density);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public Indexer getIndexer() {
        return indexer;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Each letter gets an equal slice of the height, with its baseline three quarters down the
        // slice. For example, height 540 gives step 20 and A's baseline at y = 15.
        float step = (float) getHeight() / Indexer.LETTERS.length();
        for (int i = 0; i < Indexer.LETTERS.length(); i++)
            canvas.drawText(Indexer.LETTERS.substring(i, i + 1), getWidth() - barWidth / 2, step * (i + 1) - step / 4, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // Touches left of the column, a zero height, and release or cancel go to normal list
        // handling. Down and move inside the column are consumed.
        if (ev.getX() < getWidth() - barWidth || getHeight() == 0
                || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            return super.onTouchEvent(ev);
        // Example: height 540 and y = 100 give 100 * 27 / 540 = 5, which is F. A touch at the very
        // bottom can give 27, which getPositionForSection clamps.
        int section = (int) (ev.getY() * Indexer.LETTERS.length() / getHeight());
        // Header views come before the adapter rows in list positions, so their count is added.
        setSelection(getHeaderViewsCount() + indexer.getPositionForSection(section));
        return true;
    }
}
