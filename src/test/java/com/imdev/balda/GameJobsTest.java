/*
 * Drives MainActivity under Robolectric through whole games: a bot game with running scores, a
 * word the dictionary refuses, the name checks of the new-game form, a move timer running out,
 * both sides passing, a process restart mid-game and a two-player game on 6x6. Each test starts
 * from App.newProcess in setUp and acts through the testing.Play and testing.App helpers, which
 * place letters, trace chains, submit, let the bot answer and read view text. Scores are compared
 * as one string: player one's score, a colon, then player two's.
 */
package com.imdev.balda;

import static org.junit.Assert.*;
import static testing.Play.moves;
import static testing.Play.text;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import dialogs.GameResultDialog;
import dialogs.InvalidWordDialog;
import res.StringIds;
import res.ViewIds;
import testing.App;
import testing.Play;

@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {

    @Before
    public void setUp() throws Exception {
        App.newProcess();
    }

    /**
     * Builds the same one:two form that the tests build from counted word lengths, for example
     * "8:5".
     */
    private static String scores(MainActivity a) {
        return text(a, ViewIds.playerOneScore) + ":" + text(a, ViewIds.playerTwoScore);
    }

    @Test
    public void botGameOn5x5RunsMovesOnBothSidesWithRightScores() throws Exception {
        // Argument 1 gives the 6x6 board in secondPlayerOn6x6Plays, so 0 gives 5x5. A null
        // opponent gives a game against the computer, whose turn follows the player's.
        MainActivity a = Play.newGame(App.start().get(), 0, null);
        assertEquals("Хід: Гравець", text(a, ViewIds.status));
        int me = 0, bot = 0;
        // A word scores its length and the bot's "---" is a pass worth 0. So after a five-letter
        // and then a four-letter word by the player, the first score reads 9.
        for (int i = 0; i < 3; i++) {
            me += Play.move(a).length();
            assertEquals("Хід: Комп'ютер", text(a, ViewIds.status));
            String word = Play.bot(a);
            bot += word.equals("---") ? 0 : word.length();
            assertEquals(me + ":" + bot, scores(a));
        }
        assertTrue(bot > 0 && Play.WORDS.containsKey(Play.startWord(a)));
        // During a game, one back press only shows the press-again toast and does not leave.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(a.getString(StringIds.pressBackAgain), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongWordOpensInvalidWordDialog() throws Exception {
        MainActivity a = Play.newGame(App.start().get(), 0, null);
        // Cell {0, 1} is column 0, row 1, just above the first letter of the start word in row 2.
        // The traced chain therefore spells ь followed by that letter.
        int[] cell = {0, 1};
        Play.put(a, cell, 'ь');
        Play.trace(a, Arrays.asList(cell, new int[] {0, 2}));
        App.click(a, ViewIds.submitButton);
        App.waitFor(() -> Play.dialog(a, InvalidWordDialog.class) != null);
        assertEquals("Слова «Ь" + Play.startWord(a).toUpperCase().charAt(0) + "» немає в словнику",
                Play.dialog(a, InvalidWordDialog.class));
        assertEquals(' ', Play.board(a)[0][1]);
        assertTrue(moves(a).isEmpty());
    }

    @Test
    public void emptyNameAndGuestNameAreRefused() throws Exception {
        MainActivity a = App.start().get();
        App.click(a, ViewIds.new_game_button);
        EditText name = a.findViewById(ViewIds.player_name_field);
        EditText code = a.findViewById(ViewIds.code_field);
        // A name made of one space is refused as empty, so blanks count as no name.
        name.setText(" ");
        App.click(a, ViewIds.start_button);
        App.waitFor(() -> name.getError() != null);
        assertEquals(a.getString(StringIds.fieldEmpty), name.getError().toString());
        name.setText("Оля");
        App.click(a, ViewIds.custom_code_check);
        assertEquals(View.INVISIBLE, ((View) a.findViewById(ViewIds.mode_spinner).getParent())
                .getVisibility());
        code.setText("Комп'ютер");
        App.click(a, ViewIds.start_button);
        App.waitFor(() -> code.getError() != null);
        assertEquals("Ім'я «Комп'ютер» зайняте, виберіть інше", code.getError().toString());
        assertNull(App.fragment(a, "g"));
    }

    @Test
    public void timeOutPassesTheTurn() throws Exception {
        MainActivity a = Play.newGame(App.start().get(), 0, null);
        View timer = a.findViewById(ViewIds.timer);
        // Play.seconds returns how many seconds passed before the condition held. Under the
        // 90-second default, the timer gets a background with about 15 to 17 seconds left, and the
        // move passes at about 90. Each window allows one second either way.
        int s = Play.seconds(() -> timer.getBackground() != null);
        assertTrue("" + s, s >= 73 && s <= 75);
        s += Play.seconds(() -> moves(a).size() == 1);
        assertTrue("" + s, s >= 89 && s <= 91);
        assertNull(timer.getBackground());
        assertEquals("---", text(a, ViewIds.currentWord));
        assertEquals("Хід: Комп'ютер", text(a, ViewIds.status));
        Play.bot(a);
        assertEquals("Хід: Гравець", text(a, ViewIds.status));
    }

    @Test
    public void bothPassingEndsGameWithResultDialog() throws Exception {
        MainActivity a = Play.newGame(App.start().get(), 0, "Оля");
        int len = Play.move(a).length();
        // Nobody moves for the human opponent here, so their timer passes the turn and then the
        // player's timer does. Two passes in a row end the game at len : 0.
        Play.seconds(() -> Play.dialog(a, GameResultDialog.class) != null);
        assertEquals("Переміг гравець Гравець з рахунком " + len + " : 0",
                Play.dialog(a, GameResultDialog.class));
        assertEquals("Гру завершено", text(a, ViewIds.status));
        Play.ok();
        assertNull(App.fragment(a, "g"));
    }

    @Test
    public void continueAfterProcessRestartShowsSameBoard() throws Exception {
        ActivityController<MainActivity> c = App.start();
        MainActivity a = Play.newGame(c.get(), 0, null);
        Play.move(a);
        Play.bot(a);
        char[][] board = Play.board(a);
        String scores = scores(a);
        // Play.restart recreates the activity from the kept controller, and the game must come
        // back with the same board and scores.
        a = Play.restart(c);
        assertArrayEquals(board, Play.board(a));
        assertEquals(scores, scores(a));
    }

    @Test
    public void secondPlayerOn6x6Plays() throws Exception {
        MainActivity a = Play.newGame(App.start().get(), 1, "Оля");
        assertEquals(6, Play.board(a).length);
        assertEquals("Оля", text(a, ViewIds.playerTwoName));
        int one = Play.move(a).length();
        assertEquals("Хід: Оля", text(a, ViewIds.status));
        int two = Play.move(a).length();
        one += Play.move(a).length();
        assertEquals(one + ":" + two, scores(a));
        assertEquals("Хід: Оля", text(a, ViewIds.status));
    }
}
