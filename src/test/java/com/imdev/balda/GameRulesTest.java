/*
 * Checks the game rules on the real classes under Robolectric. It covers building a board from a
 * start word and moves, reading words off cells, adjacency and where letters may go, turn order,
 * game end, scoring, the dictionary trie, the bot's word length by difficulty, the form's time
 * labels, and the stores saving and reloading. state() wraps a built board in a BoardState.
 * record() puts a game record in GameRecordStore, which CurrentPlayer, ScoreCalculator and
 * MoveResolver read through the context.
 */
package com.imdev.balda;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.*;

import android.content.Context;
import android.view.AbsSavedState;
import android.widget.Spinner;

import com.imdev.balda.view.GameBoardView.BoardState;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import board.Cell;
import data.store.*;
import engine.*;
import game.model.*;
import move.*;
import persistence.PreferenceBase;
import player.*;
import res.ViewIds;
import score.ScoreCalculator;
import solver.MoveResolver;
import trie.TrieNode;
import testing.App;
import testing.Play;

@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {
    private final Context c = RuntimeEnvironment.getApplication();
    // "бас": б and а of the start word "батон", then the new letter с above а.
    private final Puzzle bas = new Puzzle("Аня", 'с', asList(0, 1, 1), asList(2, 2, 1));

    @Before
    public void setUp() throws Exception {
        App.newProcess();
    }

    private static BoardState state(String start, List moves) {
        BoardState s = new BoardState(AbsSavedState.EMPTY_STATE);
        s.setBoard(new BoardUpdater().buildBoard(start, moves));
        return s;
    }

    private void record(String opponent, String start) {
        // The null first field is what later reads back as hasOwner false in the store test.
        GameRecordStore.getInstance(c).setRecord(new GameRecord(null, "Аня", opponent, start));
    }

    @Test
    public void boardTakesStartWordAndMovesAndWordsReadOffIt() {
        char[][] b = state("батон", asList(bas, new Puzzle("Оля"))).getBoard();
        String columns = "";
        // Each inner array is a column, so the start word lies across row 2. The pass adds
        // nothing, and с sits in column 1 above а.
        for (char[] column : b) {
            columns += new String(column) + "|";
        }
        assertEquals("  б  | са  |  т  |  о  |  н  |", columns);
        WordFormatter f = new WordFormatter();
        // formatMove reads the letters at the paired xs and ys in order: (0,2) б, (1,2) а, (1,1) с
        // gives "бас".
        assertEquals("бас", f.formatMove(bas.getXs(), bas.getYs(), b));
        List<Cell> chain = asList(new Cell(0, 2), new Cell(1, 2), new Cell(1, 1));
        // Indices 1 to 3 cover only the second and third cells, so the end index is exclusive.
        assertEquals("ас", f.formatChain(chain, 1, 3, b));
        assertEquals("", f.formatMove(emptyList(), emptyList(), b));
    }

    @Test
    public void lettersGoNextToLettersOnTheBoard() {
        AdjacencyFinder f = new AdjacencyFinder(new GameSettings(5, 90, null));
        // Only the four orthogonal neighbours count, so a corner has 2, an edge cell 3 and an
        // inner cell 4.
        assertEquals("2 3 4 2", f.findAdjacent(0, 0).size() + " " + f.findAdjacent(0, 2).size()
                + " " + f.findAdjacent(2, 2).size() + " " + f.findAdjacent(4, 4).size());
        assertTrue(f.findAdjacent(4, 4).containsAll(asList(new Cell(3, 4), new Cell(4, 3))));
        MoveValidator v = new MoveValidator(f);
        BoardState s = state("батон", emptyList());
        // A letter may go only into an empty cell next to a letter. (0,1) is above б and (4,3) is
        // below н, while (0,0) touches nothing and (0,2) already holds б.
        assertTrue(v.canPlaceLetter(s, 0, 1) && v.canPlaceLetter(s, 4, 3));
        assertFalse(v.canPlaceLetter(s, 0, 0) || v.canPlaceLetter(s, 0, 2));
        assertFalse(v.isBoardFull(s));
        for (char[] column : s.getBoard()) {
            Arrays.fill(column, 'а');
        }
        assertTrue(v.isBoardFull(s));
    }

    @Test
    public void turnsAlternateWordsScoreLengthTwoPassesEnd() {
        record("Оля", "батон");
        List m = MovesStore.getInstance(c).getMoves();
        // CurrentPlayer reads the moves list from MovesStore, so adding to m changes whose turn it
        // is. After 0 or 2 moves it is player one; after 3 it is the opponent.
        CurrentPlayer p = new CurrentPlayer(c);
        GameOverChecker g = new GameOverChecker();
        assertEquals("Аня", p.getName());
        m.add(bas);
        m.add(new Puzzle("Оля"));
        assertEquals("Аня", p.getName());
        // One pass does not end the game, but two passes in a row do. A word after them makes
        // isOver false again.
        assertFalse(g.isOver(m));
        m.add(new Puzzle("Аня"));
        assertEquals("Оля", p.getName());
        assertTrue(g.isOver(m));
        m.add(new Puzzle("Оля", 'я', asList(4, 4), asList(1, 2)));
        assertFalse(g.isOver(m));
        // The result is used as a pair: 3 for player one's "бас" and 2 for the opponent's
        // two-letter word. Passes add nothing.
        assertEquals(new Cell(3, 2), new ScoreCalculator(c).calculate());
        WordScorer played = new WordScorer(c, state("батон", m));
        assertTrue(played.isAlreadyPlayed("батон") && played.isAlreadyPlayed("бас"));
        assertFalse(played.isAlreadyPlayed("сат"));
    }

    @Test
    public void trieTellsWordsFromPrefixes() {
        TrieNode y = WordIndex.getInstance(c).getLetterNode('я');
        // With true the word must be whole, so "ям" fails but "яма" passes. With false a prefix is
        // enough, so "ям" passes. A non-prefix, a word with another first letter and the empty
        // string all fail.
        assertTrue(y.isValidWord("яма", true) && y.isValidWord("ям", false)
                && y.isValidWord("як", true));
        assertFalse(y.isValidWord("ям", true) || y.isValidWord("ямаа", false)
                || y.isValidWord("кіт", false) || y.isValidWord("", false));
    }

    @Test
    public void botPicksWordLengthByDifficultyAndPassesWhenNoneFits() throws Exception {
        record("Комп'ютер", "город");
        BoardState s = state("город", emptyList());
        List<String> fits = Play.fitting(c, s);
        // These are the distinct lengths of every fitting word, sorted. The difficulties, by
        // ordinal, expect the shortest, the middle and the longest; for example lengths 2, 3, 4, 5
        // give 2, 4 and 5.
        List<Integer> l = fits.stream().map(String::length).distinct().sorted()
                .collect(Collectors.toList());
        int[] expected = {l.get(0), l.get(l.size() / 2), l.get(l.size() - 1)};
        for (Difficulty d : Difficulty.values()) {
            GameSettingsStore.getInstance(c).setSettings(new GameSettings(5, 90, d));
            Puzzle p = new MoveResolver(c, s).resolve();
            char[][] b = new BoardUpdater().buildBoard("город", asList(p));
            String w = new WordFormatter().formatMove(p.getXs(), p.getYs(), b);
            assertTrue(w, fits.contains(w));
            assertEquals(expected[d.ordinal()], w.length());
        }
        assertArrayEquals(state("город", emptyList()).getBoard(), s.getBoard());
        for (char[] column : s.getBoard()) {
            Arrays.fill(column, 'г');
        }
        // A full board leaves no cell for a letter, so resolve returns null.
        assertNull(new MoveResolver(c, s).resolve());
    }

    private static Spinner spinner(MainActivity a, int id) {
        return a.findViewById(id);
    }

    @Test
    public void timeLabelsSetTheTimerAndAreRestoredNextGame() throws Exception {
        MainActivity a = App.start().get();
        App.click(a, ViewIds.new_game_button);
        assertEquals("1 хв 30 сек 5x5 Середній", spinner(a, ViewIds.time_spinner)
                .getSelectedItem() + " " + spinner(a, ViewIds.count_spinner).getSelectedItem() + " "
                + spinner(a, ViewIds.mode_spinner).getSelectedItem());
        // One label for each branch of the parsing: seconds, minutes, both, and no limit.
        int[] labels = {0, 1, 2, 5};
        // With the game on screen, each timed label shows one second under its limit, for example
        // 1:29 for a minute and a half. The unlimited label leaves the timer blank.
        String[] shown = {"0:29", "0:59", "1:29", ""};
        for (int i = 0; i < shown.length; i++) {
            spinner(a, ViewIds.time_spinner).setSelection(labels[i]);
            Play.start(a, ViewIds.start_button);
            assertEquals(shown[i], Play.text(a, ViewIds.timer));
            App.click(a, ViewIds.menuButton);
            Play.ok();
            assertNull(App.fragment(a, "g"));
            App.click(a, ViewIds.new_game_button);
            // Leaving the game and opening the form again must reselect the label used last.
            assertEquals(labels[i], spinner(a, ViewIds.time_spinner).getSelectedItemPosition());
        }
    }

    @Test
    public void storesReadBackWhatTheySavedAndBrokenFileKeepsDefaults() throws Exception {
        record("Оля", "батон");
        GameSettingsStore.getInstance(c).setSettings(new GameSettings(6, 30, Difficulty.HARD));
        MoveTimeStore.getInstance(c).setRemainingTime(17);
        MovesStore.getInstance(c).getMoves().add(bas);
        UserNamesStore.getInstance(c).setOpponentName("Оля");
        for (PreferenceBase s : new PreferenceBase[] {GameRecordStore.getInstance(c),
                GameSettingsStore.getInstance(c), MoveTimeStore.getInstance(c),
                MovesStore.getInstance(c), UserNamesStore.getInstance(c)}) {
            s.save();
        }
        App.newProcess();
        GameRecord r = GameRecordStore.getInstance(c).getRecord();
        GameSettings g = GameSettingsStore.getInstance(c).getSettings();
        Puzzle p = (Puzzle) MovesStore.getInstance(c).getMoves().get(0);
        UserNamesStore u = UserNamesStore.getInstance(c);
        // The player name was never set, so it reads back as its default.
        assertEquals("Аня Оля батон false 6 30 HARD 17 Аня с [0, 1, 1] [2, 2, 1] Гравець Оля",
                r.getPlayerOne() + " " + r.getOpponent() + " " + r.getStartWord() + " "
                + r.hasOwner() + " " + g.getBoardSize() + " " + g.getTimeLimit() + " "
                + g.getDifficulty() + " " + MoveTimeStore.getInstance(c).getRemainingTime() + " "
                + p.getName() + " " + p.getLetter() + " " + p.getXs() + " "
                + p.getYs() + " " + u.getPlayerName() + " " + u.getOpponentName());
        for (String name : new String[] {"game", "localUsersNames"}) {
            // Three arbitrary bytes overwrite two backing files, named by package and store. The
            // reload must then fall back to no record and the default opponent name.
            Files.write(new File(c.getFilesDir(), c.getPackageName() + "." + name).toPath(),
                    new byte[] {1, 2, 3});
        }
        App.newProcess();
        assertNull(GameRecordStore.getInstance(c).getRecord());
        assertEquals("Суперник", UserNamesStore.getInstance(c).getOpponentName());
    }
}
