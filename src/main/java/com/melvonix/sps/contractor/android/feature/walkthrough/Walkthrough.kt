/*
 * Holds the icon, title and message of one walkthrough page.
 */
package com.melvonix.sps.contractor.android.feature.walkthrough

import android.graphics.drawable.Drawable

class Walkthrough(val icon: Drawable, val title: String, val message: String)
