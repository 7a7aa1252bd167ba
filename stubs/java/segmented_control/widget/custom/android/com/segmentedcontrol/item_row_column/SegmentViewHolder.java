// Stand-in for the segmented-control library's SegmentViewHolder (not served here):
// one segment of a SegmentedControl, handed to its select listeners.
package segmented_control.widget.custom.android.com.segmentedcontrol.item_row_column;

import android.widget.TextView;

public class SegmentViewHolder {
    private final TextView view;
    private final int absolutePosition;

    public SegmentViewHolder(TextView view, int absolutePosition) {
        this.view = view;
        this.absolutePosition = absolutePosition;
    }

    public TextView getSegmentView() {
        return view;
    }

    public int getAbsolutePosition() {
        return absolutePosition;
    }
}
