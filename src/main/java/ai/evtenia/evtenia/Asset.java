/*
 * Lets a Unity app share a file or text through the system chooser, save a file into the device
 * media store, and pick a media file from the gallery. Sharing builds a send intent with a
 * FileProvider URI and attaches a broadcast PendingIntent, so ShareReceiver learns which app was
 * chosen; if any app activity resumes first, the lifecycle hook reports null instead. Saving
 * copies the file on a short-lived background thread. Picking starts this class as an activity,
 * which opens a content picker, copies the pick into the cache directory and reports its path.
 * Callbacks live in static fields, so a new share or pick replaces one still pending.
 */
package ai.evtenia.evtenia;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Asset utilities
 */
public final class Asset extends Activity {

    /**
     * FileProvider.getUriForFile needs this authority to name a declared provider; it is read from
     * the Unity activity when the class loads, so that activity must already exist.
     */
    private static final String authority = UnityPlayer.currentActivity.getPackageName() + ".evtenia";
    private static final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        // Runs when any activity of the app resumes; a share still pending at that point is
        // reported with null and cleared, so the callback fires only once.
        @Override public void onActivityResumed (@NonNull Activity activity) {
            if (ShareReceiver.shareCallback != null)
                ShareReceiver.shareCallback.onShare(null);
            ShareReceiver.shareCallback = null;
        }
        @Override public void onActivityCreated (@NonNull Activity activity, @Nullable Bundle savedInstanceState) {}
        @Override public void onActivityStarted (@NonNull Activity activity) {}
        @Override public void onActivityPaused (@NonNull Activity activity) {}
        @Override public void onActivityStopped (@NonNull Activity activity) {}
        @Override public void onActivitySaveInstanceState (@NonNull Activity activity, @NonNull Bundle outState) {}
        @Override public void onActivityDestroyed (@NonNull Activity activity) {}
    };

    /**
     * Type codes the caller passes to fromGallery; they also serve as the picker request code and
     * choose the temp file suffix.
     */
    private static final int ASSET_TYPE_UNKNOWN = 0;
    private static final int ASSET_TYPE_IMAGE = 1;
    private static final int ASSET_TYPE_AUDIO = 2;
    private static final int ASSET_TYPE_VIDEO = 3;

    static {
        // Runs once per class load, so the hook is registered a single time for the whole app.
        UnityPlayer.currentActivity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    interface ShareCallback {
        void onShare(final String activityType);
    }

    /**
     * Text alone gives a text/plain send; a path adds a content URI and replaces the type with the
     * file's MIME type.
     */
    public static void share (@Nullable String path, @Nullable String text, @Nullable ShareCallback callback) {
        // Create intent
        final Intent intent = new Intent();
        // Needed because the chooser is started from a static context through the Unity activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Lets the receiving app read the content URI without holding storage permission itself.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setAction(Intent.ACTION_SEND);
        // Text
        if (text != null) {
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        // Path
        if (path != null) try {
            final File file = new File(path);
            // Throws if the file lies outside the paths the provider exposes; the catch below then
            // reports null.
            final Uri uri = FileProvider.getUriForFile(UnityPlayer.currentActivity, authority, file);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setTypeAndNormalize(mimeType(path));
            final CharSequence textExtra = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            final String htmlExtra = intent.getStringExtra(Intent.EXTRA_HTML_TEXT);
            // Copies any text extra next to the URI, so targets that read ClipData get both.
            final ClipData.Item item = new ClipData.Item(
                    textExtra, htmlExtra, null, uri
            );
            // Putting the URI in ClipData is where the read-permission grant flag takes effect.
            final ClipData clipData = new ClipData(null, new String[]{intent.getType()}, item);
            intent.setClipData(clipData);
        } catch (final Exception ex) {
            // Fails before the callback is stored, so a later resume cannot call it a second time.
            Log.e("EvteNia", "VKTAsset failed to share", ex);
            if (callback != null)
                callback.onShare(null);
            return;
        }
        // Save callback
        ShareReceiver.shareCallback = callback;
        // Create share sheet
        final Intent shareIntent = new Intent(UnityPlayer.currentActivity, ShareReceiver.class);
        // From Android 12 a PendingIntent must declare mutability; it must be mutable so the
        // system can add EXTRA_CHOSEN_COMPONENT to the broadcast.
        final int FLAG_MUTABLE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        // FLAG_UPDATE_CURRENT with the fixed request code 0 reuses one PendingIntent across
        // shares, refreshing its extras.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, 0, shareIntent, PendingIntent.FLAG_UPDATE_CURRENT | FLAG_MUTABLE);
        final Intent sharePanel = Intent.createChooser(intent, null, pendingIntent.getIntentSender());
        UnityPlayer.currentActivity.startActivity(sharePanel);
    }

    public static final class ShareReceiver extends BroadcastReceiver {
        /**
         * Set by share and cleared after one report, whether from this receiver or the resume
         * hook.
         */
        public static ShareCallback shareCallback;
        @Override
        public void onReceive (Context context, Intent intent) {
            final ComponentName result = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
            // The flattened form is "package/class", which is passed to the callback; null when
            // the system gave no component.
            final String componentName = result != null ? result.flattenToString() : null;
            if (shareCallback != null)
                shareCallback.onShare(componentName);
            shareCallback = null;
        }
    }

    /**
     * Returns at once; the callback runs later on the background thread with "camera_roll" on
     * success or null on any failure.
     */
    public static void saveToCameraRoll (final String path, final String albumName, final ShareCallback callback) {
        // A fresh thread per call, so several saves can run side by side.
        final HandlerThread handlerThread = new HandlerThread("EvteNiaAsset");
        handlerThread.start();
        final Handler shareHandler = new Handler(handlerThread.getLooper());
        // Perform work on a background thread
        shareHandler.post(() -> {
            final ContentResolver resolver = UnityPlayer.currentActivity.getContentResolver();
            try {
                // Get mime type
                final String mime = mimeType(path);
                // Create content values
                final File file = new File(path);
                final ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                // MediaStore expects seconds; 5000 ms becomes 5.0.
                values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1e3);
                values.put(MediaStore.MediaColumns.TITLE, file.getName());
                // Copy to the proper album
                if (albumName != null && !albumName.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // For album "Trips" this gives "DCIM/Trips"; below Android 10, or with no
                    // album, the store picks the folder.
                    final String relativePath = Environment.DIRECTORY_DCIM + File.separator + albumName;
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                }
                // Save to correct album
                final Uri mediaCollection = mime != null && mime.startsWith("video")
                        ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                // Video MIME types go to the video collection; every other type, including an
                // unknown (null) one, goes to images.
                final Uri url = resolver.insert(mediaCollection, values);
                // Copy directly to the camera roll
                try (final InputStream inputStream = new FileInputStream(file);
                     final OutputStream outputStream = resolver.openOutputStream(url)) {
                    copyStream(inputStream, outputStream);
                }
                // Invoke callback
                if (callback != null)
                    callback.onShare("camera_roll");
            } catch (final Exception ex) {
                // An insert that returns null, or a missing file, ends up here.
                Log.e("EvteNia", "VKTAsset failed to save to the camera roll", ex);
                if (callback != null)
                    callback.onShare(null);
            }
        });
        // Clean up
        handlerThread.quitSafely();
    }

    /**
     * Receives the cached copy's absolute path, or null when nothing was picked or copying failed.
     */
    interface PathCallback {
        void onPath(String path);
    }

    /**
     * Only one pick can be pending; onActivityResult reads it, so it must be set before this
     * activity starts.
     */
    private static PathCallback pathCallback;

    /**
     * Starts this class as a trampoline activity; the result arrives later through the callback.
     */
    public static void fromGallery (final int assetType, final PathCallback callback) {
        // Save callback
        pathCallback = callback;
        // Present
        final Intent intent = new Intent(UnityPlayer.currentActivity, Asset.class);
        intent.putExtra("type", assetType);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get asset type
        final int assetType = getIntent().getIntExtra("type", ASSET_TYPE_UNKNOWN);
        // Create intent
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // An unknown type yields a null MIME type.
        intent.setType(typeToMime(assetType));
        // Restricts the picker to content already on the device.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        // Start activity
        startActivityForResult(intent, assetType);
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // A cancelled picker usually returns no data, which lands in the same failure path.
            final Uri uri = data != null ? data.getData() : null;
            if (resultCode != RESULT_OK || uri == null)
                throw new RuntimeException("User did not select a media asset");
            final ContentResolver resolver = UnityPlayer.currentActivity.getContentResolver();
            // Image and video picks become ".png" and ".mp4". Audio and unknown picks take the
            // extension of the picked content's type, or ".png" when it has none.
            final String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
            // An audio pick of type audio/ogg, for example, maps to extension "ogg" and gets
            // ".ogg".
            final String suffix = requestCode == ASSET_TYPE_VIDEO ? ".mp4"
                    : requestCode == ASSET_TYPE_IMAGE || extension == null ? ".png" : "." + extension;
            // createTempFile adds a random part between prefix and suffix, so repeated picks never
            // overwrite each other.
            final File file = File.createTempFile("evtenia-", suffix,
                    UnityPlayer.currentActivity.getCacheDir());
            try (final InputStream inputStream = resolver.openInputStream(uri);
                 final OutputStream outputStream = new FileOutputStream(file)) {
                copyStream(inputStream, outputStream);
            }
            // The file stays in the cache directory; the callback side owns it from here.
            pathCallback.onPath(file.getAbsolutePath());
        } catch (final Exception ex) {
            Log.e("EvteNia", "Failed to load media asset from camera roll", ex);
            pathCallback.onPath(null);
        } finally {
            // Closes the trampoline activity in every case, success or failure.
            finish();
        }
    }

    /**
     * Copy an input stream into an output stream using the most optimized method available
     * @param inputStream Input stream
     * @param outputStream Output stream
     */
    private static void copyStream (final InputStream inputStream, final OutputStream outputStream) throws IOException {
        // Android 13 and later use InputStream.transferTo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            inputStream.transferTo(outputStream);
        else {
            final byte[] buffer = new byte[8192];
            // read returns -1 at end of stream; only len bytes are written, so 20000 bytes go out
            // as 8192, 8192 and 3616.
            for (int len; (len = inputStream.read(buffer)) != -1;)
                outputStream.write(buffer, 0, len);
        }
    }

    /**
     * Returns null for an unknown extension. The path is encoded, so that a name with spaces still
     * gives its extension.
     */
    private static String mimeType (final String path) {
        // The "/" stays unencoded, so "/x/clip.mp4" gives "mp4", which maps to video/mp4.
        final String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.encode(path, "/"));
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    private static String typeToMime (final int type) {
        switch (type) {
            case ASSET_TYPE_IMAGE: return "image/*";
            case ASSET_TYPE_AUDIO: return "audio/*";
            case ASSET_TYPE_VIDEO: return "video/*";
            // Null lets the picker show any content type.
            default: return null;
        }
    }
}
