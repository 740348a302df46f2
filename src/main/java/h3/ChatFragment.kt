package h3

import androidx.fragment.app.Fragment

/** The support chat screen. */
class ChatFragment : Fragment()
