package l3

import androidx.fragment.app.Fragment

/** The reviews screen. */
class ReviewsFragment : Fragment()
