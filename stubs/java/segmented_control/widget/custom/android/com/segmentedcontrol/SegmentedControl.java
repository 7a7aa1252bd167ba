// Stand-in for the segmented-control library's SegmentedControl widget (not served here):
// a row of text segments, one selected at a time; a tap selects and notifies the listeners.
package segmented_control.widget.custom.android.com.segmentedcontrol;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import segmented_control.widget.custom.android.com.segmentedcontrol.item_row_column.SegmentViewHolder;

public class SegmentedControl extends LinearLayout {
    private static final int SELECTED_COLOR = Color.rgb(0x33, 0x99, 0xFF);

    public interface OnSegmentSelectedListener {
        void onSegmentSelected(SegmentViewHolder segmentViewHolder, boolean isSelected, boolean isReselected);
    }

    private final List<SegmentViewHolder> segments = new ArrayList<>();
    private final List<OnSegmentSelectedListener> listeners = new ArrayList<>();
    private int lastSelected = -1;

    /**
     * The XML attributes go only to LinearLayout; the library's own styling attributes are not
     * read, so colours, border and layout are fixed here.
     */
    public SegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        GradientDrawable border = new GradientDrawable();
        border.setStroke(2, SELECTED_COLOR);
        setBackground(border);
    }

    public void addSegments(List<String> titles) {
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        for (String title : titles) {
            TextView view = new TextView(getContext());
            view.setText(title);
            view.setGravity(Gravity.CENTER);
            view.setPadding(pad, pad, pad, pad);
            SegmentViewHolder holder = new SegmentViewHolder(view, segments.size());
            view.setOnClickListener(v -> select(holder.getAbsolutePosition()));
            segments.add(holder);
            addView(view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        paint();
    }

    public void setSelectedSegment(int position) {
        select(position);
    }

    public int getLastSelectedAbsolutePosition() {
        return lastSelected;
    }

    public void addOnSegmentSelectListener(OnSegmentSelectedListener listener) {
        listeners.add(listener);
    }

    private void select(int position) {
        if (position < 0 || position >= segments.size()) {
            return;
        }
        boolean reselected = position == lastSelected;
        lastSelected = position;
        paint();
        for (OnSegmentSelectedListener listener : new ArrayList<>(listeners)) {
            // Only the newly selected segment is reported, always with isSelected true; the
            // library also reports the segment that was left, with isSelected false.
            listener.onSegmentSelected(segments.get(position), true, reselected);
        }
    }

    private void paint() {
        for (SegmentViewHolder holder : segments) {
            boolean selected = holder.getAbsolutePosition() == lastSelected;
            holder.getSegmentView().setBackgroundColor(selected ? SELECTED_COLOR : Color.TRANSPARENT);
            holder.getSegmentView().setTextColor(selected ? Color.WHITE : SELECTED_COLOR);
        }
    }
}
