/*
 * Shows the signed-in user's member profile and forwards toolbar and FAB taps to
 * MemberProfileDetailStateMachine, which it observes. onCreate captures a reference to the
 * profile. onStart either starts a load or, when the user comes back from another screen, calls
 * back(). onChanged draws the profile for Loading and Presenting, and navigates for ShowingEdit
 * and ShowingSettings. The state machine is created lazily, on the first read of stateMachine, and
 * subscribes this fragment at that moment.
 */
package com.melvonix.sps.contractor.android.feature.memberprofile.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.sps.contractor.android.BaseFragment
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.view.memberprofile.MemberProfileView
import com.melvonix.sps.domain.model.MemberProfile
import com.melvonix.sps.domain.model.memberProfile
import com.google.android.material.floatingactionbutton.FloatingActionButton

class MemberProfileDetailFragment : BaseFragment(), Observer<MemberProfileDetailStateMachine.State> {

    /*
      Instatiate a view model to be controlled by the State machine. The variable is lazy since it must be after 'onCreate'
      occurs.
    */
    private val stateMachine: MemberProfileDetailStateMachine by lazy {
        // ViewModelProviders returns the same instance while this fragment's scope lives, so the
        // machine's state survives view recreation. The fragment registers itself as both
        // lifecycle owner and observer.
        ViewModelProviders.of(this).get(MemberProfileDetailStateMachine::class.java).also {

            // Observe any state changes in the state machine.
            it.observe(this, this)
        }
    }

    // Reference to the current user's member profile.
    private var memberProfileId: OMReference<MemberProfile>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If there is no current user, or the user has no member profile, memberProfileId stays
        // null and onStart never starts a load.
        val currentUser = OMUniverse.shared().currentUser

        // Use the non-reference version if possible so that it does not need to be refetched.
        currentUser?.user?.let { user ->
            user.memberProfile?.let { memberProfile ->
                memberProfileId = OMReference(memberProfile)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment.
        return inflater.inflate(R.layout.fragment_member_profile_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The title is a fixed string, not a string resource.
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = "Profile"

        // Setup the menu.
        requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_member_profile_detail)
        // Only the settings item is consumed (returns true); any other item is reported as
        // unhandled.
        requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_show_settings -> {
                    stateMachine.showSettings()
                    true
                }
                else -> false
            }
        }

        // Setup the FAB.
        requireView().findViewById<FloatingActionButton>(R.id.editButton).setOnClickListener {
            // The machine acts on this only while Presenting, so taps during loading or an error
            // are ignored.
            stateMachine.showEdit()
        }
    }

    override fun onStart() {
        super.onStart()

        // Start beginning state when coming into the view the first time.
        if (stateMachine.state is MemberProfileDetailStateMachine.State.Start) {
            // The first read of stateMachine above creates the machine, which begins in Start, so
            // a fresh screen loads the profile. With a null id, nothing happens and the screen
            // stays empty.
            memberProfileId?.let { itemId ->
                stateMachine.refresh(itemId)
            }
        } else {
            // Any state other than Start means the fragment is returning from another screen.
            // back() turns ShowingEdit into Presenting plus a reload, turns ShowingSettings into
            // Presenting, and does nothing for other states.
            stateMachine.back()
        }
    }

    override fun onChanged(state: MemberProfileDetailStateMachine.State?) {
        // Skips all handling once the fragment has no activity, so requireView and navigation are
        // not reached while detached.
        activity ?: return

        when (state) {
            is MemberProfileDetailStateMachine.State.Start -> {

            }
            is MemberProfileDetailStateMachine.State.Loading -> {
                // While loading, if the reference already yields an object, it is drawn at once so
                // the screen is not blank during the fetch.
                state.itemId.actualObject?.let {
                    display(it)
                }
            }
            is MemberProfileDetailStateMachine.State.Presenting -> {
                display(state.item)
            }
            is MemberProfileDetailStateMachine.State.ShowingEdit -> {
                val direction =
                    MemberProfileDetailFragmentDirections.actionMemberProfileDetailFragmentToMemberProfileEditFragment()

                // The state stays ShowingEdit after navigating. When this fragment starts again,
                // onStart calls back() to return to Presenting.
                Navigation.findNavController(requireView().findViewById<CoordinatorLayout>(R.id.rootView))
                    .navigate(direction)
            }
            is MemberProfileDetailStateMachine.State.ShowingSettings -> {
                val direction =
                    MemberProfileDetailFragmentDirections.actionMemberProfileDetailFragmentToMemberProfileSettingsMenuFragment()

                Navigation.findNavController(requireView().findViewById<CoordinatorLayout>(R.id.rootView))
                    .navigate(direction)
            }
            is MemberProfileDetailStateMachine.State.ShowingError -> {

            }
            is MemberProfileDetailStateMachine.State.Completed -> {

            }
            else -> {}
        }
    }

    private fun display(item: MemberProfile) {
        // The view is looked up again on every call rather than being held in a field.
        requireView().findViewById<MemberProfileView>(R.id.memberProfileView)?.configure(item)
    }
}
