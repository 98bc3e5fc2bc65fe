/*
 * Checks that MediaDevice.checkPermissions answers at once when it may not ask or when the answer
 * is already known, and otherwise starts PermissionRequestActivity and passes on the user's
 * choice.
 */
package ai.evtenia.evtenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaDeviceTest {

    private Activity unity;
    private final List<Boolean> results = new ArrayList<>();

    @Before
    public void setUp () {
        unity = AssetTest.startUnity().get();
    }

    @Test
    public void checkPermissionsAnswersAtOnceWhenNotAsking () {
        // Type 7 gives false at once, even though asking is allowed.
        MediaDevice.checkPermissions(7, true, results::add);
        // Camera is not yet granted and asking is off, so the answer is false without a prompt.
        MediaDevice.checkPermissions(MediaDevice.PERMISSION_TYPE_CAMERA, false, results::add);
        shadowOf(unity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Once the permission is granted, the answer is true with no prompt.
        MediaDevice.checkPermissions(MediaDevice.PERMISSION_TYPE_CAMERA, true, results::add);
        assertEquals(List.of(false, false, true), results);
        // None of the three calls started the request activity.
        assertNull(shadowOf(unity).getNextStartedActivity());
    }

    @Test
    public void checkPermissionsAsksTheUserAndReportsTheAnswer () {
        for (final boolean grant : new boolean[] { true, false }) {
            MediaDevice.checkPermissions(MediaDevice.PERMISSION_TYPE_MICROPHONE, true, results::add);
            final Intent intent = shadowOf(unity).getNextStartedActivity();
            // The microphone type maps to RECORD_AUDIO in the intent's permission_key extra.
            assertEquals(Manifest.permission.RECORD_AUDIO, intent.getStringExtra("permission_key"));
            final PermissionRequestActivity request = Robolectric.buildActivity(PermissionRequestActivity.class, intent).create().get();
            final ShadowActivity.PermissionsRequest asked = shadowOf(request).getLastRequestedPermission();
            assertEquals(List.of(Manifest.permission.RECORD_AUDIO), List.of(asked.requestedPermissions));
            // The system answers with the user's choice.
            request.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] { grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
            assertTrue(request.isFinishing());
        }
        assertEquals(List.of(true, false), results);
    }
}
