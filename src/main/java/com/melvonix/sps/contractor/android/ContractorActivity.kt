/*
 * Hosts the contractor layout and carries the shared OMUniverse state across activity recreation
 * through the instance-state bundle. The title overrides copy every title change to the support
 * action bar as well.
 */
package com.melvonix.sps.contractor.android

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.melvonix.firmament.universe.OMUniverse

class ContractorActivity : AppCompatActivity() {

    /**
     * MainFragment matches intents against these actions for offer broadcasts and for opening the
     * offers tab from a notification.
     */
    companion object {
        const val ACTION_RESPOND_TO_JOB_OFFER = "com.melvonix.sps.contractor.android.action.ACTION_RESPOND_TO_JOB_OFFER"
        const val ACTION_RECEIVED_JOB_OFFER_NOTIFICATION = "com.melvonix.sps.contractor.android.action.ACTION_RECEIVED_JOB_OFFER_NOTIFICATION"
        const val ACTION_OPEN_JOB_OFFER_NOTIFICATION = "com.melvonix.sps.contractor.android.action.ACTION_OPEN_JOB_OFFER_NOTIFICATION"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This branch runs only on recreation, and the restore happens before setContentView
        // inflates the layout.
        if (savedInstanceState != null) {
            OMUniverse.shared().onRestoreInstanceState(savedInstanceState)
        }
        setContentView(R.layout.activity_contractor)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        OMUniverse.shared().onSaveInstanceState(outState)
    }

    override fun setTitle(title: CharSequence?) {
        super.setTitle(title)
        // If there is no support action bar, only the window title changes.
        supportActionBar?.title = title
    }

    override fun setTitle(titleId: Int) {
        super.setTitle(titleId)
        supportActionBar?.title = getString(titleId)
    }
}
