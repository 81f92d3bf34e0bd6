// Stand-in for SuperSLiM (not served here): lays the adapter's rows out in order, vertically. The
// item at a section's first position is its header and spans the width; the other items of a
// GridSLM section fill its columns row by row, those of a LinearSLM section take a row each.
package com.tonicartos.superslim;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class LayoutManager extends RecyclerView.LayoutManager {
    /** Adapter position of the first laid out row (always a row start) and its top offset. */
    private int anchorPos;
    private int anchorOffset;
    private final SparseArray<View> obtained = new SparseArray<>();
    private final Rect insets = new Rect();

    public LayoutManager(Context context) {
    }

    public static class LayoutParams extends RecyclerView.LayoutParams {
        /**
         * This stub stores and copies headerDisplay and the two auto-margin flags but never reads
         * them, so every header is laid out as an ordinary full-width row that scrolls away with
         * its section. SuperSLiM uses these values to place headers, for example keeping them
         * sticky at the top or putting them in the margin beside their section.
         */
        public int headerDisplay = 0x11;
        public boolean headerStartMarginIsAuto;
        public boolean headerEndMarginIsAuto;
        private int slm = LinearSLM.ID;
        private int firstPosition = -1;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams other) {
            super(other);
            if (other instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) other;
                setMargins(m.leftMargin, m.topMargin, m.rightMargin, m.bottomMargin);
            }
            if (other instanceof LayoutParams) {
                LayoutParams o = (LayoutParams) other;
                headerDisplay = o.headerDisplay;
                headerStartMarginIsAuto = o.headerStartMarginIsAuto;
                headerEndMarginIsAuto = o.headerEndMarginIsAuto;
                slm = o.slm;
                firstPosition = o.firstPosition;
            }
        }

        public void setSlm(int slm) {
            this.slm = slm;
        }

        public void setFirstPosition(int firstPosition) {
            this.firstPosition = firstPosition;
        }

        public int getFirstPosition() {
            return firstPosition;
        }
    }

    /** One laid out row: the items start..end-1, measured, with the row's height. */
    private static class Row {
        int start, end, height;
        boolean fullWidth;
        int columns = 1;
        final List<View> views = new ArrayList<>();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
        return new LayoutParams(c, attrs);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return new LayoutParams(lp);
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        return lp instanceof LayoutParams;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        fill(recycler, state);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0 || dy == 0) {
            return 0;
        }
        anchorOffset -= dy;
        int consumed = dy + fill(recycler, state);
        List<RecyclerView.ViewHolder> scrap = new ArrayList<>(recycler.getScrapList());
        for (RecyclerView.ViewHolder holder : scrap) {
            recycler.recycleView(holder.itemView);
        }
        return consumed;
    }

    @Override
    public void scrollToPosition(int position) {
        anchorPos = Math.max(0, position);
        anchorOffset = 0;
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putInt("anchorPos", anchorPos);
        state.putInt("anchorOffset", anchorOffset);
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            anchorPos = ((Bundle) state).getInt("anchorPos");
            anchorOffset = ((Bundle) state).getInt("anchorOffset");
            requestLayout();
        }
    }

    /**
     * Lays rows out from the anchor, adding rows above while there is room at the top and below
     * until the bottom is reached. Returns how far the content was moved up beyond the request to
     * keep it inside its edges (negative when moved down).
     */
    private int fill(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int count = state.getItemCount();
        detachAndScrapAttachedViews(recycler);
        obtained.clear();
        if (count == 0) {
            anchorPos = 0;
            anchorOffset = 0;
            return 0;
        }
        if (anchorPos >= count) {
            anchorPos = count - 1;
            anchorOffset = 0;
        }
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        List<Row> rows = new ArrayList<>();
        rows.add(buildRow(recycler, rowStart(recycler, anchorPos), count));
        int rowTop = top + anchorOffset;
        rowTop = addRowsAbove(recycler, rows, rowTop, top, count);
        int shift = 0;
        if (rowTop > top) {
            shift = rowTop - top;
            rowTop = top;
        }
        int y = rowTop;
        for (Row row : rows) {
            y += row.height;
        }
        while (y < bottom && last(rows).end < count) {
            Row row = buildRow(recycler, last(rows).end, count);
            rows.add(row);
            y += row.height;
        }
        if (y < bottom && last(rows).end >= count && (rowTop < top || rows.get(0).start > 0)) {
            int gap = bottom - y;
            rowTop += gap;
            y += gap;
            shift -= gap;
            rowTop = addRowsAbove(recycler, rows, rowTop, top, count);
            if (rowTop > top) {
                int over = rowTop - top;
                rowTop = top;
                shift += over;
            }
        }
        while (rows.size() > 1 && rowTop + rows.get(0).height <= top) {
            rowTop += rows.remove(0).height;
        }
        int rowsBottom = rowTop;
        for (int i = 0; i < rows.size(); i++) {
            if (i > 0 && rowsBottom >= bottom) {
                while (rows.size() > i) {
                    rows.remove(rows.size() - 1);
                }
                break;
            }
            rowsBottom += rows.get(i).height;
        }
        anchorPos = rows.get(0).start;
        anchorOffset = rowTop - top;

        List<View> placed = new ArrayList<>();
        int rowY = rowTop;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        for (Row row : rows) {
            int columnWidth = row.fullWidth ? width : width / row.columns;
            for (int i = 0; i < row.views.size(); i++) {
                View v = row.views.get(i);
                LayoutParams lp = (LayoutParams) v.getLayoutParams();
                int left = getPaddingLeft() + i * columnWidth + lp.leftMargin;
                int t = rowY + lp.topMargin;
                layoutDecorated(v, left, t, left + getDecoratedMeasuredWidth(v),
                        t + getDecoratedMeasuredHeight(v));
                // re-attached in adapter order, so the children are in the order of their rows
                detachView(v);
                attachView(v);
                placed.add(v);
            }
            rowY += row.height;
        }
        for (int i = 0; i < obtained.size(); i++) {
            View v = obtained.valueAt(i);
            if (!placed.contains(v)) {
                removeAndRecycleView(v, recycler);
            }
        }
        obtained.clear();
        return shift;
    }

    private int addRowsAbove(RecyclerView.Recycler recycler, List<Row> rows, int rowTop, int top, int count) {
        while (rowTop > top && rows.get(0).start > 0) {
            Row above = buildRow(recycler, rowStart(recycler, rows.get(0).start - 1), count);
            rows.add(0, above);
            rowTop -= above.height;
        }
        return rowTop;
    }

    private static Row last(List<Row> rows) {
        return rows.get(rows.size() - 1);
    }

    private View obtain(RecyclerView.Recycler recycler, int position) {
        View v = obtained.get(position);
        if (v == null) {
            v = recycler.getViewForPosition(position);
            addView(v);
            obtained.put(position, v);
        }
        return v;
    }

    private static LayoutParams params(View v) {
        return (LayoutParams) v.getLayoutParams();
    }

    private static boolean isHeader(int position, LayoutParams lp) {
        return position == lp.getFirstPosition() || lp.getFirstPosition() < 0;
    }

    private static int columns(LayoutParams lp) {
        return lp.slm == GridSLM.ID && lp instanceof GridSLM.LayoutParams
                ? ((GridSLM.LayoutParams) lp).getNumColumns() : 1;
    }

    /** The first position of the row holding the given position. */
    private int rowStart(RecyclerView.Recycler recycler, int position) {
        LayoutParams lp = params(obtain(recycler, position));
        int columns = columns(lp);
        if (isHeader(position, lp) || columns == 1) {
            return position;
        }
        int index = position - lp.getFirstPosition() - 1;
        return position - index % columns;
    }

    private Row buildRow(RecyclerView.Recycler recycler, int start, int count) {
        Row row = new Row();
        row.start = start;
        View first = obtain(recycler, start);
        LayoutParams lp = params(first);
        row.views.add(first);
        row.end = start + 1;
        if (isHeader(start, lp)) {
            row.fullWidth = true;
        } else {
            row.columns = columns(lp);
            while (row.end < count && row.views.size() < row.columns) {
                View next = obtain(recycler, row.end);
                LayoutParams nextLp = params(next);
                if (isHeader(row.end, nextLp) || nextLp.getFirstPosition() != lp.getFirstPosition()) {
                    break;
                }
                row.views.add(next);
                row.end++;
            }
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int columnWidth = row.fullWidth ? width : width / row.columns;
        for (View v : row.views) {
            measure(v, columnWidth, row.fullWidth);
            LayoutParams vlp = params(v);
            row.height = Math.max(row.height, getDecoratedMeasuredHeight(v) + vlp.topMargin + vlp.bottomMargin);
        }
        return row;
    }

    private void measure(View v, int columnWidth, boolean fullWidth) {
        LayoutParams lp = params(v);
        calculateItemDecorationsForChild(v, insets);
        int horizontal = lp.leftMargin + lp.rightMargin + insets.left + insets.right;
        int vertical = lp.topMargin + lp.bottomMargin + insets.top + insets.bottom;
        int widthSpec = fullWidth
                ? getChildMeasureSpec(getWidth(), getWidthMode(),
                        getPaddingLeft() + getPaddingRight() + horizontal, lp.width, false)
                : View.MeasureSpec.makeMeasureSpec(Math.max(0, columnWidth - horizontal), View.MeasureSpec.EXACTLY);
        int heightSpec = getChildMeasureSpec(getHeight(), getHeightMode(),
                getPaddingTop() + getPaddingBottom() + vertical, lp.height, true);
        v.measure(widthSpec, heightSpec);
    }
}
