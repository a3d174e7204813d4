/*
 * Routes a back press through the fragments of an activity or a fragment. The most recently added
 * visible fragments that implement FragmentBackHandler are asked first, and if none consumes the
 * press, the manager's back stack is popped. A true result means the press was consumed, so the
 * caller should skip its default back handling.
 */
package com.calretec.action.ui.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.List;

public class BackHandlerHelper {

    public static boolean handleBackForFragment(Fragment fragment) {
        return handleBackForManager(fragment.getChildFragmentManager());
    }

    public static boolean handleBackForActivity(FragmentActivity fragmentActivity) {
        return handleBackForManager(fragmentActivity.getSupportFragmentManager());
    }

    // Offers the back press to the topmost fragments first, then pops the back stack
    private static boolean handleBackForManager(FragmentManager fragmentManager) {
        List<Fragment> fragmentList = fragmentManager.getFragments();
        if (fragmentList != null) {
            // Walks from the last fragment to the first, so the newest one gets the press first;
            // the first one to return true ends the walk.
            for (int i = fragmentList.size() - 1; i >= 0; i--) {
                Fragment child = fragmentList.get(i);
                if (canFragmentHandleBack(child)) {
                    return true;
                }
            }
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
                return true;
            }
        }
        // Reached when the fragment list is null, or when no fragment consumed the press and the
        // back stack is empty, leaving the press to the caller.
        return false;
    }

    private static boolean canFragmentHandleBack(Fragment fragment) {
        // Hidden fragments and ones whose user-visible hint is false are skipped, and
        // onBackPressed is called only after every other check passes.
        return fragment != null && fragment.isVisible()
                && fragment.getUserVisibleHint()
                && fragment instanceof FragmentBackHandler
                && ((FragmentBackHandler) fragment).onBackPressed();
    }

    public interface FragmentBackHandler {
        boolean onBackPressed();
    }

}
