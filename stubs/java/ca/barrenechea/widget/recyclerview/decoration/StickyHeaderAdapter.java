// Stand-in for header-decor's (ca.barrenechea.header-decor) StickyHeaderAdapter, which is not
// served: what a RecyclerView adapter provides so StickyHeaderDecoration can draw group headers.
package ca.barrenechea.widget.recyclerview.decoration;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public interface StickyHeaderAdapter<T extends RecyclerView.ViewHolder> {

    /**
     * Items with the same header id share one header; a negative id means no header.
     */
    long getHeaderId(int position);

    T onCreateHeaderViewHolder(ViewGroup parent);

    void onBindHeaderViewHolder(T viewHolder, int position);
}
