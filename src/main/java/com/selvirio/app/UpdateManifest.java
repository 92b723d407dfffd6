/*
 * Reads the app's version manifest and decides whether it offers an update. The checks run content
 * type, then body shape, version code, and APK URL, and stop at the first failure; nothing is
 * stored between calls.
 */
package com.selvirio.app;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pure helpers for the update manifest at MainActivity's VERSION_URL. */
public final class UpdateManifest {

    private UpdateManifest() {}

    /** The raw value after "versionCode": up to the next comma, brace or line end. */
    private static final Pattern VERSION_CODE =
            Pattern.compile("\"versionCode\"\\s*:\\s*([^,}\\s]+)");
    private static final Pattern APK = Pattern.compile("\"apk\"\\s*:\\s*\"([^\"]{1,2048})\"");

    /**
     * @return the APK URL when a response is a JSON object whose {@code versionCode} is a number
     *     greater than {@code currentCode} and whose {@code apk} is an https URL on the origin of
     *     one of {@code hosts}; null for anything else.
     */
    public static String apkUrlFor(String contentType, String body, int currentCode,
                                   String[] hosts) {
        if (contentType == null || body == null || hosts == null) return null;
        String ct = contentType.toLowerCase(Locale.US).trim();
        if (!ct.startsWith("application/json") && !ct.startsWith("text/json")) return null;
        String s = body.trim();
        if (s.isEmpty() || s.charAt(0) != '{') return null;
        Matcher v = VERSION_CODE.matcher(s);
        if (!v.find()) return null;
        try {
            // Quotes around the number are accepted, as HostProbe accepts them for the version.
            if (Integer.parseInt(v.group(1).replace("\"", "")) <= currentCode) return null;
        } catch (NumberFormatException e) {
            return null;
        }
        Matcher a = APK.matcher(s);
        if (!a.find()) return null;
        String apk = a.group(1).trim();
        if (!apk.toLowerCase(Locale.US).startsWith("https://")) return null;
        String origin = LessonFetcher.originOf(apk).toLowerCase(Locale.US);
        for (String h : hosts) {
            if (h != null && LessonFetcher.originOf(h).toLowerCase(Locale.US).equals(origin)) {
                return apk;
            }
        }
        return null;
    }
}
