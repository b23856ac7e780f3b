package tv.vhx;

import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import tv.vhx.api.analytics.Screen;
import tv.vhx.home.HomeActivity;

/** Base of the phone screens hosted by {@link HomeActivity}: back, toolbar and tab bar hooks. */
public abstract class BaseFragment extends Fragment {

    @Nullable
    public Screen getScreen() {
        return null;
    }

    @Nullable
    public HomeActivity getHomeActivity() {
        return getActivity() instanceof HomeActivity ? (HomeActivity) getActivity() : null;
    }

    /** @return true when the fragment handled the back press itself. */
    public boolean onBackPressed() {
        return false;
    }

    public boolean onToolbarOptionsItemSelected(@NonNull MenuItem item) {
        return false;
    }

    public void onTabBarHeightChanged() {
    }

    public void onEnteredForeground() {
    }

    public void onEnteredBackground() {
    }

    @Nullable
    public <T extends View> T findViewById(@IdRes int id) {
        View view = getView();
        return view == null ? null : view.findViewById(id);
    }

    @NonNull
    protected View inflate(@NonNull LayoutInflater inflater, @LayoutRes int layoutRes, @Nullable ViewGroup container) {
        return inflater.inflate(layoutRes, container, false);
    }
}
