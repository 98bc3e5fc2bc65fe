/*
 * Runs a single system permission prompt for the permission named in its launching intent, hands
 * the yes or no answer to the static callback, and then closes. MediaDevice must set the callback
 * before starting this activity.
 */
package ai.evtenia.evtenia;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Asks the user for the permission in the "permission_key" extra and reports the answer
 */
public final class PermissionRequestActivity extends Activity {

    /**
     * Set by MediaDevice before this activity starts. Called once, then cleared.
     */
    static MediaDevice.PermissionCallback callback;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(new String[] { getIntent().getStringExtra("permission_key") }, 0);
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when the prompt is interrupted, counts as denied.
        final boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (callback != null)
            callback.onPermissionResult(granted);
        // Clearing here means a later result that arrives without a new request reaches no stale
        // callback.
        callback = null;
        finish();
    }
}
