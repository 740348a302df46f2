package j3

import androidx.fragment.app.Fragment

/** The developer settings screen. */
class DeveloperSettingsFragment : Fragment()
