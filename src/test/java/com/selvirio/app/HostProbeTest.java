/*
 * Unit tests for HostProbe's two static checks. isPlatform must accept a manifest only with a JSON
 * content type, an object body, a recognised name in either mixed or upper case, and a version
 * above zero, quoted or not. A missing version, a zero version, an array body, another name, an
 * HTML type or a null type must be rejected.
 */
package com.selvirio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HostProbeTest {

    private static final String JSON = "application/json; charset=utf-8";

    @Test
    public void recognisesOnlyThePlatformManifest() {
        assertTrue(HostProbe.isPlatform(JSON, "{\"name\": \"Selvirio Lessons\", \"version\": \"3\"}"));
        assertTrue(HostProbe.isPlatform("text/json", "{\"name\":\"SELVIRIO\",\"version\":1}"));
        assertFalse(HostProbe.isPlatform("text/html", "{\"name\":\"Selvirio\",\"version\":1}"));
        assertFalse(HostProbe.isPlatform(null, "{\"name\":\"Selvirio\",\"version\":1}"));
        assertFalse(HostProbe.isPlatform(JSON, "[{\"name\":\"Selvirio\",\"version\":1}]"));
        assertFalse(HostProbe.isPlatform(JSON, "{\"name\":\"Parked domain\",\"version\":1}"));
        assertFalse(HostProbe.isPlatform(JSON, "{\"name\":\"Selvirio\",\"version\":0}"));
        assertFalse(HostProbe.isPlatform(JSON, "{\"name\":\"Selvirio\"}"));
    }

    @Test
    public void choosesTheFirstVerifiedHostElseTheFirst() {
        // chooseHost returns the index of the first true entry, and 0 when no entry is true or the
        // array is null.
        assertEquals(1, HostProbe.chooseHost(new boolean[] {false, true, true}));
        assertEquals(0, HostProbe.chooseHost(new boolean[] {false, false}));
        assertEquals(0, HostProbe.chooseHost(null));
    }
}
