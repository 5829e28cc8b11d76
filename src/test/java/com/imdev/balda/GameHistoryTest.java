/*
 * Robolectric tests of the move history, the word detail dialog and the online menu without an
 * account. The history test plays against the bot through Play and reads each row of the pairs
 * list as its four text cells. It checks how moves pair up left and right, and the "---" mark. It
 * then shrinks the list to one row to check a recycled holder. The other tests show
 * WordDetailDialog directly, or check which fragment and text the main container shows.
 */
package com.imdev.balda;

import static org.junit.Assert.*;
import static testing.Play.moves;
import static testing.Play.text;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.fragments.AboutFragment;
import app.fragments.RulesFragment;
import dialogs.WordDetailDialog;
import res.ViewIds;
import testing.App;
import testing.Play;

@RunWith(RobolectricTestRunner.class)
public class GameHistoryTest {

    @Before
    public void setUp() throws Exception {
        App.newProcess();
    }

    /**
     * Looks inside the item laid out for that position, so the row must be on screen, or
     * findViewByPosition gives null.
     */
    private static View cell(MainActivity a, int row, int id) {
        RecyclerView list = a.findViewById(ViewIds.pairs_list);
        return list.getLayoutManager().findViewByPosition(row).findViewById(id);
    }

    private static String row(MainActivity a, int row) {
        String s = "";
        for (int id : new int[] {ViewIds.left_word_view, ViewIds.left_length_view,
                ViewIds.right_word_view, ViewIds.right_length_view}) {
            // Each text is followed by a space, so an empty cell leaves a double space before the
            // final trim.
            s += ((TextView) cell(a, row, id)).getText() + " ";
        }
        return s.trim();
    }

    @Test
    public void historyListsMovesInPairsAndAWordShowsItsMeaning() throws Exception {
        MainActivity a = Play.newGame(App.start().get(), 0, null);
        String one = Play.move(a);
        App.click(a, ViewIds.historyButton);
        assertEquals(Play.startWord(a), text(a, ViewIds.title_view));
        String two = Play.bot(a);
        Play.seconds(() -> moves(a).size() == 3);
        String four = Play.bot(a);
        // Row 0 pairs this device's first word with the bot's reply, each followed by its length.
        assertEquals(one + " " + one.length() + " " + two + " " + two.length(), row(a, 0));
        // Row 1 has "---" on the left and the fourth move on the right; replace closes the double
        // space an empty cell leaves.
        assertEquals("--- " + four + " " + four.length(), row(a, 1).replace("  ", " "));
        // Clicking a word opens its meaning.
        cell(a, 0, ViewIds.right_word_view).performClick();
        App.idle();
        // The dialog ends with an em dash and the word's meaning as listed in Play.WORDS.
        assertTrue(Play.dialog(a, WordDetailDialog.class).endsWith(" \u2014 "
                + Play.WORDS.get(two)));
        // A one-row list: the odd last row binds into the first row's recycled holder.
        Play.seconds(() -> moves(a).size() == 5);
        RecyclerView list = a.findViewById(ViewIds.pairs_list);
        // With no view cache, each scroll has to rebind a recycled holder.
        list.setItemViewCacheSize(0);
        // Makes the list exactly one row high.
        list.getLayoutParams().height = list.getChildAt(0).getHeight();
        for (int i = 0; i < 3; i++) {
            list.scrollToPosition(i);
            list.requestLayout();
            App.idle();
        }
        // Row 2 holds only the odd fifth move, so only "---" may remain and none of the holder's
        // earlier texts.
        assertEquals("---", row(a, 2));
    }

    @Test
    public void wordDetailMarksTheStressOfEachMeaning() throws Exception {
        MainActivity a = App.start().get();
        WordDetailDialog d = new WordDetailDialog();
        d.setArguments(new Bundle());
        // The word is passed in capitals; the expected text is lower-case, with U+0301 after the
        // stressed vowel of each meaning.
        d.requireArguments().putString("w", "ЗАМОК");
        d.show(a.getSupportFragmentManager(), null);
        App.idle();
        assertEquals("за\u0301мок \u2014 фортеця\n\nзамо\u0301к \u2014 пристрій для замикання",
                Play.dialog(a, WordDetailDialog.class));
    }

    private static boolean shows(MainActivity a, Class<?> type, int text) {
        // The fragment now in the main container.
        Fragment top = a.getSupportFragmentManager().findFragmentById(ViewIds.fragmentContainer);
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText collects the views whose text contains the string.
        top.getView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return type.isInstance(top) && !found.isEmpty();
    }

    @Test
    public void onlineWithoutAccountOpensTheMenuWithRulesAndAbout() throws Exception {
        MainActivity a = App.start().get();
        App.click(a, ViewIds.online_button);
        Play.idle(1);
        App.click(a, ViewIds.rules_button);
        assertTrue(shows(a, RulesFragment.class, R.string.rulesText));
        // Back returns from the rules to the menu before About is opened.
        a.onBackPressed();
        Play.idle(1);
        App.click(a, ViewIds.about_button);
        assertTrue(shows(a, AboutFragment.class, R.string.aboutText));
    }
}
