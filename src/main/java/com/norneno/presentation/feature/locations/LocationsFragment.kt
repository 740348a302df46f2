package com.norneno.presentation.feature.locations

import androidx.fragment.app.Fragment

/** The location (country and city) choice screen. */
class LocationsFragment : Fragment()
