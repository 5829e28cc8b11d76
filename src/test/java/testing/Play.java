package testing;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.imdev.balda.MainActivity;
import com.imdev.balda.view.GameBoardView;
import com.imdev.balda.view.GameBoardView.BoardState;

import java.io.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import data.store.MovesStore;
import engine.WordScorer;
import res.ViewIds;

/** Plays as a user: starts a game, finds a word that fits the board and makes it. */
public final class Play {
    // word -> its first meaning
    public static final Map<String, String> WORDS = new LinkedHashMap<>();

    // New game from the entry menu: board size by position; a second player's name or the bot.
    public static MainActivity newGame(MainActivity a, int sizePosition, String second) throws Exception {
        App.click(a, ViewIds.new_game_button);
        // A null second player means the bot plays. Otherwise the custom-code box is ticked and
        // the name typed in.
        if (second != null) {
            App.click(a, ViewIds.custom_code_check);
            ((EditText) a.findViewById(ViewIds.code_field)).setText(second);
        }
        ((Spinner) a.findViewById(ViewIds.count_spinner)).setSelection(sizePosition);
        start(a, ViewIds.start_button);
        return a;
    }

    public static void start(MainActivity a, int button) throws Exception {
        App.click(a, button);
        App.waitFor(() -> App.fragment(a, "g") != null && App.fragment(a, "g").isResumed());
        // One more second of looper clock lets timers posted on resume fire.
        idle(1);
    }

    // Stops the activity (the stores are saved), starts the process again, presses Continue.
    public static MainActivity restart(ActivityController<MainActivity> c) throws Exception {
        // The stores are saved on the way down, before newProcess drops the singletons, so the new
        // start reads them back from their files.
        c.pause().stop().destroy();
        App.newProcess();
        MainActivity a = App.start().get();
        start(a, ViewIds.continue_button);
        return a;
    }

    public static void idle(int seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    // Seconds of the clock until the condition holds.
    public static int seconds(Callable<Boolean> condition) throws Exception {
        int s = 0;
        // This uses looper clock, not wall time. After 400 seconds it gives up and returns 400
        // without failing.
        for (; !condition.call() && s < 400; s++) {
            idle(1);
        }
        return s;
    }

    // Presses the latest dialog's positive button.
    public static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        App.idle();
    }

    public static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // The message of the shown dialog of that type, or null.
    public static String dialog(MainActivity a, Class<?> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null) {
                return ((TextView) ((DialogFragment) f).getDialog()
                        .findViewById(android.R.id.message)).getText().toString();
            }
        }
        return null;
    }

    public static BoardState state(MainActivity a) {
        return ((GameBoardView) a.findViewById(ViewIds.board)).getSavedState();
    }

    public static char[][] board(MainActivity a) {
        return state(a).getBoard();
    }

    public static String startWord(MainActivity a) {
        // The board is indexed [x][y], and the start word lies along the middle row. On a 5x5
        // board that is index 2 of each column.
        String w = "";
        for (char[] column : board(a)) {
            w += column[column.length / 2];
        }
        return w;
    }

    public static List moves(MainActivity a) {
        return MovesStore.getInstance(a).getMoves();
    }

    // Touches an empty cell and picks the letter on the keyboard.
    public static void put(MainActivity a, int[] cell, char letter) {
        trace(a, Collections.singletonList(cell));
        // The keyboard keys are tagged with their Character.
        a.findViewById(ViewIds.keyboard).findViewWithTag(letter).performClick();
        App.idle();
    }

    public static void trace(MainActivity a, List<int[]> path) {
        GameBoardView v = a.findViewById(ViewIds.board);
        float w = v.getCellWidth();
        for (int[] c : path) {
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, c == path.get(0) ? MotionEvent.ACTION_DOWN
                    : MotionEvent.ACTION_MOVE, (c[0] + .5f) * w, (c[1] + .5f) * w, 0));
            App.idle();
        }
    }

    // The cells of the word through exactly one empty cell, or null.
    public static List<int[]> path(char[][] b, String w) {
        List<int[]> path = new ArrayList<>();
        // One index walks every cell. On a 5x5 board, x=7 is cell (1, 2).
        for (int x = 0; x < b.length * b.length; x++) {
            if (fit(b, w, 0, x / b.length, x % b.length, path, false)) {
                return path;
            }
        }
        return null;
    }

    private static boolean fit(char[][] b, String w, int i, int x, int y, List<int[]> path,
            boolean used) {
        if (x < 0 || y < 0 || x >= b.length || y >= b.length
                || path.stream().anyMatch(c -> c[0] == x && c[1] == y)) {
            return false;
        }
        boolean empty = b[x][y] == ' ';
        // An empty cell takes any letter, but only if no empty cell is used yet. A filled cell
        // must hold the letter itself.
        if (empty ? used : b[x][y] != w.charAt(i)) {
            return false;
        }
        path.add(new int[] {x, y});
        used |= empty;
        // The ternary binds loosest, so all four neighbour tries sit in its else branch. At the
        // last letter the word counts only if it used an empty cell.
        if (i + 1 == w.length() ? used : fit(b, w, i + 1, x + 1, y, path, used)
                || fit(b, w, i + 1, x - 1, y, path, used) || fit(b, w, i + 1, x, y + 1, path, used)
                || fit(b, w, i + 1, x, y - 1, path, used)) {
            return true;
        }
        // The cell is removed on backtracking, so path holds only the route that fits.
        path.remove(path.size() - 1);
        return false;
    }

    // The dictionary words, not played yet, that one new letter makes on the board.
    public static List<String> fitting(Context c, BoardState state) throws Exception {
        // WORDS is static and survives App.newProcess, so the file is read once per test JVM.
        if (WORDS.isEmpty()) {
            BufferedReader r = new BufferedReader(new InputStreamReader(
                    c.getAssets().open("words.txt"), "UTF-8"));
            for (String line; (line = r.readLine()) != null; ) {
                // Each line is word|...|meaning, and a line with fewer than three fields throws.
                // putIfAbsent keeps the first meaning of a repeated word.
                WORDS.putIfAbsent(line.split("\\|")[0], line.split("\\|")[2]);
            }
        }
        WordScorer played = new WordScorer(c, state);
        List<String> out = new ArrayList<>();
        for (String w : WORDS.keySet()) {
            if (!played.isAlreadyPlayed(w) && path(state.getBoard(), w) != null) {
                out.add(w);
            }
        }
        return out;
    }

    // The current player's move with the first fitting word.
    public static String move(MainActivity a) throws Exception {
        // When no word fits, get(0) throws IndexOutOfBoundsException.
        String w = fitting(a, state(a)).get(0);
        List<int[]> path = path(board(a), w);
        for (int i = 0; i < path.size(); i++) {
            // The path has exactly one empty cell, and only that cell gets a letter.
            if (board(a)[path.get(i)[0]][path.get(i)[1]] == ' ') {
                put(a, path.get(i), w.charAt(i));
            }
        }
        // The whole path is traced after the letter is placed, so that the word is selected.
        trace(a, path);
        // The count is taken before submitting; the store growing by a move marks the submit as
        // done.
        int n = moves(a).size();
        App.click(a, ViewIds.submitButton);
        App.waitFor(() -> moves(a).size() > n);
        return w;
    }

    // Waits for the bot's move (its loader, then the replay timer); returns the word shown.
    public static String bot(MainActivity a) throws Exception {
        int n = moves(a).size();
        // The bot is known to have moved once its chain shows or a move is stored. The 4 seconds
        // let the replay timer finish showing the word.
        App.waitFor(() -> !state(a).getChain().isEmpty() || moves(a).size() > n);
        idle(4);
        return text(a, ViewIds.currentWord).toLowerCase();
    }
}
