/*
 * Shows a refreshable list of languages and lets the user pick up to five of them. The picked
 * titles are kept in a selection view model shared with the host activity. Loading runs through a
 * fragment-scoped state machine: onStart starts the first refresh, and each state change comes
 * back through onChanged, which drives the spinner, errors, the list and leaving the screen. Row
 * clicks go to toggleSelection, which keeps the stored titles and the adapter's selection in step.
 */
package com.melvonix.sps.contractor.android.feature.spslanguage.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.sps.contractor.android.BaseFragment
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.feature.common.popFragmentStack
import com.melvonix.sps.contractor.android.feature.common.showError
import com.melvonix.sps.contractor.android.view.spslanguage.forSpsLanguageList
import com.melvonix.sps.domain.model.SpsLanguage

class SpsLanguageListFragment : BaseFragment(), Observer<SpsLanguageListStateMachine.State> {

    /** Maximum number of languages that can be selected */
    val MAX_SELECTED_LANGUAGES = 5

    /** Parent activity and child fragment share the same view model */
    private val languagesSelectionViewModel: SpsLanguagesSelectionViewModel by lazy { ViewModelProviders.of(requireActivity()).get(SpsLanguagesSelectionViewModel::class.java) }

    /** State */
    private val stateMachine: SpsLanguageListStateMachine by lazy {
        val machine = ViewModelProviders.of(this).get(SpsLanguageListStateMachine::class.java)
        // Registers this fragment as both lifecycle owner and observer; because the property is
        // lazy this happens once, on first use, which at the latest is onStart.
        machine.observe(this, this)
        machine
    }

    /** List Adapter */
    private var listAdapter: ArrayAdapter<SpsLanguage> =  ArrayAdapter.forSpsLanguageList(emptyArray<SpsLanguage>()) { toggleSelection(it) }.apply { this.allowMultipleSelection = true }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sps_language_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        /** RecyclerView. */
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = listAdapter

        /** SwipeRefreshLayout. */
        requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener { stateMachine.refresh() }

        /** Toolbar. */
        requireView().findViewById<Toolbar>(R.id.toolbar).title = "Languages"
        // Back navigation and the done item both call dismiss, which only leaves the screen once
        // the list is presenting.
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { stateMachine.dismiss() }

        /** Menu Item. */
        requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_done)
        requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_done -> stateMachine.dismiss()
                else -> {}
            }
            // Returning true marks every menu click as handled, including ids other than done.
            true
        }
    }

    /**
     * Code to execute when a selectable entry is clicked.
     */
    private fun toggleSelection(language: SpsLanguage) {
        // Check if language being added exists in a view model.
        if (languagesSelectionViewModel.languages.value?.contains(language.title) == true) {
            // A title that is already stored means a deselect; a null title is passed as an empty
            // string, which the view model ignores as blank.
            languagesSelectionViewModel.remove(language.title ?: "")
        } else {
            // Check if the current exists reached the limit.
            if ((languagesSelectionViewModel.languages.value?.size ?: 0) >= MAX_SELECTED_LANGUAGES) {
                // With five or more titles stored, the new pick is refused: the language is taken
                // out of the adapter's selected items and the stored list stays without it.
                listAdapter.selectedItems.remove(language)
                languagesSelectionViewModel.remove(language.title ?: "")
            } else {
                languagesSelectionViewModel.add(language.title ?: "")
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Only the Start state loads, so coming back to a list that is already presented or failed
        // does not reload it; pull-to-refresh covers those cases.
        when (stateMachine.state) {
            is SpsLanguageListStateMachine.State.Start -> stateMachine.refresh()
            else -> {}
        }
    }

    override fun onChanged(state: SpsLanguageListStateMachine.State?) {
        // If the fragment is no longer attached to an activity, the whole update is skipped.
        activity?.run {
            this@SpsLanguageListFragment.popFragmentStack()

            /** SwipeRefreshLayout. */
            requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false

            // The spinner is cleared above for every state, so only Loading turns it back on.
            when (state) {

                is SpsLanguageListStateMachine.State.Start -> {}

                is SpsLanguageListStateMachine.State.Loading -> requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = true

                is SpsLanguageListStateMachine.State.ShowingError -> this@SpsLanguageListFragment.showError(state.error)

                is SpsLanguageListStateMachine.State.Presenting -> {
                    listAdapter.setItems(state.items.toTypedArray())
                    // After the items are replaced, the stored titles are matched back to items by
                    // title to restore their selection; stored titles with no matching item are
                    // skipped.
                    languagesSelectionViewModel.languages.value?.forEach { languageTitle ->
                        state.items.find { (it.title ?: "") == languageTitle }?.let { language ->
                            listAdapter.selectItem(language)
                        }
                    }
                }

                is SpsLanguageListStateMachine.State.Completed -> Navigation.findNavController(requireView()).navigateUp()
                else -> {}
            }

        }
    }
}
