/*
 * Shows the contractor's availability and its freshness, and lets them refresh it or mark
 * themselves unavailable until a chosen date. The fragment observes a ViewModel state machine, and
 * `onChanged` renders each state it emits. States cover loading, showing the profile, errors, the
 * date picker and navigation to CV upload. User actions (the refresh button, the availability
 * switch, pull-to-refresh and the picker) are forwarded back to the state machine rather than
 * changing the UI directly. The lazy `stateMachine` property is first touched in `onStart`, which
 * also subscribes this fragment to its states.
 */
package com.melvonix.sps.contractor.android.feature.home.availability

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.melvonix.firmament.domain.endOfDay
import com.melvonix.firmament.domain.startOfDay
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.sps.contractor.android.BaseFragment
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.feature.common.popFragmentStack
import com.melvonix.sps.contractor.android.feature.common.showError
import com.melvonix.sps.contractor.android.utils.Reminder
import com.melvonix.sps.contractor.android.view.memberprofile.MemberProfileView
import com.melvonix.sps.domain.formatted
import com.melvonix.sps.domain.model.MemberProfile
import com.melvonix.sps.domain.model.isAvailable
import kotlinx.android.synthetic.main.fragment_availability_menu.*
import java.util.Calendar
import java.util.Date
import kotlin.math.roundToInt

class AvailabilityMenuFragment : BaseFragment(), Observer<AvailabilityMenuStateMachine.State> {

    /**
     * Lazy, so the ViewModel is fetched and `observe` is called with this fragment as both
     * arguments only once, on first access.
     */
    private val stateMachine: AvailabilityMenuStateMachine by lazy {
        ViewModelProviders.of(this).get(AvailabilityMenuStateMachine::class.java).apply {
            observe(this@AvailabilityMenuFragment, this@AvailabilityMenuFragment)
        }
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_availability_menu, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With the switch on, the button reports availability from the start of today; with it
        // off, it asks for the unavailable-until picker instead.
        requireView().findViewById<ImageButton>(R.id.refreshAvailabilityButton).setOnClickListener {
            if (availabilitySwitch.isChecked) {
                stateMachine.updateAvailability(Date().startOfDay())
            } else {
                stateMachine.showUnavailableUntilPicker()
            }
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            stateMachine.refresh()
        }
    }

    override fun onStart() {
        super.onStart()

        // Start and Presenting both trigger a reload; any other state left over in the ViewModel
        // is handed to `back()` instead of being re-rendered.
        when (stateMachine.state) {
            is AvailabilityMenuStateMachine.State.Start -> stateMachine.refresh()
            is AvailabilityMenuStateMachine.State.Presenting -> stateMachine.refresh()
            else -> {
                stateMachine.back()
            }
        }
    }

    override fun onChanged(state: AvailabilityMenuStateMachine.State?) {
        // States may arrive after the fragment has been detached; nothing is rendered then.
        if (activity == null) {
            return
        }
        popFragmentStack()

        when (state) {
            is AvailabilityMenuStateMachine.State.Loading -> {
                swipeRefreshLayout.isRefreshing = true

            }

            is AvailabilityMenuStateMachine.State.Presenting -> {
                swipeRefreshLayout.isRefreshing = false
                displayItem(state.profile)

                // The reminder is only rescheduled when the profile has a last-updated date and
                // the state asks for it.
                if (state.profile.availabilityLastUpdated != null && state.shouldRescheduleReminder) {
                    Reminder.scheduleAvailabilityRepeating(requireContext(), state.profile)
                }

                // The listener is removed before setting `isChecked`, so syncing the switch to the
                // profile does not itself call `updateAvailability` or open the picker; it is
                // reattached afterwards.
                availabilitySwitch.setOnCheckedChangeListener(null)
                availabilitySwitch.isChecked = state.profile.isAvailable
                availabilitySwitch.setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) {
                        stateMachine.updateAvailability(Date().startOfDay())
                    } else {
                        stateMachine.showUnavailableUntilPicker()
                    }
                }
            }

            is AvailabilityMenuStateMachine.State.ShowingProfileError -> {
                showError(state.error) { stateMachine.retry() }
            }

            is AvailabilityMenuStateMachine.State.ShowingMissingVitaError -> {
                // The positive button has no handler of its own and just dismisses the dialog. The
                // dismiss listener then moves on to CV upload, and since the dialog is not
                // cancelable, dismissing it is the way out.
                AlertDialog.Builder(requireContext())
                    .setCancelable(false)
                    .setTitle("Missing CV")
                    .setMessage(state.error.localizedMessage)
                    .setPositiveButton("Upload CV", null)
                    .setOnDismissListener { stateMachine.showUploadCV() }
                    .show()
            }

            is AvailabilityMenuStateMachine.State.ShowingUnavailableUntilDatePicker -> {
                pickUnavailableUntilDate(state.profile)
            }

            is AvailabilityMenuStateMachine.State.Completed -> {
                // nothing needs to be done
            }

            is AvailabilityMenuStateMachine.State.LinkToUploadCV -> {
                val directions = AvailabilityMenuFragmentDirections.actionAvailabilityMenuFragmentToSpsVitaMenuFragment()
                Navigation.findNavController(requireView()).navigate(directions)
            }
            else -> {}
        }
    }

    private fun displayItem(profile: MemberProfile) {
        requireView().findViewById<MemberProfileView>(R.id.memberProfileView).configure(profile)

        val lastUpdatedDate = profile.availabilityLastUpdated

        // The profile counts as "Available" only when `isAvailable` is true and a last-updated
        // date exists; otherwise the "Not Available" branch is shown.
        if (profile.isAvailable && lastUpdatedDate != null) {
            availabilityStatusTextView.text = "Available"
            // Both thresholds come from shared settings and fall back to 4 and 7 days when the key
            // is missing or not an integer.
            val daysBeforeWarning = (OMUniverse.shared().settingsWithKey("days_before_warning").firstOrNull()?.value?.toIntOrNull()) ?: 4
            val daysBeforeStale = (OMUniverse.shared().settingsWithKey("days_before_stale").firstOrNull()?.value?.toIntOrNull()) ?: 7
            // Both times are truncated to the start of day before dividing by milliseconds per
            // day, so this counts calendar days. For example, an update yesterday at 23:00 viewed
            // today at 08:00 gives 1.
            val daysSinceLastUpdated = ((Date().startOfDay().time - lastUpdatedDate.startOfDay().time) / (24*60*60*1000)).toInt()
            // With the default thresholds, 0–3 days shows the positive colour, 4–6 the warning
            // colour, and 7 or more the negative colour.
            if (daysSinceLastUpdated >= daysBeforeStale) {
                availabilityStatusTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorStateNegative))
                freshnessMessageTextView.text = "Be higher in employer search rankings by hitting the freshness button daily."
            } else if (daysSinceLastUpdated >= daysBeforeWarning) {
                availabilityStatusTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorStateWarning))
                freshnessMessageTextView.text = "Orange means you are lower in employer search rankings. Be more visible to employers by hitting the freshness button daily."
            } else {
                availabilityStatusTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorStatePositive))
                freshnessMessageTextView.text = "You are now high in the employer search rankings. Keep updating daily."
            }

            // `<= 0` also covers a last-updated date later than today.
            lastUpdatedTextView.text = if(daysSinceLastUpdated <= 0) {
                "updated today"
            } else {
                "last updated $daysSinceLastUpdated ${if (daysSinceLastUpdated > 1) "days" else "day"} ago"
            }

            // The fraction falls linearly from 1 toward a floor of 0.025. With a stale threshold
            // of 7, three days gives 1 − 3/7 ≈ 0.571, so progress is 57; seven or more days gives
            // 0.025, so progress is 3.
            val freshnessFactor = Math.max(0.025, 1 - daysSinceLastUpdated * 1.0 / daysBeforeStale)
            // The ring reuses whichever status colour was just chosen.
            availabilityProgressView.progressColor = availabilityStatusTextView.currentTextColor
            availabilityProgressView.progress = (freshnessFactor * 100).roundToInt()
        } else {
            availabilityStatusTextView.text = "Not Available"
            availabilityStatusTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorBrownishGrey))
            availabilityProgressView.progress = 0
            // Shows "---" when the profile has no `availableFrom` date.
            lastUpdatedTextView.text = "until ${profile.availableFrom?.formatted() ?: "---"}"
            freshnessMessageTextView.text = "Keep your availability fresh so that\n employers can find you."
        }
    }

    private fun pickUnavailableUntilDate(profile: MemberProfile) {
        val calendar = Calendar.getInstance()
        // The picker opens on the current `availableFrom` date, or today if there is none.
        calendar.time = profile.availableFrom ?: Date().startOfDay()
        val datePickerDialog = DatePickerDialog(requireContext(), DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            val calendar = Calendar.getInstance()
            calendar.set(year, month, dayOfMonth)
            stateMachine.updateAvailability(calendar.time.endOfDay())
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        datePickerDialog.setTitle("Not Available Until")
        // The dialog cannot be dismissed by back press or an outside tap.
        datePickerDialog.setCancelable(false)

        // Falls back to 90 days when the setting is missing or not numeric.
        val maxUnavailableDays = (OMUniverse.shared().settingsWithKey("max_unavailable_days").firstOrNull()?.value?.toLongOrNull()) ?: 90L
        // Only dates from tomorrow up to the configured maximum can be picked
        datePickerDialog.datePicker.minDate = Date().startOfDay().time + 24 * 60 * 60 * 1000
        // The range is counted from tomorrow, so with the default of 90 the last selectable day is
        // 91 days after today. The arithmetic is done in `Long` because `maxUnavailableDays` is a
        // `Long`.
        datePickerDialog.datePicker.maxDate = datePickerDialog.datePicker.minDate + maxUnavailableDays * 86400 * 1000
        datePickerDialog.show()
    }
}
