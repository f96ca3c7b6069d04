/*
 * Adds Fragment helpers for managing child fragments, showing overlays and dialogs, hiding the
 * keyboard and opening links. Loading and error overlays go into the receiver's
 * childFragmentManager over a container view, by default R.id.rootView. They are taken out again
 * by remove or the pop helpers on that same manager. Removals use commitAllowingStateLoss, while
 * additions use commit.
 */
package com.melvonix.sps.contractor.android.feature.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.inputmethod.InputMethodManager
import androidx.annotation.IdRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.melvonix.sps.contractor.android.MainFragment
import com.melvonix.sps.contractor.android.R

/**
 * Returns the MainFragment only when the receiver sits directly in a NavHostFragment that is
 * itself a child of MainFragment; any other nesting gives null.
 */
fun Fragment.findMainFragment(): MainFragment? {
    return parentFragment?.let { nav ->
        if (nav is NavHostFragment) {
            nav.parentFragment as? MainFragment
        } else {
            null
        }
    }
}

/**
 * The tag defaults to the child's simple class name and also names the back-stack entry when
 * addToBackStack is true.
 */
fun Fragment.addChildFragment(child: Fragment, @IdRes viewId: Int, tag: String? = child::class.simpleName, addToBackStack: Boolean = false) {
    val transaction = childFragmentManager
        .beginTransaction()
        .add(viewId, child, tag)
    if (addToBackStack) {
        transaction.addToBackStack(tag)
    }
    transaction.commit()
}

/**
 * Removes the fragment only if it is currently a child of the receiver. The state-loss commit lets
 * this run even after the state has been saved.
 */
fun Fragment.remove(fragment: Fragment) {
    childFragmentManager.fragments.firstOrNull { it == fragment }?.let {
        childFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
    }
}

/**
 * Removes the last fragment in the child manager's list and returns it, or returns null when there
 * are no children.
 */
fun Fragment.popChildFragment(): Fragment? {
    return childFragmentManager.fragments.lastOrNull()?.let {
        childFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
        it
    }
}

fun Fragment.popFragmentStack(): Fragment? {
    return childFragmentManager.fragments.lastOrNull()?.let {
        // Like popChildFragment, except that it returns null without removing anything when the
        // last entry is the receiver itself.
        if (it != this) {
            childFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
            it
        } else {
            null
        }
    }
}

/**
 * Uses a plain commit, so calling this after the state has been saved throws
 * IllegalStateException.
 */
fun Fragment.showLoading(@IdRes viewId: Int = R.id.rootView) {
    childFragmentManager
        .beginTransaction()
        .add(viewId, LoadingFragment(), LoadingFragment::class.simpleName)
        .commit()
}

fun Fragment.showAlert(
    context: Context,
    title: String?,
    body: String?,
    closeTitle: String = "Close"
) {
    // The dialog is not cancelable, so only the close button dismisses it; a null title or body is
    // left out.
    val builder = AlertDialog.Builder(context)
        .setCancelable(false)
        .setPositiveButton(closeTitle) { dialog, _ -> dialog.dismiss() }
    title?.apply {
        builder.setTitle(this)
    }
    body?.apply {
        builder.setMessage(this)
    }
    builder.show()
}

fun Fragment.showError(
    error: Exception,
    @IdRes viewId: Int = R.id.rootView,
    dismissAction: (() -> Unit)? = null
) {
    childFragmentManager
        .beginTransaction()
        .add(viewId, ErrorFragment.newInstance(error, dismissAction), ErrorFragment::class.simpleName)
        .commit()
}

fun Fragment.hideSoftInputKeyboard() {
    // Does nothing when the fragment has no view, either before it is created or after it is
    // destroyed.
    val view = view ?: return
    (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(view.windowToken, 0)
}

fun Fragment.openUrl(url: String) {
    // startActivity throws ActivityNotFoundException when no app can handle the URL.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    startActivity(intent)
}
