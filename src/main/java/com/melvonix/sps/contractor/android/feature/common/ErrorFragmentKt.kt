package com.melvonix.sps.contractor.android.feature.common
