/*
 * Derives display values from a job offer: a two-way status label and an expiry check.
 */
@file:JvmName("SpsJobOfferKt")

package com.melvonix.sps.domain.model

import java.util.Date

val SpsJobOffer.recentStatusTitle: String? get() {
    return if (this.offerStatus is SpsJobOffer.OfferStatus.Accepted) {
        "Accepted"
    } else {
        "Others"
    }
}

val SpsJobOffer.hasExpired: Boolean get() {
    // A missing expiry date counts as not expired.
    return this.expireAt?.before(Date()) ?: false
}
