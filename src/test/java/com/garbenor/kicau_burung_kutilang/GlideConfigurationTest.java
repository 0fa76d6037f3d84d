/*
 * Checks under Robolectric that the Glide instance built for the application prefers ARGB_8888
 * decoding, reading the format through GlideTestAccess.
 */
package com.garbenor.kicau_burung_kutilang;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideTestAccess;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @After
    public void tearDown() {
        // Glide.get hands out one shared instance per process, so GlideTestAccess.tearDown runs
        // after every test to clear it before the next test builds its own.
        GlideTestAccess.tearDown();
    }

    @Test
    public void glideStartedByTheAppDecodesInArgb8888() {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        assertEquals(DecodeFormat.PREFER_ARGB_8888, GlideTestAccess.decodeFormat(glide));
    }
}
