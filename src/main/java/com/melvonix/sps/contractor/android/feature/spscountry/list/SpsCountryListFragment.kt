/*
 * Shows a searchable, pull-to-refresh list of countries, lets the user pick one, and closes after
 * the pick. A per-fragment state machine drives what is shown: a spinner while Loading, an error
 * in ShowingError, the rows in Presenting, and navigating up in Completed. The chosen title goes
 * into a view model scoped to the activity. Its current value is also read back to highlight the
 * matching row and scroll to it. Search text changes only the adapter's query and the
 * empty-results panel, never the state machine.
 */
package com.melvonix.sps.contractor.android.feature.spscountry.list

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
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
import com.melvonix.sps.contractor.android.view.spscountry.forSpsCountryList

class SpsCountryListFragment : BaseFragment(), Observer<SpsCountryListStateMachine.State> {

    /**
     * Scoped to the activity rather than the fragment, so the chosen title outlives this screen
     * and is the same instance any fragment of that activity obtains.
     */
    private val countrySelectionViewModel: SpsCountrySelectionViewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(SpsCountrySelectionViewModel::class.java)
    }

    /**
     * The first access both creates the machine and subscribes this fragment to it, so onChanged
     * receives nothing until this property is touched, which onStart does.
     */
    private val stateMachine: SpsCountryListStateMachine by lazy {
        val viewModel = ViewModelProviders.of(this).get(SpsCountryListStateMachine::class.java)
        viewModel.observe(this, this)
        return@lazy viewModel
    }

    /**
     * A row with a null title, or with the title already stored, is ignored. A new pick is stored
     * at once, and dismiss runs 250 ms later. Because dismiss acts only in Presenting, the screen
     * stays open if a refresh has moved the machine to Loading in the meantime.
     */
    private var listAdapter = ArrayAdapter.forSpsCountryList(emptyArray(), selectAction = {
        it.title?.let { title ->
            if (title != countrySelectionViewModel.country.value) {
                countrySelectionViewModel.update(title)
                Handler().postDelayed({ stateMachine.dismiss() }, 250)
            }
        }
    })

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sps_country_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(view.context)

        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = listAdapter

        requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            stateMachine.refresh()
        }

        // The toolbar title comes from the navigation arguments when there are any; without
        // arguments it falls back to the fixed text.
        arguments?.let {
            val fragmentArgs = SpsCountryListFragmentArgs.fromBundle(it)
            requireView().findViewById<Toolbar>(R.id.toolbar).title = fragmentArgs.title
        } ?: run {
            requireView().findViewById<Toolbar>(R.id.toolbar).title = "Country"
        }

        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            stateMachine.dismiss()
        }

        requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_search)

        // Search View
        (requireView().findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search)?.actionView as? SearchView)?.let {

            setupSearch(it)
        }
    }

    override fun onStart() {
        super.onStart()

        // Only the initial Start state triggers a load. A machine retained in Presenting or
        // ShowingError keeps its data until the user pulls to refresh.
        when (stateMachine.state) {
            is SpsCountryListStateMachine.State.Start -> stateMachine.refresh()
            else -> {
            }
        }
    }

    private fun setupSearch(searchView: SearchView) {
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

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

    /**
     * Null or blank text clears the filter. The no-results panel then follows the adapter's
     * itemCount as it stands right after the change.
     */
    private fun filterSearchQuery(query: String?) {

        if (query.isNullOrBlank()) {
            listAdapter.searchQuery = null
        } else {
            listAdapter.searchQuery = query
        }

        listAdapter.notifyDataSetChanged()

        if (listAdapter.itemCount == 0) {
            requireView().findViewById<ConstraintLayout>(R.id.noResultsLayout).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.noResultsLayout).visibility = View.GONE
        }
    }

    override fun onChanged(state: SpsCountryListStateMachine.State?) {
        // Updates are skipped once the fragment has no activity.
        if (activity != null) {

            popFragmentStack()

            // The spinner is cleared first and set again only for Loading, so every other state
            // ends any refresh indicator.
            requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false

            when (state) {
                is SpsCountryListStateMachine.State.Start -> {
                }
                is SpsCountryListStateMachine.State.Loading -> requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = true
                is SpsCountryListStateMachine.State.ShowingError -> showError(state.error)
                is SpsCountryListStateMachine.State.Presenting -> {
                    listAdapter.setItems(state.items.toTypedArray())
                    countrySelectionViewModel.country.value?.let {

                        // The match is by title, with a null item title compared as the empty
                        // string, and the first match wins. For example, a stored "France" selects
                        // the first row titled "France".
                        val selectedListItem = state.items.firstOrNull { item ->
                            (item.title ?: "") == it
                        }
                        selectedListItem?.let { item ->
                            listAdapter.selectItem(item)

                            //Automatic scroll to selected item
                            val index = state.items.indexOf(item)
                            // Index 0 is already at the top, so no scroll is needed there. The
                            // item came from this same list, so the index is never -1.
                            if (index > 0) requireView().findViewById<RecyclerView>(R.id.recyclerView).smoothScrollToPosition(index)
                        }
                    }
                }
                is SpsCountryListStateMachine.State.Completed -> {
                    // Completed closes this screen by moving up the navigation stack.
                    Navigation.findNavController(requireView()).navigateUp()
                }
                else -> {}
            }
        }
    }
}
