package com.norneno.presentation.feature.auth

import androidx.fragment.app.Fragment

/** The login screen. */
class LoginFragment : Fragment()
