package io.agora.videocall;

import android.support.v7.widget.RecyclerView;

/** Stand-in for Agora sample code's small video list spacing: no extra space. */
public class d extends RecyclerView.ItemDecoration {
}
