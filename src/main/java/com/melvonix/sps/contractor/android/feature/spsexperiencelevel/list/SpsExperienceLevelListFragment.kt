/*
 * Shows the experience levels held by its state machine in a swipe-to-refresh list. Tapping an
 * item stores its title in a selection view model scoped to the activity, and then calls dismiss
 * after a short delay. The machine's Completed state navigates up. onStart loads the list on the
 * first start. onChanged redraws the spinner, the error, the items and the highlighted selection
 * for each state.
 */
package com.melvonix.sps.contractor.android.feature.spsexperiencelevel.list

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.melvonix.firmament.view.adapter.ArrayAdapter
import com.melvonix.sps.contractor.android.R
import com.melvonix.sps.contractor.android.feature.common.popFragmentStack
import com.melvonix.sps.contractor.android.feature.common.showError
import com.melvonix.sps.contractor.android.view.spsexperiencelevel.forSpsExperienceLevelList
import com.melvonix.sps.domain.model.SpsExperienceLevel

class SpsExperienceLevelListFragment: Fragment(), Observer<SpsExperienceLevelListStateMachine.State> {

    /**
     * Scoped to the activity, so the chosen title outlives this fragment and is shared with other
     * fragments in the same activity.
     */
    internal val experienceLevelSelectionViewModel: SpsExperienceLevelSelectionViewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(SpsExperienceLevelSelectionViewModel::class.java)
    }

    /**
     * Scoped to this fragment. The fragment registers itself as observer when this property is
     * first read, so onChanged receives nothing until then.
     */
    internal val stateMachine: SpsExperienceLevelListStateMachine by lazy {
        ViewModelProviders.of(this).get(SpsExperienceLevelListStateMachine::class.java)
            .apply { observe(this@SpsExperienceLevelListFragment, this@SpsExperienceLevelListFragment) }
    }

    /**
     * Items with a null title are ignored, and tapping the title that is already selected does
     * nothing. Otherwise the selection is updated, and dismiss runs 250 ms later on the thread
     * that created the Handler.
     */
    private var listAdapter = ArrayAdapter.forSpsExperienceLevelList(arrayOf<SpsExperienceLevel>()) {
            val title = it.title ?: return@forSpsExperienceLevelList
            if (experienceLevelSelectionViewModel.experienceLevel.value != title) {
                experienceLevelSelectionViewModel.update(title)
                Handler().postDelayed({
                    stateMachine.dismiss()
                }, 250)
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sps_experience_level_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(view.context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = listAdapter

        requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            stateMachine.refresh()
        }

        requireView().findViewById<Toolbar>(R.id.toolbar).title = "Experience Level"
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
                stateMachine.dismiss()
        }
    }

    override fun onStart() {
        super.onStart()

        // Only a machine still in Start loads data. On any later start the fragment calls back()
        // and does not reload.
        if (stateMachine.state is SpsExperienceLevelListStateMachine.State.Start) {
            stateMachine.refresh()
        } else {
            stateMachine.back()
        }
    }

    override fun onChanged(state: SpsExperienceLevelListStateMachine.State?) {
        // Stops when the fragment is detached, because the requireView calls below would throw.
        if (activity == null) return
        popFragmentStack()
        // The spinner is cleared for every state and turned back on only in the Loading branch.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
        when (state) {
            is SpsExperienceLevelListStateMachine.State.Start -> { }
            is SpsExperienceLevelListStateMachine.State.Loading -> {
                requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = true
            }
            is SpsExperienceLevelListStateMachine.State.ShowingError -> {
                showError(state.error)
            }
            is SpsExperienceLevelListStateMachine.State.Presenting -> {
                listAdapter.setItems(state.items.toTypedArray())

                // With no stored selection, the list is shown with nothing highlighted. This
                // return leaves onChanged after the items have been set.
                val title = experienceLevelSelectionViewModel.experienceLevel.value ?: return
                // If several items share the title, the first one is highlighted.
                val experienceLevel = state.items.firstOrNull {
                    (it.title ?: "") == title
                }
                experienceLevel?.let {
                    listAdapter.selectItem(it)
                }
            }
            is SpsExperienceLevelListStateMachine.State.Completed -> {
                // Reached after dismiss, either from the toolbar's navigation button or after an
                // item is tapped.
                Navigation.findNavController(requireView()).navigateUp()
            }
            else -> {}
        }
    }
}
