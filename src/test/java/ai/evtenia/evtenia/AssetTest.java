/*
 * Checks Asset's three jobs under Robolectric: sharing through the system chooser, copying files
 * into the shared media store, and picking from the gallery. Each test first makes a plain
 * activity act as Unity's and rebuilds the FileProvider, and only then calls Asset. The tests then
 * act as the system, by firing the chooser's result sender, driving activity results or reading
 * the shadow resolver's inserts. Results arrive through callbacks into a list or, for work on a
 * background thread, a blocking queue.
 */
package ai.evtenia.evtenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AssetTest {

    /**
     * Authority that share and gallery URIs must carry. The FileProvider is resolved under it from
     * the test manifest.
     */
    static final String AUTHORITY = "ai.evtenia.evtenia.evtenia";

    private ActivityController<Activity> unity;
    private final List<String> results = new ArrayList<>();

    /**
     * Runs an activity as Unity's. Asset reads it when first loaded, so this comes before Asset is
     * used. FileProvider caches its roots per authority: a new provider reads this test's folders.
     */
    static ActivityController<Activity> startUnity () {
        // setup() takes the activity through create, start and resume, so it is the running
        // foreground activity.
        final ActivityController<Activity> unity = Robolectric.buildActivity(Activity.class).setup();
        UnityPlayer.currentActivity = unity.get();
        // GET_META_DATA is needed because FileProvider reads its root paths from the provider's
        // meta-data.
        Robolectric.buildContentProvider(FileProvider.class).create(unity.get().getPackageManager()
                .resolveContentProvider(AUTHORITY, PackageManager.GET_META_DATA));
        return unity;
    }

    @Before
    public void setUp () {
        unity = startUnity();
    }

    static File write (File file, String content) throws Exception {
        // Creates missing folders, such as clips/ below, so nested paths can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    static String read (InputStream stream) throws Exception {
        // Try-with-resources on the argument closes the stream even when reading fails.
        try (stream) { return new String(stream.readAllBytes()); }
    }

    @Test
    public void shareSendsFileAndTextThroughChooserAndReportsThePick () throws Exception {
        final File file = write(new File(unity.get().getFilesDir(), "clips/clip.png"), "png bytes");
        // The file lies under getFilesDir(), which is one of the provider's roots, so sharing it
        // gets a content URI.
        Asset.share(file.getPath(), "look", results::add);

        final Intent chooser = shadowOf(unity.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals("look", send.getStringExtra(Intent.EXTRA_TEXT));
        // Without the read grant the receiving app could not open the content URI that the intent
        // carries.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        final Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(AUTHORITY, uri.getAuthority());
        assertEquals(uri, send.getClipData().getItemAt(0).getUri());
        assertEquals("png bytes", read(unity.get().getContentResolver().openInputStream(uri)));

        // The system reports the pick through the chooser's intent sender.
        final IntentSender sender = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        // Sending through the chooser's IntentSender plays the system reporting which target the
        // user picked.
        sender.sendIntent(unity.get(), 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("com.example", "com.example.Share")), null, null);
        // Idling the main looper delivers the pick before the activity resumes.
        shadowOf(Looper.getMainLooper()).idle();
        // A resume after a real pick adds nothing more. The pick is reported once, as the
        // component's flattened name package/class.
        unity.pause().resume();
        assertEquals(List.of("com.example/com.example.Share"), results);

        // A name with a space still gives its type.
        Asset.share(write(new File(unity.get().getFilesDir(), "my clip.mp4"), "mp4 bytes").getPath(), null, null);
        // The type comes from the extension, so "my clip.mp4" still resolves to video/mp4.
        assertEquals("video/mp4", ((Intent) shadowOf(unity.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    @Test
    public void shareOfTextReportsNullOnResumeWhenChooserIsClosed () throws Exception {
        // The resume hook sits on the Application that was current when Asset was first loaded.
        final Field hook = Asset.class.getDeclaredField("lifecycleCallbacks");
        hook.setAccessible(true);
        unity.get().getApplication().registerActivityLifecycleCallbacks(
                (Application.ActivityLifecycleCallbacks) hook.get(null));
        Asset.share(null, "hello", results::add);

        final Intent send = shadowOf(unity.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
        // Nothing is reported yet, because a share of text waits for a resume or for the chooser's
        // pick.
        assertTrue(results.isEmpty());
        unity.pause().resume();
        unity.pause().resume();
        // Two resume cycles give one result: the closed chooser is reported as null only once.
        assertEquals(1, results.size());
        assertNull(results.get(0));
    }

    @Test
    public void shareOfFileOutsideProviderRootsReportsNullAtOnce () {
        // The path is outside every provider root, so no URI can be made. The callback gets null
        // at once and no chooser starts.
        Asset.share("/outside/clip.png", null, results::add);
        assertEquals(1, results.size());
        assertNull(results.get(0));
        assertNull(shadowOf(unity.get()).getNextStartedActivity());
    }

    @Test
    public void saveToCameraRollCopiesImagesAndVideosOnABackgroundThread () throws Exception {
        final ContentResolver resolver = unity.get().getContentResolver();
        final BlockingQueue<String> saved = new ArrayBlockingQueue<>(4);
        final File image = write(new File(unity.get().getFilesDir(), "shot.jpg"), "jpeg bytes");
        final File video = write(new File(unity.get().getFilesDir(), "clip.mp4"), "mp4 bytes");
        // The thread name in the result shows that the callback runs on Asset's worker thread and
        // not on the test thread.
        Asset.saveToCameraRoll(image.getPath(), "Evtenia", result -> saved.add(result + " " + Thread.currentThread().getName()));
        // poll waits up to ten seconds because the copy runs on another thread.
        assertEquals("camera_roll EvteNiaAsset", saved.poll(10, TimeUnit.SECONDS));
        Asset.saveToCameraRoll(video.getPath(), null, saved::add);
        assertEquals("camera_roll", saved.poll(10, TimeUnit.SECONDS));
        // A missing source file is reported as null.
        Asset.saveToCameraRoll(new File(unity.get().getFilesDir(), "missing.jpg").getPath(), null, result -> saved.add(String.valueOf(result)));
        assertEquals("null", saved.poll(10, TimeUnit.SECONDS));
        Asset.saveToCameraRoll(write(new File(unity.get().getFilesDir(), "my shot.jpg"), "jpeg bytes").getPath(), null, result -> saved.add(String.valueOf(result)));
        assertEquals("camera_roll", saved.poll(10, TimeUnit.SECONDS));

        // Only three inserts exist, so the missing file made no row: index 0 is shot.jpg, 1 is
        // clip.mp4 and 2 is "my shot.jpg".
        final List<ShadowContentResolver.InsertStatement> inserts = shadowOf(resolver).getInsertStatements();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath(), inserts.get(0).getUri().getPath());
        // The folder argument "Evtenia" becomes the relative path DCIM/Evtenia.
        assertEquals("DCIM/Evtenia", inserts.get(0).getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.getPath(), inserts.get(1).getUri().getPath());
        assertEquals("image/jpeg", inserts.get(2).getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // The shadow resolver numbers rows in insert order, so the image is row 1 and the video
        // row 2 even though they are in different collections.
        assertEquals("jpeg bytes", read(resolver.openInputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1))));
        assertEquals("mp4 bytes", read(resolver.openInputStream(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 2))));
    }

    @Test
    public void fromGalleryCopiesThePickIntoANewCacheFileAndFinishes () throws Exception {
        final File picked = write(new File(unity.get().getFilesDir(), "picked"), "video bytes");
        // Type 3 asks for video and type 1, in the next test, for image. Asset runs as its own
        // activity, started from Unity's.
        Asset.fromGallery(3, results::add);
        final Asset asset = Robolectric.buildActivity(Asset.class, shadowOf(unity.get()).getNextStartedActivity()).create().get();
        final ShadowActivity.IntentForResult request = shadowOf(asset).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals("video/*", request.intent.getType());

        // Plays the picker returning a content URI for the picked file.
        shadowOf(asset).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(unity.get(), AUTHORITY, picked)));
        final File copy = new File(results.get(0));
        assertEquals(unity.get().getCacheDir(), copy.getParentFile());
        // The picked file has no extension, yet the copy ends in .mp4.
        assertTrue(copy.getName().endsWith(".mp4"));
        assertEquals("video bytes", read(Files.newInputStream(copy.toPath())));
        assertTrue(asset.isFinishing());
    }

    @Test
    public void fromGalleryReportsNullWhenThePickIsCancelled () {
        Asset.fromGallery(1, results::add);
        final Asset asset = Robolectric.buildActivity(Asset.class, shadowOf(unity.get()).getNextStartedActivity()).create().get();
        final ShadowActivity.IntentForResult request = shadowOf(asset).getNextStartedActivityForResult();
        assertEquals("image/*", request.intent.getType());
        // A cancelled pick carries no data, gives null, and still finishes the activity.
        shadowOf(asset).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, results.size());
        assertNull(results.get(0));
        assertTrue(asset.isFinishing());
    }
}
