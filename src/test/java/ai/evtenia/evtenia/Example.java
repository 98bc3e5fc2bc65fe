/*
 * Walks through share, save to camera roll, gallery pick and microphone permission once each,
 * acting as the system after each call so every callback prints its result.
 */
package ai.evtenia.evtenia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays Unity's part under Robolectric: runs an activity as UnityPlayer.currentActivity and calls
 * each job once with callbacks that print what they get. Reads -Dexample.file and -Dexample.text.
 * Not one of the tests: README.md names the command that starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run () throws Exception {
        final Activity unity = AssetTest.startUnity().get();
        final String given = System.getProperty("example.file");
        // Without -Dexample.text the share carries this fixed text.
        final String text = System.getProperty("example.text", "Shared from the example");
        // The game keeps its files in the app's files folder, one of the provider's roots.
        final File file = new File(unity.getFilesDir(), given != null ? new File(given).getName() : "example.png");
        if (given != null)
            Files.copy(new File(given).toPath(), file.toPath());
        else
            AssetTest.write(file, "A small file that the example wrote.");

        Asset.share(file.getPath(), text, result -> System.out.println("share: " + result));
        // Asset started the chooser from Unity's activity, so that activity's shadow records it.
        final Intent chooser = shadowOf(unity).getNextStartedActivity();
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("chooser: " + chooser + " over " + send + " stream " + send.getParcelableExtra(Intent.EXTRA_STREAM)
                + " text " + send.getStringExtra(Intent.EXTRA_TEXT));
        // The system reports the user's pick.
        ((IntentSender) chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER)).sendIntent(unity, 0,
                new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("com.example.messages", "com.example.messages.Share")), null, null);
        // Without idling, the pick would not be delivered and "share:" would not print.
        shadowOf(Looper.getMainLooper()).idle();

        // One slot is enough for the single save. poll waits because the callback runs on another
        // thread.
        final BlockingQueue<String> saved = new ArrayBlockingQueue<>(1);
        Asset.saveToCameraRoll(file.getPath(), "Example", result -> saved.add(String.valueOf(result)));
        System.out.println("camera roll: " + saved.poll(10, TimeUnit.SECONDS) + ", item "
                + shadowOf(unity.getContentResolver()).getInsertStatements().get(0).getContentValues());

        // Type 1 asks for an image. The callback prints the copy's path and its size.
        Asset.fromGallery(1, path -> System.out.println("gallery: " + path + " (" + new File(path).length() + " bytes)"));
        // Asset runs as its own activity, so it is built here from the intent it started.
        final Asset asset = Robolectric.buildActivity(Asset.class, shadowOf(unity).getNextStartedActivity()).create().get();
        final ShadowActivity.IntentForResult request = shadowOf(asset).getNextStartedActivityForResult();
        // The picker hands back the file as the picked content.
        shadowOf(asset).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(unity, AssetTest.AUTHORITY, file)));

        MediaDevice.checkPermissions(MediaDevice.PERMISSION_TYPE_MICROPHONE, true, granted -> System.out.println("microphone: " + granted));
        final PermissionRequestActivity ask = Robolectric.buildActivity(PermissionRequestActivity.class, shadowOf(unity).getNextStartedActivity()).create().get();
        // The user grants it.
        shadowOf(unity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Calls the result directly, as the system would after the prompt.
        ask.onRequestPermissionsResult(0, new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { PackageManager.PERMISSION_GRANTED });
    }
}
