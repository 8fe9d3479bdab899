/*
 * The test checks how HeaderStringRequest turns a Volley failure into an ShpException error code.
 * deliver builds a request with a no-op success listener and feeds deliverError a NetworkResponse
 * with the given status and body. It returns whatever the error listener caught.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import app.error.ShpException;

import java.nio.charset.StandardCharsets;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A failed cloud call reaches the caller as the error code the screens show. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // SHGApplication is not in the build yet
public class HeaderStringRequestTest {

    private ShpException deliver(int status, String body) {
        // A one-element array lets the lambda store the error, because lambdas can only capture
        // effectively final locals.
        ShpException[] got = new ShpException[1];
        HeaderStringRequest request = new HeaderStringRequest("http://127.0.0.1/", response -> { }, error -> got[0] = (ShpException) error);
        request.deliverError(new VolleyError(new NetworkResponse(status, body.getBytes(StandardCharsets.UTF_8), false, 0, null)));
        return got[0];
    }

    @Test
    public void errorCodeComesFromTheBodyElseFromTheStatus() {
        // A JSON "code" in the body wins over the status. A 401 without one, whether the body is
        // empty JSON or HTML, gives 10003, and a 500 with a non-JSON body gives 10008.
        assertEquals(40406, deliver(404, "{\"code\":40406,\"message\":\"unknown account\"}").errorCode);
        assertEquals(10003, deliver(401, "{}").errorCode);
        assertEquals(10003, deliver(401, "<html>Unauthorized</html>").errorCode);
        assertEquals(10008, deliver(500, "not json").errorCode);
    }
}
