/*
 * Lets a member complete or edit their profile, and draws the screen from the states that
 * ProfileSetupStateMachine emits. onCreate reads an optional profile id, and onStart either loads
 * or presents the profile, or resumes the state machine with back(). Taps on the designation,
 * nationality and experience fields ask the state machine to show a list, and the Showing* states
 * it emits navigate to that list. Values chosen there come back through activity-scoped selection
 * view models, whose observers pass them to the matching select call. Save validates the form
 * before handing its model to saveChanges, and both the toolbar's navigation icon and the system
 * back press call dismiss().
 */
package com.melvonix.sps.contractor.android.feature.profile.setup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.feature.common.hideSoftInputKeyboard
import com.melvonix.sps.contractor.android.feature.common.popFragmentStack
import com.melvonix.sps.contractor.android.feature.common.showError
import com.melvonix.sps.contractor.android.feature.common.showLoading
import com.melvonix.sps.contractor.android.feature.profile.setup.ProfileSetupStateMachine.State
import com.melvonix.sps.contractor.android.feature.spscountry.list.SpsCountrySelectionViewModel
import com.melvonix.sps.contractor.android.feature.spsdesignation.list.SpsDesignationsSelectionViewModel
import com.melvonix.sps.contractor.android.feature.spsexperiencelevel.list.SpsExperienceLevelSelectionViewModel
import com.melvonix.sps.contractor.android.view.form.StringForm
import com.melvonix.sps.contractor.android.view.memberprofile.MemberProfileForm
import com.melvonix.sps.domain.model.MemberProfile
import com.google.android.material.button.MaterialButton
import java.util.UUID

class ProfileSetupFragment : Fragment(), Observer<State> {

    /**
     * Stays null when no usable id was passed, and onStart then presents a new profile for the
     * current user instead of refreshing one.
     */
    private var profileId: OMReference<MemberProfile>? = null
    /**
     * Scoped to the activity rather than this fragment, so the list fragments reached by
     * navigation can get the same instance and hand their selection back.
     */
    private val countrySelectionViewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(SpsCountrySelectionViewModel::class.java)
    }
    private val designationsSelectionViewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(SpsDesignationsSelectionViewModel::class.java)
    }
    private val experienceLevelSelectionViewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(SpsExperienceLevelSelectionViewModel::class.java)
    }

    /**
     * The first access calls observe with this fragment as both arguments, which connects
     * onChanged to the state machine. That first access happens in onStart at the latest.
     */
    private val stateMachine: ProfileSetupStateMachine by lazy {
        val vm = ViewModelProviders.of(this).get(ProfileSetupStateMachine::class.java)
        vm.observe(this, this)
        vm
    }

    private val backPressedCallback by lazy {
        object: OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                stateMachine.dismiss()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { args ->
            val safeArgs = ProfileSetupFragmentArgs.fromBundle(args)
            // A missing or blank id leaves profileId null, so onStart presents a new profile. A
            // non-blank value that is not a valid UUID makes fromString throw.
            this.profileId = safeArgs.profileId?.takeIf { it.isNotBlank() }?.let {
                OMReference(UUID.fromString(it), MemberProfile::class)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_profile_setup, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Toolbar>(R.id.toolbar).title = "Complete Your Profile"
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { stateMachine.dismiss() }
        requireView().findViewById<MaterialButton>(R.id.saveButton).setOnClickListener { save() }
        // The form's current model, which may be null, goes to the state machine with the request.
        requireView().findViewById<FrameLayout>(R.id.designationsLayout).setOnClickListener {
            stateMachine.showDesignationsList(requireView().findViewById<MemberProfileForm>(R.id.memberProfileForm)?.model())
        }
        // The LiveData is observed with the activity as lifecycle owner, so observers outlive this
        // fragment's view. Removing them first stops a recreated view from stacking a second
        // observer, which would call selectDesignations once per observer.
        designationsSelectionViewModel.designations.removeObservers(requireActivity())
        designationsSelectionViewModel.designations.observe(requireActivity(), Observer { designations ->
            stateMachine.selectDesignations(designations)
        })
        requireView().findViewById<FrameLayout>(R.id.nationalityLayout).setOnClickListener {
            // Seeds the country view model with the nationality text shown, or an empty string
            // when that form is missing, before the list opens.
            countrySelectionViewModel.update(requireView().findViewById<StringForm>(R.id.nationalityStringForm)?.model() ?: "")
            stateMachine.showNationalityList(requireView().findViewById<MemberProfileForm>(R.id.memberProfileForm)?.model())
        }
        countrySelectionViewModel.country.removeObservers(requireActivity())
        countrySelectionViewModel.country.observe(requireActivity(), Observer { country ->
            stateMachine.selectNationality(country)
        })
        requireView().findViewById<FrameLayout>(R.id.experienceLevelLayout).setOnClickListener {
            stateMachine.showExperienceList(requireView().findViewById<MemberProfileForm>(R.id.memberProfileForm)?.model())
        }
        experienceLevelSelectionViewModel.experienceLevel.removeObservers(requireActivity())
        experienceLevelSelectionViewModel.experienceLevel.observe(requireActivity(), Observer { experienceLevel ->
            stateMachine.selectExperienceLevel(experienceLevel)
        })
    }

    override fun onStart() {
        super.onStart()

        // Start means nothing has loaded yet, so the profile is fetched when an id was passed;
        // without one, a new profile for the current user is presented. Any other state means the
        // fragment is restarting, for example after returning from a selection list, so back() is
        // called instead of reloading.
        when (stateMachine.state) {
            is State.Start -> profileId?.let { stateMachine.refresh(it) } ?: OMUniverse.shared().currentUser?.user?.let { stateMachine.present(MemberProfile(it)) }
            else -> stateMachine.back()
        }
        // Added on every start and removed in onStop, so the callback is registered at most once
        // and only while the fragment is started.
        requireActivity().onBackPressedDispatcher.addCallback(backPressedCallback)
    }

    override fun onStop() {
        super.onStop()

        backPressedCallback.remove()
    }

    override fun onChanged(state: State?) {
        // A state can arrive while no activity is attached; the requireView and requireContext
        // calls below would then throw, so it is ignored.
        this.activity ?: return

        // Runs before every state is handled, including Start.
        popFragmentStack()

        when (state) {
            is State.Start -> {}
            is State.Loading -> showLoading()
            is State.Presenting -> {
                requireView().findViewById<MemberProfileForm>(R.id.memberProfileForm)?.configure(state.item)
                // Shows the designation titles as one comma-separated string; for example, titles
                // "Welder" and "Rigger" give "Welder, Rigger".
                requireView().findViewById<StringForm>(R.id.designationsStringForm)?.configure(state.item.designations.map { it.actualObject?.title }.joinToString(", "))
                // Pushes the loaded values into the shared selection view models so each list
                // opens on the current choice. A null nationality or experience level becomes an
                // empty string.
                designationsSelectionViewModel.update(state.item.designations.toMutableList())
                countrySelectionViewModel.update(state.item.nationality ?: "")
                experienceLevelSelectionViewModel.update(state.item.experienceLevel ?: "")
            }
            is State.ShowingDesignationList -> {
                hideSoftInputKeyboard()
                val action = ProfileSetupFragmentDirections.actionProfileSetupFragmentToSpsDesignationListFragment()
                Navigation.findNavController(requireView()).navigate(action)
            }
            is State.ShowingNationalityList -> {
                hideSoftInputKeyboard()
                val action = ProfileSetupFragmentDirections.actionProfileSetupFragmentToSpsCountryListFragment("Nationality")
                Navigation.findNavController(requireView()).navigate(action)
            }
            is State.ShowingExperienceList -> {
                val action = ProfileSetupFragmentDirections.actionProfileSetupFragmentToSpsExperienceLevelListFragment()
                Navigation.findNavController(requireView()).navigate(action)
            }
            is State.Saving -> showLoading()
            is State.ShowingError -> showError(state.error) {
                stateMachine.back()
            }
            is State.ShowingSetupRequiredError -> {
                // The dialog can't be cancelled, so the user must either go back to the form with
                // Continue or call logout.
                AlertDialog.Builder(requireContext()).let {
                    it.setCancelable(false)
                    it.setTitle("Incomplete Profile")
                    it.setMessage(state.error.localizedMessage)
                    it.setPositiveButton("Continue") { dialog, which ->
                        dialog.dismiss()
                        stateMachine.back()
                    }
                    it.setNegativeButton("Logout") { dialog, which ->
                        dialog.dismiss()
                        stateMachine.logout()
                    }
                    it.show()
                }
            }
            is State.Completed -> Navigation.findNavController(requireView().findViewById<CoordinatorLayout>(R.id.rootView)).navigateUp()
            else -> {}
        }
    }

    private fun save() {
        // The keyboard is hidden before validation, so it closes even when the save is rejected.
        hideSoftInputKeyboard()

        // An invalid form stops here and saveChanges is not called. A null model below is skipped
        // the same way.
        if (!requireView().findViewById<MemberProfileForm>(R.id.memberProfileForm).isValid()) return

        requireView().findViewById<MemberProfileForm>(R.id.memberProfileForm).model()?.let {
            stateMachine.saveChanges(it)
        }
    }
}
