package ai.evtenia.evtenia;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

/**
 * Media device utilities
 */
public final class MediaDevice {

    /**
     * Only these two values are supported. Any other type reports false.
     */
    public static final int PERMISSION_TYPE_MICROPHONE = 1;
    public static final int PERMISSION_TYPE_CAMERA = 2;

    public interface PermissionCallback {
        void onPermissionResult (final boolean result);
    }

    /**
     * Check for recording permissions, and optionally request needed permissions from the user.
     * The given callback is invoked with a boolean indicating if the required permissions were
     * granted.
     * @param permissionType The permission to be checked
     * @param request  Whether to request if the permissions are needed
     * @param callback Callback to call with permission state
     */
    public static void checkPermissions (final int permissionType, final boolean request, final PermissionCallback callback) {
        // Get context
        final Activity context = UnityPlayer.currentActivity;
        // Permissions
        final String permission = permissionTypeToIdentifier(permissionType);
        // For an unsupported type, nothing is requested and the result is false at once.
        if (permission == null) {
            callback.onPermissionResult(false);
            return;
        }
        // Check permissions
        final boolean permissionGranted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        // Check
        if (request && !permissionGranted) {
            // Single static slot. A new request replaces a pending callback.
            PermissionRequestActivity.callback = callback;
            final Intent intent = new Intent(context, PermissionRequestActivity.class);
            intent.putExtra("permission_key", permission);
            // Request code 100 is issued on the Unity activity.
            context.startActivityForResult(intent, 100);
        } else
            callback.onPermissionResult(permissionGranted);
    }

    /**
     * Convert the high level permission type enum to Android permission identifier
     * @param permissionType Unity permission type
     * @return Android permission type, or `null` if the permission is unsupported
     */
    private static String permissionTypeToIdentifier (final int permissionType) {
        switch (permissionType) {
            case PERMISSION_TYPE_MICROPHONE:
                return Manifest.permission.RECORD_AUDIO;
            case PERMISSION_TYPE_CAMERA:
                return Manifest.permission.CAMERA;
            default:
                return null;
        }
    }
}
