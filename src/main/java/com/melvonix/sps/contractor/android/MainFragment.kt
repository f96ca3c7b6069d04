package com.melvonix.sps.contractor.android

import android.content.Context

/**
 * Kept in private preferences under one fixed file name; reads 0 when never set. Needs an attached
 * fragment.
 */
var MainFragment.pendingOffersCount: Int
    get() = requireContext().getSharedPreferences("com.melvonix.sps.contractor.android.utils.SpsJobOffer", Context.MODE_PRIVATE).getInt("pendingCount", 0)
    set(value) {
        requireContext().getSharedPreferences("com.melvonix.sps.contractor.android.utils.SpsJobOffer", Context.MODE_PRIVATE).edit().putInt("pendingCount", value).apply()
    }
