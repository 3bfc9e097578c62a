package com.cyvobex.download;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void appStarts() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSame(a, AppContext.getInstance().getWebActivity());
    }
}
