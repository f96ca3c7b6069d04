/*
 * Shows a searchable, category-grouped list of designations and lets the user pick up to three,
 * keeping the picks in a selection view model shared at activity scope. A per-fragment state
 * machine drives loading: onStart asks it to refresh while it is still in Start, and each state it
 * emits arrives in onChanged, which fills the adapter, restores earlier picks, shows errors or
 * navigates up. Taps in the list go through toggleSelection, which updates the shared view model
 * and then calls updateDisplay to redraw the list, the toolbar count and the chips. The search box
 * filters the adapter and shows or hides a no-results panel with a tappable support email.
 */
package com.melvonix.sps.contractor.android.feature.spsdesignation.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.get
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.melvonix.firmament.objectmodel.OMReference
import com.melvonix.firmament.universe.OMUniverse
import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.firmament.view.adapter.DataAdapterDecorator
import com.melvonix.sps.contractor.android.BaseFragment
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.feature.common.popFragmentStack
import com.melvonix.sps.contractor.android.feature.common.showError
import com.melvonix.sps.contractor.android.utils.emailIntent
import com.melvonix.sps.contractor.android.view.spsdesignation.decoratedWithHeader
import com.melvonix.sps.contractor.android.view.spsdesignation.forSpsDesignationList
import com.melvonix.sps.domain.model.SpsDesignation
import com.melvonix.sps.domain.model.categoryTitle
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

class SpsDesignationListFragment : BaseFragment(), Observer<SpsDesignationListStateMachine.State> {
    /**
     * Serves both as the selection cap in toggleSelection and as the number of chip slots
     * updateDisplay walks, so the chip group needs at least this many children or the indexed
     * lookup throws.
     */
    val MAX_SELECTED_DESIGNATIONS = 3

    /**
     * Scoped to the activity, so the selection outlives this fragment and is visible to other
     * fragments of the same activity.
     */
    private val designationsSelectionViewModel: SpsDesignationsSelectionViewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(SpsDesignationsSelectionViewModel::class.java)
    }

    /**
     * The also block registers this fragment as lifecycle owner and observer the first time the
     * property is read, which is normally the state check in onStart.
     */
    private val stateMachine: SpsDesignationListStateMachine by lazy {
        ViewModelProviders.of(this).get(SpsDesignationListStateMachine::class.java).also { it.observe(this, this) }
    }

    /**
     * Starts empty and is filled in onChanged; its selectedItems list is what the toolbar count
     * and the chips read.
     */
    var listAdapter: ArrayAdapter<SpsDesignation> = ArrayAdapter.forSpsDesignationList(
        items = arrayOf(),
        selectAction = { toggleSelection(it) },
        groupedBy = SpsDesignation::categoryTitle
        ).also { it.allowMultipleSelection = true }
    /**
     * The RecyclerView is given this header wrapper, so change notifications are sent through it
     * rather than through listAdapter.
     */
    private var groupedAdapter: DataAdapterDecorator<SpsDesignation> =
        listAdapter.decoratedWithHeader()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sps_designation_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.recyclerView) .apply {
            layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.VERTICAL, false)
            adapter = groupedAdapter
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            stateMachine.refresh()
        }
        // A placeholder until updateDisplay replaces it with the title that includes the selection
        // count.
        requireView().findViewById<Toolbar>(R.id.toolbar).title = "Designations"
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            stateMachine.dismiss()
        }
        requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_search)
        val toolbarWithMenu = requireView().findViewById<Toolbar>(R.id.toolbar)
        val item: MenuItem? = toolbarWithMenu.menu.findItem(R.id.action_search)
        // If the menu item has no SearchView as its action view, search is simply not wired up.
        val searchView: SearchView? = item?.actionView as? SearchView
        if (searchView != null) {
            setupSearch(searchView)
        }

        val emailSetting = OMUniverse.shared().settingsWithKey("support_email").firstOrNull()
        // Uses the first stored support_email setting, falling back to the literal when there is
        // none or its value is null.
        val emailValue = emailSetting?.value ?: "support@contractor.example"

        requireView().findViewById<TextView>(R.id.noResultsEmailTextView).apply {
            text = emailValue
        }.also {
            // The click handler reads the address back from the view's text; if emailIntent
            // returns null, nothing is started.
            requireView().findViewById<TextView>(R.id.noResultsEmailTextView).setOnClickListener {
                val context = this.context
                if (context != null) {
                    context.emailIntent(
                        requireView().findViewById<TextView>(R.id.noResultsEmailTextView).text.toString(),
                        "Request to Add Designation",
                        "Please add the following designations:"
                    )?.also { startActivity(it) }
                }
            }
        }
    }

    private fun setupSearch(searchView: SearchView) {
        searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                filterSearchQuery(query)
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                filterSearchQuery(newText)
                return true
            }
        })
    }

    private fun filterSearchQuery(query: String?) {
        // A null or blank query clears the filter, so the full list shows again.
        if (query != null && query.isNotBlank()) {
            listAdapter.searchQuery = query
        } else {
            listAdapter.searchQuery = null
        }
        groupedAdapter.notifyDataSetChanged()

        // Uses listAdapter.itemCount, not the header-decorated count, to decide whether the
        // no-results panel appears.
        if (listAdapter.itemCount == 0) {
            requireView().findViewById<ConstraintLayout>(R.id.noResultsLayout).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.noResultsLayout).visibility = View.GONE
        }
    }

    /**
     * The shared view model is checked first. Example: with three already picked, tapping a fourth
     * gives size 3 >= 3, so the fourth is dropped from the adapter's selection and the view model
     * stays at three. A null view-model value counts as size 0.
     */
    fun toggleSelection(designation: SpsDesignation) {
        OMUniverse.shared().touch(designation)
        if (designationsSelectionViewModel.designations.value?.contains(OMReference(designation)) == true) {
            designationsSelectionViewModel.remove(OMReference(designation))
        } else {
            if ((designationsSelectionViewModel.designations.value?.size ?: 0) >= MAX_SELECTED_DESIGNATIONS) {
                listAdapter.selectedItems.remove(designation)
                designationsSelectionViewModel.remove(OMReference(designation))
            } else {
                designationsSelectionViewModel.add(OMReference(designation))
            }
        }
        updateDisplay()
    }

    override fun onStart() {
        super.onStart()

        // Refreshing only from Start keeps a return to this screen from reloading data already
        // loaded.
        if (stateMachine.state is SpsDesignationListStateMachine.State.Start) {
            stateMachine.refresh()
        }
    }

    override fun onChanged(state: SpsDesignationListStateMachine.State?) {
        // Nothing to do without an activity
        if (activity == null) {
            return
        }

        // Run for every state before it is handled; the spinner is cleared here and only the
        // Loading branch turns it back on.
        popFragmentStack()
        requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false

        when (state) {
            is SpsDesignationListStateMachine.State.Start -> return
            is SpsDesignationListStateMachine.State.Loading -> requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = true
            is SpsDesignationListStateMachine.State.ShowingError -> showError(state.error)
            is SpsDesignationListStateMachine.State.Presenting -> {
                // Replaces the adapter's items, which is why the selection has to be reapplied
                // just below.
                listAdapter.setItems(state.items.toTypedArray())

                // Restore the current selection
                designationsSelectionViewModel.designations.value?.forEach {
                    // Matching is by id, so a picked reference with no item in the new list is
                    // skipped; the any check stops repeated Presenting states from selecting the
                    // same designation twice.
                    state.items.firstOrNull { selectedDesignation -> it.id == selectedDesignation.id }?.also {
                        if (!listAdapter.selectedItems.any { existingSelection -> it.id == existingSelection.id }){
                            listAdapter.selectItem(it)
                        }
                    }
                }

                updateDisplay()


            }
            is SpsDesignationListStateMachine.State.Completed -> Navigation.findNavController(requireView()).navigateUp()
            else -> {}
        }
    }

    /**
     * Example: with two picks the title reads "Designations (2/3)", chips 0 and 1 show their
     * titles and chip 2 is hidden. Children that are not Chip are skipped by the safe cast.
     */
    fun updateDisplay() {
        groupedAdapter.notifyDataSetChanged()
        requireView().findViewById<Toolbar>(R.id.toolbar).title = "Designations (${listAdapter.selectedItems.size}/${MAX_SELECTED_DESIGNATIONS})"
        for (index in 0 until MAX_SELECTED_DESIGNATIONS) {
            (requireView().findViewById<ChipGroup>(R.id.designationsChipGroup)[index] as? Chip)?.apply {
                if (listAdapter.selectedItems.size > index) {
                    val designation: SpsDesignation = listAdapter.selectedItems[index]
                    text = designation.title
                    visibility = View.VISIBLE
                    // Closing a chip removes the designation from the adapter's selection, then
                    // toggleSelection finds it in the view model and removes it there too.
                    setOnCloseIconClickListener {
                        listAdapter.selectedItems.remove(designation)
                        toggleSelection(designation)
                        updateDisplay()
                    }
                } else {
                    visibility = View.GONE
                    // Replaces the earlier listener so a hidden chip no longer removes a
                    // designation it showed before.
                    setOnCloseIconClickListener {  }
                }
            }
        }
    }
}
