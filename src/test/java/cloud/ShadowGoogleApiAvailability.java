/*
 * Robolectric shadow for GoogleApiAvailability that always reports Play services as available, so
 * code that checks for them goes on to register for pushes; a test installs it through its Config
 * shadows.
 */
package cloud;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The push host's Play services: Robolectric's device has no Play services (nor a store whose
 * signature Play services' check accepts), so a test of the push channels gives the device
 * up-to-date ones.
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
