package fourier.libversion;

import android.app.Activity;

/**
 * Stand-in for the vendor's app-store version check (fourier.libversion), which is not served:
 * it always finds that no update is available, so it shows nothing.
 */
public final class MarketVersionManager {
    private static final MarketVersionManager INSTANCE = new MarketVersionManager();

    public static MarketVersionManager shareInstance() {
        return INSTANCE;
    }

    public void checkForUpdates(Activity activity) {
    }
}
