package f5

import androidx.fragment.app.Fragment

/** The profile screen. */
class ProfileFragment : Fragment()
