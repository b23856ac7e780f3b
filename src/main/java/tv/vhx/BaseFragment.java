/*
 * Gives subclasses empty hooks that return "not handled" by default, which the hosting activity
 * can call. Each instance also subscribes to the process lifecycle so it hears when the whole app
 * moves to the foreground or background. That subscription lasts from onCreate to onDestroy. The
 * class also offers a view lookup that tolerates a missing view and an inflate that does not
 * attach to the container.
 */
package tv.vhx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import tv.vhx.api.analytics.Screen;
import tv.vhx.home.HomeActivity;

/** Base of the phone screens hosted by {@link HomeActivity}: back, toolbar and tab bar hooks. */
public abstract class BaseFragment extends Fragment {

    private final DefaultLifecycleObserver appLifecycleObserver = new DefaultLifecycleObserver() {
        @Override
        public void onStart(@NonNull LifecycleOwner owner) {
            onEnteredForeground();
        }

        @Override
        public void onStop(@NonNull LifecycleOwner owner) {
            onEnteredBackground();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The process lifecycle is app-wide and outlives this fragment, so the observer must be
        // removed in onDestroy. Otherwise destroyed fragments would keep getting callbacks and
        // stay referenced.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(appLifecycleObserver);
    }

    @Override
    public void onDestroy() {
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(appLifecycleObserver);
        super.onDestroy();
    }

    @Nullable
    public Screen getScreen() {
        return null;
    }

    @Nullable
    public HomeActivity getHomeActivity() {
        // Null when the fragment is detached or hosted by a different activity.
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

    /** Called when the app comes to the foreground (and when this screen is created while it is there). */
    public void onEnteredForeground() {
    }

    public void onEnteredBackground() {
    }

    @Nullable
    public <T extends View> T findViewById(@IdRes int id) {
        // Returns null instead of throwing when the view has not been created yet or was already
        // destroyed.
        View view = getView();
        return view == null ? null : view.findViewById(id);
    }

    @NonNull
    protected View inflate(@NonNull LayoutInflater inflater, @LayoutRes int layoutRes, @Nullable ViewGroup container) {
        // attachToRoot is false because the container only supplies layout params; the fragment
        // manager adds the returned view itself.
        return inflater.inflate(layoutRes, container, false);
    }
}
