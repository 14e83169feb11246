package com.dalnofen.aroma;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JobsTest extends AppHarness {
    @Test
    public void startListsTheAdvertisingDiffuser() {
        launch();
        idle(1000);
        System.out.println(texts());
        assertTrue(texts().contains("Aroma-01"));
    }
}
