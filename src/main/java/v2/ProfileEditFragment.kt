package v2

import androidx.fragment.app.Fragment

/** The profile editing screen. */
class ProfileEditFragment : Fragment()
