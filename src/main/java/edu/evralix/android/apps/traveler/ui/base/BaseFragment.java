package edu.evralix.android.apps.traveler.ui.base;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.provider.FontsContractCompat;
import android.view.ViewGroup;

import com.google.firebase.analytics.FirebaseAnalytics;

import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Device;
import edu.evralix.android.apps.traveler.objects.Login;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.iab.IabHelper;

/**
 * Base of the app's fragments. onAttach fills the shared fields from the host activity, so they
 * are set in onCreate, onCreateView and later. Subclasses set container in onCreateView.
 */
public class BaseFragment extends Fragment {

    /** The host activity. */
    protected FragmentActivity activity;
    /** The host activity, as a Context. */
    protected Context context;
    /** The current login; null when nobody has signed in yet. */
    protected Login login;
    protected Device device;
    protected ContentQueries contentStore;
    protected FirebaseAnalytics analytics;
    /** Typeface for dialogs; null when the bundled font cannot be loaded. */
    protected Typeface typeface;
    /** Root view of the fragment's layout, set by subclasses in onCreateView. */
    protected ViewGroup container;
    /** Subclasses that sell trips create and dispose it. */
    protected IabHelper iabHelper;

    @Override
    public void onAttach(Context context) {
        // Filled before super.onAttach, which calls a subclass's onAttach(Activity).
        this.activity = getActivity();
        this.context = activity;
        device = ViewUtils.getDevice(activity);
        contentStore = ContentQueries.ContentStoreProvider.get(activity);
        login = contentStore.getLastLogin();
        analytics = FirebaseAnalytics.getInstance(activity);
        typeface = BaseActivity.loadTypeface(activity);
        super.onAttach(context);
    }

    /**
     * Same as BaseActivity.requestFont: no downloadable-font provider is available, so the
     * callback gets onTypefaceRequestFailed and callers use their bundled font.
     */
    protected void requestFont(String family, int weight, FontsContractCompat.FontRequestCallback callback) {
        BaseActivity.postFontRequestFailed(callback);
    }
}
