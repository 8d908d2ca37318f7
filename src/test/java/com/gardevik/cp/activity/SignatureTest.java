/*
 * Drives the signature screen under Robolectric against a stub server. The demo user logs in, and
 * AddSignatureActivity is opened the way a caller starts it for a result. An empty finish is
 * refused, then a synthetic stroke is drawn and the finish uploads it. The saved PNG is compared
 * with what the server hands back over HttpURLConnection, using the app's current token.
 */
package com.gardevik.cp.activity;

import static com.gardevik.cp.activity.SpineTestSupport.click;
import static com.gardevik.cp.activity.SpineTestSupport.launchAndLogInDemo;
import static com.gardevik.cp.activity.SpineTestSupport.open;
import static com.gardevik.cp.activity.SpineTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.member.AddSignatureActivity;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.SignatureView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import cpserver.StubServer;

/** A handwritten signature drawn, uploaded, and RESULT_OK handed back to the caller. */
@RunWith(RobolectricTestRunner.class)
public class SignatureTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = SpineTestSupport.startServer();
        // Runs after startServer has reset the app and again in tearDown, so this key is cleared
        // on both sides of the test.
        ActivityManagerUtil.remove("MainTabActivity");
    }

    @After
    public void tearDown() {
        SpineTestSupport.stopServer(server);
        ActivityManagerUtil.remove("MainTabActivity");
    }

    @Test
    public void drawnSignatureIsUploadedAndHandedBack() throws Exception {
        MainTabActivity main = launchAndLogInDemo();
        // as the form and profile screens start it, for a result
        AddSignatureActivity sign = open(AddSignatureActivity.class, new Intent(main, AddSignatureActivity.class));

        // nothing drawn yet: told so, nothing sent
        click(sign, R.id.tv_finish);
        assertEquals("您没有签名", ShadowToast.getTextOfLatestToast());
        assertFalse(sign.isFinishing());

        SignatureView pad = (SignatureView) sign.findViewById(R.id.signature_view);
        // One stroke through (40,60), (120,90) and (220,70): a down, a move and an up event.
        stroke(pad, 40, 60, 120, 90, 220, 70);
        click(sign, R.id.tv_finish);
        // The upload is answered in the background; waitFor idles the main looper until the screen
        // finishes itself.
        waitFor("the screen to close", sign::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(sign).getResultCode());
        assertEquals("签名成功", ShadowToast.getTextOfLatestToast());

        byte[] saved = Files.readAllBytes(Paths.get(Constants.PATH_SCARD_SIGNATURE + "signature.png"));
        // Equal bytes on disk and on the server show that the uploaded image is the one the pad
        // saved.
        assertArrayEquals(saved, get("/workspace/api/v2017/sign/name"));
        String info = new String(get("/workspace/api/v2017/sign/name/info"), StandardCharsets.UTF_8);
        // The info body is the assertion message, so a failure shows what the server returned.
        assertTrue(info, info.contains("\"hasSignName\":true"));
    }

    /** A finger put down at the first point, moved through the others, and lifted. */
    private static void stroke(SignatureView pad, float... xy) {
        long t = SystemClock.uptimeMillis();
        // Index of the last x. With six values last is 4, so i takes 0 (down), 2 (move) and 4
        // (up); a single point sends only a down, since i == 0 is tested first.
        int last = xy.length - 2;
        for (int i = 0; i <= last; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Every event shares down time t, and the event time t + i rises by 2 ms per point.
            MotionEvent e = MotionEvent.obtain(t, t + i, action, xy[i], xy[i + 1], 0);
            pad.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /**
     * The status must be 200 before the body is read; try-with-resources closes the stream.
     */
    private byte[] get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + Constants.currentToken);
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
