/*
 * Keeps one of four tab fragments visible in a shared container and tracks that choice in static
 * state. initFragments adds all four with only the freeze tab showing. switchFragment hides the
 * current tab, shows the chosen one and passes it the enabled state. setEnabledState drives the
 * choice: when enabled, switchForView maps the current viewer's type to a tab, and when disabled
 * the freeze tab is forced.
 */
package com.mimero.pvus_android;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.colorview.ColorViewer;
import app.colorview.ColorViewer2;
import app.colorview.NullViewer;

import com.sonoHealth.microVUE.R;
import com.mimero.pvus_android.view.BaseViewer;
import com.mimero.pvus_android.view.ColorModeView;
import com.mimero.pvus_android.view.DualModeView;
import com.mimero.pvus_android.view.GeneralViewer;
import com.mimero.pvus_android.view.PwView;
import com.mimero.pvus_android.view.PwViewer;

import java.util.List;

import org.json.JSONObject;

public class MainTabFragment extends Fragment {
    /**
     * The tab now shown; switchFragment compares against it to skip redundant transactions, and
     * hides it before showing the next.
     */
    public static MainTabFragment currentFragment = null;
    /**
     * Set only through setEnabledState; switchForView does nothing while it is false, and each
     * newly shown tab receives it through onModeChanged.
     */
    public static boolean enabled = false;
    public static boolean ready = false;
    public static boolean locked = false;
    public static boolean hidden = false;

    public static MainTabFragment getCurrentFragment() {
        return currentFragment;
    }

    public static void setReady(boolean ready) {
        MainTabFragment.ready = ready;
    }

    public static void setLocked(boolean locked) {
        MainTabFragment.locked = locked;
    }

    public static void setHidden(boolean hidden) {
        MainTabFragment.hidden = hidden;
    }

    public static void initFragments(AppCompatActivity activity) {
        // All four tabs share one container, so show and hide decide which one is visible;
        // currentFragment is set to match, so the first switchFragment hides the freeze tab.
        activity.getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.main_btn_frame_lay, FreezeFragment.getInstance())
                .add(R.id.main_btn_frame_lay, BModeFragment.getInstance())
                .add(R.id.main_btn_frame_lay, ColorexFragment.getInstance())
                .add(R.id.main_btn_frame_lay, PwexFragment.getInstance())
                .show(FreezeFragment.getInstance())
                .hide(BModeFragment.getInstance())
                .hide(ColorexFragment.getInstance())
                .hide(PwexFragment.getInstance())
                .commit();
        currentFragment = FreezeFragment.getInstance();
    }

    public static void removeAllFragments(AppCompatActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        // Every fragment the manager holds is removed, not only the four tabs; currentFragment
        // keeps its value until initFragments runs again.
        List<Fragment> list = fm.getFragments();
        if (list.size() > 0) {
            FragmentTransaction ft = fm.beginTransaction();
            for (Fragment f : list) {
                ft.remove(f);
            }
            // Mended: the removals were built but never committed, so the old tabs stayed.
            ft.commit();
        }
    }

    public static void switchFragment(MainTabFragment mFragment) {
        // Passing the tab already shown does nothing, so onModeChanged is not called again for it.
        if (currentFragment != mFragment) {
            // The target must be attached, since its parent fragment manager builds the
            // transaction.
            FragmentTransaction ft = mFragment.getParentFragmentManager().beginTransaction();
            if (currentFragment != null) {
                ft.hide(currentFragment);
            }
            ft.show(mFragment);
            ft.commit();
            currentFragment = mFragment;
            // Called right after commit, which runs asynchronously, so the tab may not be visible
            // yet when it hears the mode.
            mFragment.onModeChanged(enabled);
        }
    }

    public static void switchForView(BaseViewer viewer) {
        if (enabled && viewer != null) {
            // The sub viewer is switched for first; if the outer viewer itself matches a type
            // below, that second switch wins.
            if (viewer instanceof DualModeView) {
                switchForView(((DualModeView) viewer).getSubViewer());
            }
            MainTabFragment f = null;
            // PwViewer is tested before the colour types, so a viewer of both kinds gets the Pwex
            // tab; a viewer matching none leaves the current tab in place.
            if (viewer instanceof PwViewer) {
                f = PwexFragment.getInstance();
            } else if ((viewer instanceof ColorViewer) || (viewer instanceof ColorViewer2)) {
                f = ColorexFragment.getInstance();
            } else if (viewer instanceof PwView) {
                f = PwexFragment.getInstance();
            } else if (viewer instanceof GeneralViewer || viewer instanceof ColorModeView || viewer instanceof NullViewer) {
                f = BModeFragment.getInstance();
            }
            if (f != null) {
                MainTabFragment.switchFragment(f);
            }
        }
    }

    public static void setEnabledState(boolean en) {
        enabled = en;
        if (enabled) {
            // Example: enabling while the current viewer is a ColorViewer shows the Colorex tab;
            // with no current viewer nothing changes.
            BaseViewer viewer = BaseViewer.getCurrent();
            switchForView(viewer);
        } else {
            switchFragment(FreezeFragment.getInstance());
        }
    }

    /**
     * The default handlers do nothing; tabs override the ones they need.
     */
    public void onTextReceived(String txtCode) {
    }

    public void onJsonReceived(JSONObject json) {
    }

    public void onModeChanged(boolean enabled) {
    }
}
