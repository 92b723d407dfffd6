/*
 * Checks UpdateManifest.apkUrlFor, given a content type, a body, the version code 2 and the app's
 * hosts. The first test expects the apk URL for a JSON object with a versionCode above 2 and an
 * https apk on one of those hosts. The second test expects null when the type is not JSON, the
 * body is not an object, or the version is missing, not numeric or not above 2. It also expects
 * null when the apk is missing, not https or on another host.
 */
package com.selvirio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UpdateManifestTest {

    private static final String JSON = "application/json";
    private static final String[] HOSTS = {"https://platform.example/", "https://mirror.example/"};

    private static String apk(String type, String body) {
        return UpdateManifest.apkUrlFor(type, body, 2, HOSTS);
    }

    @Test
    public void offersAnHttpsApkOnAnOwnHostForANewerVersion() {
        assertEquals("https://mirror.example/app.apk",
                apk(JSON, "{\"versionCode\": \"3\", \"apk\": \"https://mirror.example/app.apk\"}"));
    }

    @Test
    public void offersNothingForAnythingElse() {
        String ok = "{\"versionCode\": 3, \"apk\": \"https://platform.example/a.apk\"}";
        assertNull(apk("text/html", ok));
        assertNull(apk(null, ok));
        assertNull(apk(JSON, "[" + ok + "]"));
        assertNull(apk(JSON, "{\"apk\": \"https://platform.example/a.apk\"}"));
        assertNull(apk(JSON, ok.replace("3", "3x")));
        assertNull(apk(JSON, ok.replace("3", "2")));
        assertNull(apk(JSON, "{\"versionCode\": 3}"));
        assertNull(apk(JSON, ok.replace("https:", "http:")));
        // A host that only begins with an own host's name is refused.
        assertNull(apk(JSON, ok.replace("platform.example", "platform.example.evil.example")));
        assertNull(apk(JSON, ok.replace("platform.example", "elsewhere.example")));
    }
}
