package s4

import androidx.fragment.app.Fragment

/** The notifications screen. */
class NotificationsFragment : Fragment()
