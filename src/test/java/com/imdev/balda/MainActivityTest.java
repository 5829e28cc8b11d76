/*
 * Checks that a fresh process opens MainActivity on its entry menu, with the online, new-game and
 * Bluetooth buttons shown.
 */
package com.imdev.balda;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import res.ViewIds;
import testing.App;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        App.newProcess();
    }

    @Test
    public void opensOnTheEntryMenuWithoutContinue() {
        MainActivity activity = App.start().get();
        for (int id : new int[] {ViewIds.online_button, ViewIds.new_game_button,
                ViewIds.bluetooth_button}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // With no saved game, the continue button takes no space at all.
        assertEquals(View.GONE, activity.findViewById(ViewIds.continue_button).getVisibility());
    }
}
