/*
 * Supplies the main activity's lazily built helpers. For most kinds, invoke builds one helper
 * bound to the activity and returns it. Kind 4 acts instead: it records a location permission
 * request, launches the system prompt and returns Unit. Each instance keeps a single kind and
 * activity, so every call on it goes down the same branch.
 */
package app.feed;

import com.obdavio.qinghuan.main.MainActivity;
import com.obdavio.qinghuan.network.QinghuanApiClient;

import sollatix.CityUpdater;
import sollatix.LocationFetcher;
import sollatix.LocationPermissionStore;
import app.call2.CallRecoveryStore;
import app.call2.PendingRealtimeCallStore;
import app.callbacks.SafetyEventController;
import imclient.ImBootstrapRepository;
import app.splash.RootLayoutWatcher;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class MainLazyFactory implements Function0 {
    public final int kind;
    public final MainActivity activity;

    public MainLazyFactory(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke() {
        int i = this.kind;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0:
                int i2 = MainActivity.ZERO;
                return new LocationFetcher(mainActivity);
            case 1:
                int i3 = MainActivity.ZERO;
                return new CityUpdater(mainActivity);
            case 2:
                int i4 = MainActivity.ZERO;
                return new RootLayoutWatcher(mainActivity);
            case 3:
                int i5 = MainActivity.ZERO;
                return new ImBootstrapRepository(mainActivity);
            case 4:
                int i6 = MainActivity.ZERO;
                ((LocationPermissionStore) mainActivity.getPromptPreferencesLazy().getValue()).markRequestMade();
                // Coarse and fine location are asked for together. The answer arrives in the
                // activity's result launcher callback, not here.
                mainActivity.resultLauncher.launch(new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"});
                return Unit.INSTANCE;
            case 5:
                int i7 = MainActivity.ZERO;
                return new CallRecoveryStore(mainActivity);
            case 6:
                int i8 = MainActivity.ZERO;
                return new PendingRealtimeCallStore(mainActivity);
            case 7:
                int i9 = MainActivity.ZERO;
                return new SafetyEventController(mainActivity);
            case 8:
                int i10 = MainActivity.ZERO;
                return new QinghuanApiClient(mainActivity);
            // Any kind outside 0 to 8 builds the location permission store.
            default:
                int i11 = MainActivity.ZERO;
                return new LocationPermissionStore(mainActivity);
        }
    }
}
