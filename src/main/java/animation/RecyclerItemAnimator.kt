package animation

import androidx.recyclerview.widget.DefaultItemAnimator

/** The lists' item animator: rows fade in and out, and move to their new places. */
class RecyclerItemAnimator : DefaultItemAnimator()
