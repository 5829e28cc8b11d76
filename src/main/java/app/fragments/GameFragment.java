/*
 * Runs one game on a letter grid. The player taps a blank cell, picks a letter from an on-screen
 * keyboard, then drags across neighbouring cells to spell a word that must include the new letter.
 * On submit the word is checked against a dictionary node loaded in the background for the word's
 * first letter. Accepted moves are appended to the shared moves list, sent to a remote opponent
 * when the game record has an owner, and followed by score, status and turn updates. When the
 * current player's name equals the stored guest name, a background solver picks that player's move
 * and a countdown timer replays it cell by cell. A one-second turn timer passes the turn when the
 * stored time runs out. onViewCreated fills the session, moves, settings and store fields that
 * nearly every later method reads, so it must run before the state-restore, touch and submit
 * paths.
 */
package app.fragments;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.AbsSavedState;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;

import com.imdev.balda.MainActivity;
import com.imdev.balda.view.GameBoardView;
import com.imdev.balda.view.KeyboardView;
import com.imdev.balda.view.SimpleTextView;

import bluetooth.BluetoothGameConnection;
import board.Cell;
import chat.ChatHandler;
import chat.ChatHandlerImpl;
import xmpp.ConnectionHolder;
import dialogs.ExitDialog;
import dialogs.GameResultDialog;
import dialogs.InfoDialog;
import dialogs.InvalidWordDialog;
import trie.TrieNode;
import engine.BoardUpdater;
import engine.WordFormatter;
import engine.WordScorer;
import gameplay.GameType;
import holders.BluetoothHolder;
import holders.MovesHolder;
import listener.GameEventListener;
import listener.GameListener;
import loaders.BaseLoaderCallbacks;
import loaders.LoaderBase;
import androidx.loader.content.Loader;
import game.model.GameRecord;
import game.model.GameSettings;
import game.model.GameSummary;
import game.model.Puzzle;
import move.AdjacencyFinder;
import move.MoveValidator;
import player.CurrentPlayer;
import player.GameOverChecker;
import res.AnimIds;
import res.DrawableIds;
import res.IntegerIds;
import res.LayoutIds;
import res.RawIds;
import res.StringIds;
import res.ViewIds;
import score.ScoreCalculator;
import score.SoundPlayer;
import screen.ScreenLock;
import solver.MoveResolver;
import data.store.AuthorizationStore;
import data.store.GameRecordStore;
import data.store.GameSettingsStore;
import data.store.MoveTimeStore;
import data.store.MovesStore;
import data.store.UserNamesStore;
import data.store.WordIndex;
import tracking.MoveSeenTracker;
import util.Strings;
import util.TimeFormatter;
import xmpp.XmppSender;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GameFragment
extends Fragment
implements
    View.OnClickListener,
    ViewTreeObserver.OnGlobalLayoutListener,
    View.OnTouchListener,
    MainActivity.GameCallbacks,
    GameResultDialog.GameResultListener,
    ExitDialog.ExitListener,
    GameEventListener,
    DialogInterface.OnShowListener,
    FragmentManager.OnBackStackChangedListener,
    GameListener{
    
    /**
     * Loads the dictionary node for one letter off the UI thread and stores it in wordChecker.
     * When loading ends and the "p" info dialog is still showing, it dismisses the dialog and
     * replays the submit. The info dialog is shown by a submit that arrived before the node was
     * ready.
     */
    private class LetterLoaderCallbacks extends BaseLoaderCallbacks {
        @Override
        public Loader
        onCreateLoader(int id, final Bundle bundle) {
            return new LoaderBase(activity) {
                @Override
                public Void
                loadInBackground() {
                    // requestWordLookup puts the board letter under key "l". The result goes into
                    // the field instead of being returned, so the loader's data is always null.
                    char letter = bundle.getChar("l");
                    wordChecker = letterStore.getLetterNode(letter);
                    return null;
                }
            };
        }
        
        @Override
        public void
        onLoadFinished(Loader loader, Object data) {
            handleLetterResult(loader, (Void)data);
        }
        
        public void
        handleLetterResult(Loader loader, Void aVoid) {
            // Destroying the loader makes the next restartLoader with this id run a fresh load
            // instead of handing back the old result.
            loaderManager.destroyLoader(loader.getId());
            // The dialog lookup and submit replay are posted, so they run after this loader
            // callback has returned.
            uiHandler.post(new Runnable(){
                @Override
                public void
                run() {
                    InfoDialog dialog = (InfoDialog)fragmentManager.findFragmentByTag("p");
                    if (dialog != null) {
                        dialog.dismiss();
                        // submitListener ignores its View argument, so null is enough to resubmit
                        // the current chain now that wordChecker is set.
                        submitListener.onClick(null);
                    }
                }
            });
        }
    }
    
    /**
     * Computes the guest-named player's move in the background and, on success, writes it to the
     * board and starts a ReplayTimer to show it.
     */
    private class MoveLoaderCallbacks extends BaseLoaderCallbacks {
        private MoveResolver moveResolver;
        
        @Override
        public Loader
        onCreateLoader(int id, Bundle bundle) {
            return new LoaderBase(activity) {
                @Override
                public Puzzle
                loadInBackground() {
                    // The resolver is created on the first load with the boardState current at
                    // that time, and reused for every later load.
                    if (moveResolver == null) {
                        moveResolver = new MoveResolver(activity, boardState);
                    }
                    return moveResolver.resolve();
                }
            };
        }
        
        @Override
        public void
        onLoadFinished(Loader loader, Object data) {
            handleMoveResult(loader, (Puzzle)data);
        }
        
        public void
        handleMoveResult(Loader loader, Puzzle puzzle) {
            loaderManager.destroyLoader(loader.getId());
            
            // A null result means the solver found no move, so the turn is passed as an empty
            // move.
            if (puzzle == null) {
                passTurn();
            }
            else {
                // The solved letter is written onto the board at once; the word's cells are then
                // added to the chain one tick at a time by ReplayTimer.
                boardUpdater.applyMove(boardState.getBoard(), puzzle);
                boardView.invalidate();
                
                List<Integer> xs = puzzle.getXs();
                // For a move of n cells the timer runs (n + 1) intervals of replayDelay. For
                // example, 4 cells give 2000 ms with a tick about every 400 ms. onTick skips ticks
                // with less than one interval left, which gives roughly one placed cell per tick
                // before onFinish records the move.
                replayTimer = new ReplayTimer((xs.size() + 1) * replayDelay, replayDelay, puzzle);
                replayTimer.start();
            }
        }
    }
    
    /**
     * Animates a solved move by adding its cells to the selection chain one per tick. When it
     * finishes, it records the move and refreshes the game exactly as a local submit does.
     */
    private class ReplayTimer extends CountDownTimer {
        private Puzzle puzzle;
        
        ReplayTimer(long duration, long interval, Puzzle puzzle) {
            super(duration, interval);
            this.puzzle = puzzle;
        }
        
        private void
        placeNextReplayLetter() {
            List<Integer> xs = puzzle.getXs();
            List<Integer> ys = puzzle.getYs();
            
            List<Cell> chain = boardState.getChain();
            // The next cell is chosen by the current chain length, so the chain has to be empty
            // when a replay starts. The modulo keeps the index inside the move's cells if more
            // ticks arrive than cells exist; for example, with 3 cells and a chain of 3 the index
            // wraps to 0.
            int index = chain.size() % xs.size();
            
            Cell nextLetter = new Cell(xs.get(index), ys.get(index));
            addToChain(nextLetter, chain);
        }
        
        @Override
        public void
        onFinish() {
            // The move is appended only here. onPause therefore calls onFinish right after cancel,
            // so an interrupted replay still records the solver's move.
            moves.add(puzzle);
            
            refreshGameState();
            resetSelection();
            
            // A null field tells onPause that no replay is in progress.
            replayTimer = null;
        }
        
        @Override
        public void
        onTick(long millisUntilFinished) {
            if (millisUntilFinished >= replayDelay) {
                placeNextReplayLetter();
            }
        }
    }
    
    /**
     * A one-second ticker built with Long.MAX_VALUE as its duration, so it only stops when
     * cancelled; its onFinish therefore does nothing. Each tick counts down the per-turn time kept
     * in MoveTimeStore.
     */
    private class TurnTimer extends CountDownTimer {
        /**
         * The blink drawable is loaded when the timer is constructed, which calls getResources, so
         * the fragment must be attached at that point.
         */
        private AnimationDrawable blinkAnimation = (AnimationDrawable)ResourcesCompat.getDrawable(
            getResources(),
            DrawableIds.timerBlink,
            null);
        
        TurnTimer(long duration, long interval) {
            super(duration, interval);
        }
        
        private void
        startAnimation() {
            soundPlayer.play(RawIds.timerWarning);
            
            timerText.setBackground(blinkAnimation);
            blinkAnimation.start();
        }
        
        private void
        onTimeWarning(int timeLeftInSeconds) {
            // The warning fires only on the tick where the stored time reaches exactly 15. In
            // networked games it fires only when the local player is to move. In local games it
            // fires for any player whose name is not the bot name.
            if (timeLeftInSeconds == 15) {
                if (gameSession.hasOwner()) {
                    String localName = getLocalPlayerName();
                    
                    if (currentPlayer.getName().equals(localName)) {
                        startAnimation();
                        return;
                    }
                }
                else {
                    String opponentName = currentPlayer.getName();
                    if (!opponentName.equals(getString(StringIds.botName))) {
                        startAnimation();
                    }
                }
            }
        }
        
        @Override
        public void
        onFinish() {
        }
        
        @Override
        public void
        onTick(long millisUntilFinished) {
            boolean gameFinished = false;
            
            // A negative value means the previous tick moved the time from 0 to -1. Example with a
            // limit of 60: resetTurn stores 60, ticks display 60 down to 0, and the next tick sees
            // -1 and passes the turn. passTurn then resets the time through resetTurn unless the
            // game ended.
            if (timeStore.getRemainingTime() < 0) {
                gameFinished = passTurn();
            }
            
            if (!gameFinished) {
                updateTimerText();
                // The text is updated before the decrement, so the display shows the value held at
                // the start of this tick.
                int timeLeft = timeStore.getRemainingTime() - 1;
                timeStore.setRemainingTime(timeLeft);
                onTimeWarning(timeLeft);
            }
        }
    }

    /**
     * Milliseconds between replay ticks; it is also the unit of the replay timer's total duration.
     */
    private final long replayDelay = 400;
    /**
     * Loader ids inside this fragment's LoaderManager; the letter-node loader and the solver
     * loader must not share an id, because restartLoader replaces whatever runs under that id.
     */
    private final int loaderIdWord = 0, loaderIdTurn = 1, loaderIdMoves = 2;
    /**
     * Binds to the looper of the thread that constructs the fragment. Work from loaders, timers
     * and connection callbacks is posted through it.
     */
    private Handler uiHandler = new Handler();
    /**
     * True for about two seconds after a first back press; a second press inside that window
     * leaves the game.
     */
    private boolean exitPending;
    /**
     * Set in onGlobalLayout; the word and last-move texts are stacked vertically when it is
     * landscape.
     */
    private int orientation;
    private Toast exitToast;
    /**
     * One worker thread, so network sends, result recording and store cleanup run in submission
     * order and off the UI thread.
     */
    private ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    private BoardUpdater boardUpdater = new BoardUpdater();
    private WordFormatter wordFormatter = new WordFormatter();
    private LetterLoaderCallbacks letterLoaderCallbacks = new LetterLoaderCallbacks();
    private MoveLoaderCallbacks moveLoaderCallbacks = new MoveLoaderCallbacks();
    private SimpleTextView wordText;
    private TextView statusLabel;
    private GameBoardView boardView;
    private ViewGroup rootLayout, keyboardContainer;
    /**
     * Built in onCreate and attached to the submit button; LetterLoaderCallbacks also calls it
     * with a null view to retry a submit.
     */
    private View.OnClickListener submitListener;
    private View menuButton, submitButton, clearButton, chatButton;
    private TextView localNameText, opponentNameText, hostScoreText, guestScoreText, timerText;
    private View myTurnView, opponentTurnView;
    private TextView unreadBadge;
    /**
     * The same list from MovesHolder that updateUnreadBadge counts and disconnectGame clears.
     */
    private List chatMessages = MovesHolder.getInstance().getMessages();
    
    private Activity activity;
    private InvalidWordDialog invalidWordDialog;
    private ExitDialog exitDialog;
    private GameResultDialog gameResultDialog;
    private ChatFragment chatFragment;
    private HistoryFragment historyFragment;
    private ChatHandler gameConnection;
    private FragmentManager fragmentManager;
    private LoaderManager loaderManager;
    private SoundPlayer soundPlayer;
    private AdjacencyFinder adjacencyFinder;
    private TurnTimer turnTimer;
    private ReplayTimer replayTimer;
    private MoveTimeStore timeStore;
    /**
     * Holds the letter grid, the selected cell chain and the pending cell. It is shared with
     * boardView through setSavedState and getSavedState, so changes made here show up when the
     * view is invalidated. A pending row of -1 means no new letter is placed.
     */
    private GameBoardView.BoardState boardState;
    private MoveValidator moveValidator;
    private GameSettings boardConfig;
    private CurrentPlayer currentPlayer;
    private GameRecord gameSession;
    private WordIndex letterStore;
    /**
     * Every move, including passes (letter ' '), is appended here. Scores, the last-move text and
     * the game-over check read it.
     */
    private List moves;
    private ScreenLock screenLock;
    /**
     * Set by the letter loader and set back to null after one submit that reaches the dictionary
     * check.
     */
    private TrieNode wordChecker;
    private UserNamesStore userSettings;
    private String localName;
    
    /**
     * Adds a cell, redraws, and refreshes the word text. The lookup fires only when the chain
     * reaches exactly two cells, so each chain requests it once. A chain started again after a
     * reset requests it again.
     */
    private void
    addToChain(Cell newLetter, List<Cell> chain) {
        chain.add(newLetter);
        boardView.invalidate();
        updateCurrentWordText();
        
        // Two letter minimum is required to init a word lookup
        if (chain.size() == 2) {
            requestWordLookup(chain);
        }
    }
    
    /**
     * Clears the pending-cell marker but not the letter written in that cell; revertPendingLetter
     * blanks the letter before calling this. In networked games the screen lock is held from
     * onResume to onPause, so only local games release it here.
     */
    private void
    cancelSelection() {
        boardState.setPendingRow(-1);
        boardState.setPendingCol(-1);
        
        if (!gameSession.hasOwner()) {
            screenLock.unlock(getTag());
        }
    }
    
    /**
     * Rebuilds the grid from the start word by applying every recorded move. It is used when the
     * view had no saved state, and it starts with an empty chain.
     */
    private void
    createBoardState() {
        String startWord = gameSession.getStartWord();
        char[][] letters = boardUpdater.buildBoard(startWord, moves);
        boardState = new GameBoardView.BoardState(AbsSavedState.EMPTY_STATE);
        boardState.setBoard(letters);
        boardState.setChain(new ArrayList<Cell>());
        
        boardView.setSavedState(boardState);
        boardView.invalidate();
    }
    
    /**
     * Encodes a move as the letter, a space, the joined x values, a comma and the joined y values.
     * onMessageReceived splits everything after the space into one list and takes its first half
     * as xs, so both lists must have the same length.
     */
    private String
    buildMoveMessage(char newLetter, List<Integer> x_values, List<Integer> y_values) {
        String x_str = Strings.join(x_values);
        String y_str = Strings.join(y_values);
        return newLetter + " " + x_str + "," + y_str;
    }
    
    /**
     * Called after a pass. Any letter placed but not submitted is blanked first, so it does not
     * stay on the board when the turn changes. Returns true when the moves list shows the game is
     * over.
     */
    private boolean
    checkGameFinished() {
        revertPendingLetter(boardState.getBoard());
        
        final boolean gameFinished = new GameOverChecker().isOver(moves);
        if (gameFinished) {
            stopBackgroundAnimation();
            showGameResultDialog(null);
            updateStatusText();
            updateLastMoveText();
            
            if (turnTimer != null) {
                // The cancel is posted, so it runs after the current callback returns; that
                // callback may be the timer's own onTick, which reaches here through passTurn.
                uiHandler.post(new Runnable(){
                    @Override
                    public void
                    run() {
                        turnTimer.cancel();
                    }
                });
            }
            
            // Records the result for XMPP games only; for other owners sendXmppMessage does
            // nothing.
            sendXmppMessage(null);
            clearConnectionListener();
        }
        else {
            resetTurn();
        }
        // TurnTimer.onTick uses a true result to skip updating the clock once the game has ended.
        return gameFinished;
    }
    
    private void
    clearConnectionListener() {
        if (gameConnection != null) {
            gameConnection.setListener(null);
        }
    }
    
    /**
     * Removes the connection listener first, so no further events arrive during teardown. File and
     * socket cleanup is queued on the worker thread, and the back stack is popped at once without
     * waiting for that work.
     */
    private void
    disconnectGame() {
        clearConnectionListener();
        
        // Clean up game files and session, close connections
        backgroundExecutor.execute(new Runnable(){
            @Override
            public void
            run() {
                MovesStore.getInstance(activity).clearInstance();
                GameRecordStore.getInstance(activity).setRecord(null);
                chatMessages.clear();
                
                BluetoothHolder btHolder = BluetoothHolder.getInstance();
                BluetoothSocket socket = btHolder.getSocket();
                if (socket != null) {
                    try {
                        socket.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                    btHolder.setSocket(null);
                    // The connection is closed only when a Bluetooth socket was held; the socket
                    // is closed and dropped from the holder first.
                    gameConnection.close();
                }
            }
        });
        
        // Pop back stack
        fragmentManager.popBackStack(getTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
    
    /**
     * Ignores blank cells. The first cell of a chain may be anywhere; each later cell must be
     * adjacent to the last one and not already in the chain. For example, with the chain ending at
     * (2,2), dragging onto an adjacent new cell (2,3) adds it, while staying on (2,2) adds
     * nothing, so a drag never adds a cell twice.
     */
    private void
    extendWordChain(char letter, Cell curLetter) {
        if (letter != ' ') {
            List<Cell> chain = boardState.getChain();
            
            if (chain.isEmpty()) {
                addToChain(curLetter, chain);
            }
            else {
                // Check last letter selected so we can see if the new one is valid
                Cell lastLetter = chain.get(chain.size() - 1);
                List<Cell> adjacents = adjacencyFinder.findAdjacent(lastLetter.first, lastLetter.second);
                
                if (!(chain.contains(curLetter) || !adjacents.contains(curLetter))) {
                    addToChain(curLetter, chain);
                }
            }
        }
    }
    
    /**
     * Names are compared with the current player's name to decide whether it is the local player's
     * turn. Bluetooth games use the device adapter name; every other game uses the stored auth
     * token.
     */
    public String
    getLocalPlayerName() {
        String playerName = localName;

        if (gameSession.getOwner() == GameType.BLUETOOTH) {
            playerName = BluetoothAdapter.getDefaultAdapter().getName();
        }
        
        return playerName;
    }
    
    /**
     * Returns the name of the top back stack entry, so at least one entry must exist. Callers
     * compare it with this fragment's tag to tell whether this fragment is on top.
     */
    private String
    getPreviousFragmentName() {
        int stackCount = fragmentManager.getBackStackEntryCount();
        return fragmentManager.getBackStackEntryAt(stackCount - 1).getName();
    }
    
    /**
     * Takes the board state saved in the view if there is one; in that case it restores the word
     * text, requests the lookup again for a chain of two or more cells, and reopens the keyboard.
     * Otherwise it builds a fresh board. Unless the result dialog exists, it then restarts the
     * solver on a guest turn and starts the turn timer, except when the time limit is
     * Integer.MAX_VALUE.
     */
    @Override
    public void
    onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        
        boardState = boardView.getSavedState();
        
        if (boardState != null) {
            updateCurrentWordText();
            List<Cell> chain = boardState.getChain();
            if (chain.size() >= 2) {
                requestWordLookup(chain);
            }
            if (boardState.getSavedRow() != -1) {
                showKeyboard();
            }
        }
        else {
            createBoardState();
        }
        
        // The "g_r" result dialog means the game is over, so only the clock text is refreshed and
        // neither the solver nor the timer restarts.
        Fragment dialog = fragmentManager.findFragmentByTag("g_r");
        if (dialog != null) {
            updateTimerText();
        }
        else {
            String username = currentPlayer.getName();
            String guestName = userSettings.getGuestName();
            
            if (username.equals(guestName)) {
                loaderManager.restartLoader(loaderIdTurn, null, moveLoaderCallbacks);
            }
            if (boardConfig.getTimeLimit() != Integer.MAX_VALUE) {
                turnTimer = new TurnTimer(Long.MAX_VALUE, 1000);
                turnTimer.start();
            }
        }
    }

    /**
     * Shows or hides the game views depending on whether this fragment is on top. In networked
     * games it also refreshes the unread badge once this fragment is back on top.
     */
    @Override
    public void
    onBackStackChanged() {
        updateBoardVisibility();
        
        if (gameConnection != null) {
            if (getTag().equals(getPreviousFragmentName())) {
                updateUnreadBadge();
            }
        }
    }
    
    /**
     * The history and chat fragments are created once and reused for later taps.
     */
    @Override
    public void
    onClick(View v) {
        int id = v.getId();
        
        if (id == ViewIds.clearButton) {
            // Clear selected letter
            revertPendingLetter(boardState.getBoard());
        }
        else if (id == ViewIds.menuButton) {
            // The menu button stays disabled until onShow re-enables it, which keeps a quick
            // second tap from opening a second exit dialog.
            menuButton.setEnabled(false);
            if (exitDialog == null) {
                exitDialog = new ExitDialog();
                exitDialog.setTargetFragment(this, 0);
            }
            exitDialog.show(fragmentManager, null);
        }
        else if (id == ViewIds.historyButton) {
            if (historyFragment == null) {
                historyFragment = new HistoryFragment();
            }
            // The tags matter elsewhere: resetTurn finds the history fragment by "M", and
            // onMessageReceived checks for "p_c" to decide whether a chat message counts as
            // unread.
            showFragment(historyFragment, "M");
        }
        else if (id == ViewIds.chatButton) {
            if (chatFragment == null) {
                chatFragment = new ChatFragment();
                chatFragment.setTargetFragment(this, 0);
            }
            showFragment(chatFragment, "p_c");
        }
    }
    
    @Override
    public View
    onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Looks up views and listeners. onCreate runs before onCreateView, so submitListener is
        // already built when it is attached below.
        View root = inflater.inflate(LayoutIds.gameFragment, container, false);
        // Keeps the screen on while the game view is attached.
        root.setKeepScreenOn(true);
        
        boardView = (GameBoardView)root.findViewById(ViewIds.board);
        boardView.setOnTouchListener(this);
        timerText = (TextView)root.findViewById(ViewIds.timer);
        wordText = (SimpleTextView)root.findViewById(ViewIds.currentWord);
        statusLabel = (TextView)root.findViewById(ViewIds.status);
        // The container is the keyboard's parent; setupKeyboard takes the keyboard as the
        // container's first child, and onKeyDown uses the container's visibility.
        keyboardContainer = (ViewGroup)root.findViewById(ViewIds.keyboard).getParent();
        
        menuButton = root.findViewById(ViewIds.menuButton);
        menuButton.setOnClickListener(this);
        
        View historyButton = root.findViewById(ViewIds.historyButton);
        historyButton.setOnClickListener(this);
        
        chatButton = root.findViewById(ViewIds.chatButton);
        unreadBadge = (TextView)root.findViewById(ViewIds.unreadBadge);
        
        localNameText = (TextView)root.findViewById(ViewIds.playerOneName);
        opponentNameText = (TextView)root.findViewById(ViewIds.playerTwoName);
        hostScoreText = (TextView)root.findViewById(ViewIds.playerOneScore);
        guestScoreText = (TextView)root.findViewById(ViewIds.playerTwoScore);
        
        myTurnView = root.findViewById(ViewIds.playerOneTurn);
        opponentTurnView = root.findViewById(ViewIds.playerTwoTurn);
        
        clearButton = root.findViewById(ViewIds.clearButton);
        clearButton.setOnClickListener(this);
        submitButton = root.findViewById(ViewIds.submitButton);
        submitButton.setOnClickListener(submitListener);
        
        return root;
    }
    
    /**
     * In networked games it sends an empty "m" message, which the receiving side's
     * onMessageReceived treats as a pass. It then passes the turn locally.
     */
    @Override
    public void
    onConnectionLost() {
        if (gameSession.hasOwner()) {
            sendToOpponent("m", "");
        }
        
        passTurn();
    }
    
    @Override
    public void
    onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A submit needs the chain to contain the pending cell and at least two cells; otherwise
        // nothing happens and the selection stays.
        submitListener = new View.OnClickListener(){
            @Override
            public void
            onClick(View v) {
                List<Cell> comboLetters = boardState.getChain();
                int pendingRow = boardState.getPendingRow();
                int pendingCol = boardState.getPendingCol();
                
                // The word has to contain the new letter and at least two letters
                if (comboLetters.contains(new Cell(pendingRow, pendingCol)) &&
                        comboLetters.size() >= 2){
                    char[][] board = boardState.getBoard();
                    String wordStr = wordFormatter.formatChain(comboLetters, 0, comboLetters.size(), board);
                    
                    // Don't inspect word if there is no TrieNode
                    if (wordChecker == null) {
                        showInfoDialog();
                        return;
                    }
                    
                    if (wordChecker.isValidWord(wordStr, true)) {
                        WordScorer wordScorer = new WordScorer(activity, boardState);
                        // A word already played is refused with a toast, and the placed letter is
                        // blanked; revertPendingLetter also resets the selection.
                        if (wordScorer.isAlreadyPlayed(wordStr)) {
                            Toast playedWordToast = Toast.makeText(
                                activity,
                                String.format(getString(StringIds.wordAlreadyPlayedFormat), wordStr),
                                Toast.LENGTH_SHORT);
                            playedWordToast.show();
                            revertPendingLetter(board);
                        }
                        else {
                            // The chain's cells are split into parallel x and y lists in chain
                            // order; the same lists are stored in the move and sent to the
                            // opponent.
                            List<Integer> x_values = new ArrayList<Integer>();
                            List<Integer> y_values = new ArrayList<Integer>();
                            
                            for (Cell letter : comboLetters) {
                                x_values.add(letter.first);
                                y_values.add(letter.second);
                            }
                            
                            char newLetter = board[pendingRow][pendingCol];
                            String username = currentPlayer.getName();
                            // The move is appended before the send and the refresh, so score and
                            // board-full checks include it.
                            moves.add(new Puzzle(username, newLetter, x_values, y_values));
                            
                            // Send the move to the opponent
                            if (gameSession.hasOwner()) {
                                String gameMsg = buildMoveMessage(newLetter, x_values, y_values);
                                sendToOpponent("m", gameMsg);
                            }
                            
                            refreshGameState();
                            resetSelection();
                        }
                    }
                    else {
                        revertPendingLetter(board);
                        showInvalidWordDialog(wordStr);
                    }
                    
                    // A loaded TrieNode serves a single submit
                    wordChecker = null;
                }
            }
        };
    }
    
    @Override
    public void
    onDestroy() {
        // The timer is cancelled so its ticks stop after the fragment is gone. shutdown lets
        // queued sends finish but refuses new tasks.
        super.onDestroy();
        if (turnTimer != null) {
            turnTimer.cancel();
        }
        backgroundExecutor.shutdown();
    }
    
    @Override
    public void
    onGameCancelled() {
        disconnectGame();
    }
    
    /**
     * Runs once after the first layout (it removes itself) to size the square board and record the
     * orientation. In portrait the side is the smaller of the content width and the vertical gap
     * between the bars, with any extra height split above the board. For example, a width of 1000
     * and a gap of 1200 give a side of 1000 and a top margin of 100. In landscape the side is the
     * distance from the left padding to the timer border's left margin.
     */
    @Override
    public void
    onGlobalLayout() {
        ViewTreeObserver viewTreeObserver = rootLayout.getViewTreeObserver();
        viewTreeObserver.removeGlobalOnLayoutListener(this);
        
        Resources resources = getResources();
        orientation = resources.getConfiguration().orientation;
        
        RelativeLayout.LayoutParams boardParams;
        
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            int boardContainerWidth = rootLayout.getWidth() - rootLayout.getPaddingLeft() - rootLayout.getPaddingRight();
            
            // Get space between bottom and top bars
            View bottomNavbar = rootLayout.findViewById(ViewIds.bottomBar);
            RelativeLayout.LayoutParams botParams = (RelativeLayout.LayoutParams)bottomNavbar.getLayoutParams();
            View topNavbar = rootLayout.findViewById(ViewIds.topBar);
            RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams)topNavbar.getLayoutParams();
            
            float gapBetweenNavbars = bottomNavbar.getY() - botParams.topMargin - topNavbar.getY() - topNavbar.getHeight() - topParams.bottomMargin;
            float squareLength, padding;
            if (gapBetweenNavbars > boardContainerWidth) {
                squareLength = boardContainerWidth;
                padding = (gapBetweenNavbars - squareLength) / 2.0f;
            }
            else {
                padding = 0.0f;
                squareLength = gapBetweenNavbars;
            }
            
            boardParams = new RelativeLayout.LayoutParams((int)squareLength, (int)squareLength);
            boardParams.topMargin = (int)padding;
            boardParams.addRule(RelativeLayout.BELOW, ViewIds.topBar);
            boardParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }
        else {
            ViewGroup timerBorder = (ViewGroup)timerText.getParent();
            RelativeLayout.LayoutParams timerBorderParams = (RelativeLayout.LayoutParams)timerBorder.getLayoutParams();
            float boardLength = timerBorder.getX() - timerBorderParams.leftMargin - rootLayout.getPaddingLeft();
            // No placement rules are added in landscape, so the board sits at the layout's
            // top-left corner.
            boardParams = new RelativeLayout.LayoutParams((int)boardLength, (int)boardLength);
        }
        
        boardView.setLayoutParams(boardParams);
    }
    
    /**
     * Always consumes the back key and lets other keys through. With the keyboard open, back only
     * cancels the pending cell; the cell is still blank because no letter was chosen. Otherwise a
     * first press shows a toast and a second press inside two seconds leaves the game.
     */
    @Override
    public boolean
    onKeyDown(int keyCode, KeyEvent event) {
        boolean eaten = false;
        
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (keyboardContainer.getVisibility() == View.VISIBLE) {
                cancelSelection();
                hideKeyboard();
                boardView.invalidate();
            }
            else {
                if (exitPending) {
                    exitToast.cancel();
                    
                    // Leaving an XMPP game records the local name as the result and tells the
                    // opponent with an "l" message before disconnecting.
                    if (gameSession.getOwner() == GameType.XMPP) {
                        sendXmppMessage(localName);
                        sendToOpponent("l", "");
                    }
                    
                    disconnectGame();
                }
                else {
                    exitToast.show();
                    
                    // A plain thread holds exitPending true for two seconds and then clears it.
                    new Thread(){
                        @Override
                        public void
                        run() {
                            exitPending = true;
                            try {
                                sleep(2000);
                            }
                            catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            exitPending = false;
                        }
                    }.start();
                }
            }
            eaten = true;
        }
        
        return eaten;
    }
    
    @Override
    public void
    onLowMemory() {
        // Cached dialogs and fragments are dropped and recreated on their next use.
        // updateStatusText treats a non-null gameResultDialog as game over, so clearing it also
        // changes the status shown on the next update.
        super.onLowMemory();
        
        // Drop cached dialogs and fragments
        invalidWordDialog = null;
        exitDialog = null;
        gameResultDialog = null;
        chatFragment = null;
        historyFragment = null;
    }
    
    @Override
    public void
    onMessageReceived(final GameSummary gameSummary) {
        // Handling is posted to the UI thread. The summary's fields are read as message type, body
        // and sender name.
        uiHandler.post(new Runnable(){
            @Override
            public void
            run() {
                String messageType = gameSummary.getMySymbol();
                String message = gameSummary.getMyBoard();
                String friendName = gameSummary.getFriendUsername();
                
                if (messageType.equals("m")) {
                    // An empty "m" body is a pass and goes through the moves-based game-over
                    // check. A real move goes through refreshGameState, which checks for a full
                    // board instead.
                    if (message.isEmpty()) {
                        Puzzle puzzle = new Puzzle(friendName);
                        moves.add(puzzle);
                        checkGameFinished();
                    }
                    else {
                        String[] parts = message.split(" ");
                        char newLetter = parts[0].charAt(0);
                        List<Integer> x_values = new ArrayList<>();
                        List<Integer> y_values = new ArrayList<>();
                        
                        List<String> values = Strings.split(parts[1]);
                        int size = values.size();
                        int n;
                        for (int i = 0; i < size; i++) {
                            n = Integer.parseInt(values.get(i));
                            // Sort coordinate values into axis
                            if (i + 1 <= size / 2) {
                                x_values.add(n);
                            }
                            else {
                                y_values.add(n);
                            }
                        }
                        
                        Puzzle puzzle = new Puzzle(friendName, newLetter, x_values, y_values);
                        moves.add(puzzle);
                        // The received letter is written onto the local board before the refresh,
                        // so the board-full check counts it.
                        boardUpdater.applyMove(boardState.getBoard(), puzzle);
                        boardView.invalidate();
                        refreshGameState();
                    }
                }
                else if (messageType.equals("l")) {
                    // For XMPP games the friend's name is passed to XmppSender.recordResult before
                    // the opponent-left handling runs.
                    if (gameSession.getOwner() == GameType.XMPP) {
                        sendXmppMessage(friendName);
                    }
                    
                    handleOpponentLeft();
                }
                else if (messageType.equals("c")) {
                    // Count the message as unread while the chat fragment is not added
                    if (fragmentManager.findFragmentByTag("p_c") == null) {
                        // Messages that arrive while the chat fragment is open are not stored
                        // here.
                        chatMessages.add(gameSummary);
                        updateUnreadBadge();
                    }
                }
            }
        });
    }
    
    /**
     * Mirrors onResume. In networked games it releases the screen lock and stops listening to the
     * connection. Any running replay is cut short and finished at once, so the solver's move is
     * still recorded.
     */
    @Override
    public void
    onPause() {
        super.onPause();
        
        if (gameSession.hasOwner()) {
            screenLock.unlock(getTag());
            gameConnection.removeListener(this);
        }
        
        if (replayTimer != null) {
            replayTimer.cancel();
            replayTimer.onFinish();
        }
        
        fragmentManager.removeOnBackStackChangedListener(this);
    }
    
    /**
     * Maps single-pointer touches to cells. The board is square, so the width bounds both axes.
     * For example, with a cell width of 100, a touch at (250, 430) gives cell (2, 4); the
     * x-derived value indexes the board's first dimension. Multi-touch is ignored, and every event
     * is consumed.
     */
    @Override
    public boolean
    onTouch(View v, MotionEvent event) {
        if (event.getPointerCount() == 1) {
            int width = boardView.getWidth();
            int x = (int)event.getX();
            int y = (int)event.getY();
            
            if (x >= 0 && x < width && y >= 0 && y < width) {
                float w = boardView.getCellWidth();
                int boardX = (int)(x / w);
                int boardY = (int)(y / w);
                Cell boardLetter = new Cell(boardX, boardY);
                char letter = boardState.getBoard()[boardX][boardY];
                
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // With no pending cell, a press can only start a new letter, and only on a
                    // blank cell that the validator accepts. Once a cell is pending, presses and
                    // drags extend the word chain.
                    if (boardState.getPendingRow() == -1) {
                        // Only allow pending letter selection if it is valid
                        if (letter == ' ' && moveValidator.canPlaceLetter(boardState, boardX, boardY)) {
                            boardState.setPendingRow(boardX);
                            boardState.setPendingCol(boardY);
                            boardView.invalidate();
                            if (!gameSession.hasOwner()) {
                                // In local games the screen lock is taken while a letter is
                                // pending and released by cancelSelection.
                                screenLock.lock(getTag());
                            }
                            
                            showKeyboard();
                        }
                    }
                    else {
                        extendWordChain(letter, boardLetter);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (boardState.getPendingRow() != -1) {
                        extendWordChain(letter, boardLetter);
                    }
                    break;
                default:
                    break;
                }
            }
        }
        return true;
    }
    
    /**
     * In networked games it takes the screen lock and listens for connection events.
     * showGameResultDialog shows the dialog only while resumed, so a dialog created while paused
     * is shown here.
     */
    @Override
    public void
    onResume() {
        super.onResume();
        
        if (gameSession.hasOwner()) {
            screenLock.lock(getTag());
            gameConnection.addListener(this);
        }
        
        // Show the result dialog again if needed
        if (gameResultDialog != null) {
            if (!gameResultDialog.isAdded()) {
                gameResultDialog.show(fragmentManager, "g_r");
            }
        }
        
        // Register for tracking fragments in the backstack
        fragmentManager.addOnBackStackChangedListener(this);
    }
    
    @Override
    public void
    onShow(DialogInterface dialog) {
        // Re-enables the menu button that onClick disabled before showing the exit dialog.
        menuButton.setEnabled(true);
    }
    
    @Override
    public void
    onOpponentLeft() {
        // Connection callbacks may come from another thread, so the handling is posted to the UI
        // handler.
        uiHandler.post(new Runnable(){
            @Override
            public void
            run() {
                handleOpponentLeft();
            }
        });
    }
    
    @Override
    public void
    onViewCreated(View view, Bundle savedInstanceState) {
        // Collects the stores, session data and connection the rest of the fragment reads. The
        // order matters: the keyboard is set up from views found in onCreateView, and boardConfig
        // must be loaded before the adjacency finder and board width.
        rootLayout = (ViewGroup)view;
        view.getViewTreeObserver().addOnGlobalLayoutListener(this);
        
        activity = getActivity();
        fragmentManager = getParentFragmentManager();
        screenLock = ScreenLock.getInstance();
        timeStore = MoveTimeStore.getInstance(activity);
        letterStore = WordIndex.getInstance(activity);
        userSettings = UserNamesStore.getInstance(activity);
        soundPlayer = new SoundPlayer(activity);
        
        AuthorizationStore authStore = AuthorizationStore.getInstance(activity);
        localName = authStore.getToken();
        
        loaderManager = LoaderManager.getInstance(this);
        // An existing letter loader, for example one still running after the view was recreated,
        // is reattached so its result reaches the new callbacks. No new load is started here.
        Loader loader = loaderManager.getLoader(loaderIdWord);
        if (loader != null) {
            loaderManager.initLoader(loaderIdWord, null, letterLoaderCallbacks);
        }
        
        setupKeyboard();
        
        gameSession = GameRecordStore.getInstance(activity).getRecord();
        moves = MovesStore.getInstance(activity).getMoves();
        boardConfig = GameSettingsStore.getInstance(activity).getSettings();
        adjacencyFinder = new AdjacencyFinder(boardConfig);
        moveValidator = new MoveValidator(adjacencyFinder);
        
        boardView.setBoardWidth(boardConfig.getBoardSize());
        currentPlayer = new CurrentPlayer(activity);
        
        // Networked games show the chat button and choose a connection by owner type: XMPP uses
        // the shared connection, every other owner uses the held Bluetooth socket.
        if (gameSession.hasOwner()) {
            chatButton.setVisibility(View.VISIBLE);
            chatButton.setOnClickListener(this);
            
            if (gameSession.getOwner() == GameType.XMPP) {
                ConnectionHolder connHolder = ConnectionHolder.getInstance();
                gameConnection = new ChatHandlerImpl(connHolder.getConnection());
            }
            else {
                BluetoothHolder btHolder = BluetoothHolder.getInstance();
                BluetoothSocket socket = btHolder.getSocket();
                gameConnection = BluetoothGameConnection.getInstance(socket);
            }
            
            gameConnection.setListener(this);
            
            // Set badge for tracking chat
            updateUnreadBadge();
        }
        
        // The toast is built once and reused by onKeyDown for the first back press.
        exitToast = Toast.makeText(activity, StringIds.pressBackAgain, Toast.LENGTH_SHORT);
        localNameText.setText(gameSession.getPlayerOne());
        opponentNameText.setText(gameSession.getOpponent());
        
        // Retain reference to any Dialogs that might be showing
        gameResultDialog = (GameResultDialog)fragmentManager.findFragmentByTag("g_r");
        updateScores();
        updateStatusText();
        updateControlsEnabled();
        updateBoardVisibility();
    }
    
    /**
     * Runs after a move that placed a letter. A full board ends the game with the same steps as
     * checkGameFinished, except that the timer is cancelled directly. Otherwise the next turn
     * starts.
     */
    private void
    refreshGameState() {
        updateScores();
        if (moveValidator.isBoardFull(boardState)) {
            showGameResultDialog(null);
            stopBackgroundAnimation();
            updateStatusText();
            updateLastMoveText();
            
            if (turnTimer != null) {
                turnTimer.cancel();
            }
            
            sendXmppMessage(null);
            clearConnectionListener();
        }
        else {
            resetTurn();
        }
    }
    
    /**
     * Records an empty move (letter ' ') for the current player and returns whether that ended the
     * game.
     */
    private boolean
    passTurn() {
        moves.add(new Puzzle(currentPlayer.getName()));
        return checkGameFinished();
    }
    
    /**
     * Clears the pending marker and the chain but leaves any placed letter on the board;
     * revertPendingLetter handles removing the letter.
     */
    private void
    resetSelection() {
        cancelSelection();
        
        List<Cell> chain = boardState.getChain();
        if (!chain.isEmpty()) {
            chain.clear();
        }
        
        boardView.invalidate();
    }
    
    /**
     * Starts the next turn. It resets the clock to the limit, plays the move sound, stops the
     * warning blink, and updates controls, status and the last-move text. It also refreshes the
     * history fragment if it is open, and restarts the solver when the guest-named player moves
     * next.
     */
    private void
    resetTurn() {
        timeStore.setRemainingTime(boardConfig.getTimeLimit());
        soundPlayer.play(RawIds.moveSound);
        
        stopBackgroundAnimation();
        updateControlsEnabled();
        updateStatusText();
        updateLastMoveText();
        
        HistoryFragment fragment = (HistoryFragment)fragmentManager.findFragmentByTag("M");
        if (fragment != null) {
            fragment.refreshPairs();
        }
        
        String currentUser = currentPlayer.getName();
        String guestName = userSettings.getGuestName();
        if (currentUser.equals(guestName)) {
            loaderManager.restartLoader(loaderIdTurn, null, moveLoaderCallbacks);
        }
    }
    
    /**
     * Cancels the timer and clears the listener at once, so no further moves or ticks arrive. The
     * result dialog follows 3.5 seconds after the toast, with "r_l" set to true.
     */
    private void
    handleOpponentLeft() {
        Toast toast = Toast.makeText(activity, StringIds.opponentLeft, Toast.LENGTH_LONG);
        toast.show();
        
        uiHandler.postDelayed(new Runnable(){
            @Override
            public void
            run() {
                Bundle args = new Bundle();
                args.putBoolean("r_l", true);
                showGameResultDialog(args);
                updateStatusText();
                stopBackgroundAnimation();
            }
        }, 3500);
        
        if (turnTimer != null) {
            turnTimer.cancel();
        }
        clearConnectionListener();
    }
    
    /**
     * Adds the fragment over the fragment container with custom animations and pushes it on the
     * back stack under its tag. getPreviousFragmentName reads that name back.
     */
    public void
    showFragment(Fragment fragment, String tag) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        
        int enter, exit, popEnter, popExit;
        enter = AnimIds.enter;
        exit = AnimIds.exit;
        popEnter = AnimIds.popEnter;
        popExit = AnimIds.popExit;
        
        fragmentTransaction.setCustomAnimations(enter, exit, popEnter, popExit);
        fragmentTransaction.add(ViewIds.fragmentContainer, fragment, tag);
        fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.commit();
    }
    
    /**
     * Runs on the worker thread. The sender is the local name; the recipient is player one unless
     * player one is the local player, in which case it is the opponent.
     */
    private void
    sendToOpponent(final String messageType, final String message) {
        backgroundExecutor.submit(new Runnable(){
            @Override
            public void
            run() {
                String localName = getLocalPlayerName();
                String opponentName = gameSession.getPlayerOne();
                
                if (opponentName.equals(localName)) {
                    opponentName = gameSession.getOpponent();
                }
                
                GameSummary newEvent = new GameSummary(messageType, message, localName, opponentName);
                gameConnection.send(newEvent, false);
            }
        });
    }
    
    /**
     * Only XMPP games record a result. Callers pass null when the game ends normally, or a player
     * name when someone leaves.
     */
    private void
    sendXmppMessage(final String message) {
        if (gameSession.getOwner() == GameType.XMPP) {
            backgroundExecutor.execute(new Runnable(){
                @Override
                public void
                run() {
                    new XmppSender(activity).recordResult(message);
                }
            });
        }
    }
    
    /**
     * The keyboard view must be the container's first child. A pressed key writes its letter into
     * the pending cell and closes the keyboard.
     */
    private void
    setupKeyboard() {
        KeyboardView keyboard = (KeyboardView)keyboardContainer.getChildAt(0);
        keyboard.setLetters(getString(StringIds.keyboardLetters));
        keyboard.setOnKeyClickedListener(new KeyboardView.OnKeyClickedListener(){
            @Override
            public void
            onKeyClicked(char letter) {
                // Set visible letter on the game board
                boardState.setSavedRow(boardState.getSavedRow());
                boardState.setSavedCol(boardState.getSavedCol());
                // This needs a pending cell, not -1. showKeyboard is called only after onTouch
                // sets one, or on restore.
                boardState.getBoard()[boardState.getPendingRow()][boardState.getPendingCol()] = letter;
                hideKeyboard();
                boardView.invalidate();
            }
        });
    }
    
    /**
     * Creates the dialog once and reuses it, replacing its arguments each time: null for a normal
     * end, or "r_l" when the opponent left. It is shown only if the fragment is resumed; otherwise
     * onResume shows it, because the field is already set.
     */
    private void
    showGameResultDialog(Bundle extras) {
        if (gameResultDialog == null) {
            gameResultDialog = new GameResultDialog();
            gameResultDialog.setTargetFragment(this, 0);
        }
        
        gameResultDialog.setArguments(extras);
        
        uiHandler.post(new Runnable(){
            @Override
            public void
            run() {
                if (isResumed()) {
                    gameResultDialog.show(fragmentManager, "g_r");
                }
            }
        });
    }
    
    /**
     * Keeps at most one "p" dialog; LetterLoaderCallbacks finds it by this tag to retry the
     * submit.
     */
    private void
    showInfoDialog() {
        if (fragmentManager.findFragmentByTag("p") == null) {
            InfoDialog dialog = new InfoDialog();
            dialog.show(fragmentManager, "p");
        }
    }
    
    /**
     * The rejected word is passed under key "w". The dialog is shown without a tag.
     */
    private void
    showInvalidWordDialog(String wordStr) {
        if (invalidWordDialog == null) {
            invalidWordDialog = new InvalidWordDialog();
        }
        
        // Pass the rejected word to the dialog
        Bundle args = new Bundle();
        args.putString("w", wordStr);
        invalidWordDialog.setArguments(args);
        
        invalidWordDialog.show(fragmentManager, null);
    }
    
    private void
    requestWordLookup(List<Cell> comboLetters) {
        // No lookup is made on the guest player's turn
        String localName = currentPlayer.getName();
        String guestName = userSettings.getGuestName();
        if (!localName.equals(guestName)) {
            Cell firstLetter = comboLetters.get(0);
            final Bundle bundle = new Bundle();
            // The node depends only on the chain's first board letter, so one lookup serves the
            // whole chain. restartLoader replaces any earlier lookup still running under this id.
            bundle.putChar("l", boardState.getBoard()[firstLetter.first][firstLetter.second]); // First letter on board
            loaderManager.restartLoader(loaderIdWord, bundle, letterLoaderCallbacks);
        }
    }
    
    /**
     * Blanks the placed but unsubmitted letter, if there is one, and resets the selection. The
     * word text is cleared in both cases.
     */
    private void
    revertPendingLetter(char[][] board) {
        int selectedRow = boardState.getPendingRow();
        if (selectedRow != -1) {
            board[selectedRow][boardState.getPendingCol()] = ' '; // Delete selected letter
            resetSelection();
        }
        
        wordText.setItalicStyle(false);
        wordText.setText("");
    }
    
    /**
     * When this fragment's tag is on top of the back stack, the game views are shown after the
     * animation duration. Otherwise they are hidden at once.
     */
    private void
    updateBoardVisibility() {
        String tag = getTag();
        String prevTag = getPreviousFragmentName();
        int visibility, duration;
        final int finalVisibility;
        
        if (tag.equals(prevTag)) {
            int time = getResources().getInteger(IntegerIds.animationDuration);
            visibility = View.VISIBLE;
            duration = time;
        }
        else {
            visibility = View.GONE;
            duration = 0;
        }
        
        finalVisibility = visibility;
        uiHandler.postDelayed(new Runnable(){
            @Override
            public void
            run() {
                // Show or hide all game components except the toolbars
                for (int i = 1; i < rootLayout.getChildCount() - 1; i++) {
                    View child = rootLayout.getChildAt(i);
                    child.setVisibility(finalVisibility);
                }
            }
        }, duration);
    }
    
    /**
     * In networked games the local player is to move when the current name equals the local name.
     * In local games every player except the guest name plays on this device. Android does not
     * call touch listeners on a disabled view, so disabling the board also blocks onTouch.
     */
    private void
    updateControlsEnabled() {
        String playerName = currentPlayer.getName();
        boolean currentPlayer;
        
        if (gameSession.hasOwner()) {
            currentPlayer = playerName.equals(getLocalPlayerName());
        }
        else {
            currentPlayer = !playerName.equals(userSettings.getGuestName());
        }
        
        boardView.setEnabled(currentPlayer);
        menuButton.setEnabled(currentPlayer);
        clearButton.setEnabled(currentPlayer);
        submitButton.setEnabled(currentPlayer);
    }
    
    private void
    updateCurrentWordText() {
        // Italic marks a word in progress; updateLastMoveText and revertPendingLetter switch it
        // back to normal.
        wordText.setItalicStyle(true);
        List<Cell> chain = boardState.getChain();
        String str = wordFormatter.formatChain(chain, 0, chain.size(), boardState.getBoard()).toUpperCase();
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            str = Strings.toVertical(str);
        }
        wordText.setText(str);
    }
    
    private void
    updateLastMoveText() {
        wordText.setItalicStyle(false);
        String text;
        // The moves list must not be empty here. A pass has letter ' ' and shows a dash marker,
        // stacked vertically in landscape.
        Puzzle lastMove = (Puzzle)moves.get(moves.size() - 1);
        if (lastMove.getLetter() == ' ') {
            text = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? "|\n|" : "---";
        }
        else {
            text = wordFormatter.formatMove(lastMove.getXs(), lastMove.getYs(), boardState.getBoard()).toUpperCase();
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                text = Strings.toVertical(text);
            }
        }
        wordText.setText(text);
    }
    
    private void
    updateScores() {
        ScoreCalculator scoreCalculator = new ScoreCalculator(activity);
        // The calculator returns the two scores as a Cell pair: first for the host, second for the
        // guest.
        Cell scores = scoreCalculator.calculate();
        hostScoreText.setText(scores.first + "");
        guestScoreText.setText(scores.second + "");
    }
    
    private void
    updateStatusText() {
        String text;
        final int myTurnVis, opponentTurnVis;
        String player = currentPlayer.getName();
        
        // A result dialog reference means the game is over, so both turn markers are hidden.
        if (gameResultDialog != null) {
            myTurnVis = View.INVISIBLE;
            opponentTurnVis = View.INVISIBLE;
            text = getString(StringIds.gameOver);
        }
        else {
            if (gameSession.hasOwner()) {
                String localName = getLocalPlayerName();
                text = player.equals(localName) ? getString(StringIds.yourTurn): getString(StringIds.opponentTurn);
            }
            else {
                text = String.format(getString(StringIds.playerTurnFormat), player);
            }
            
            String p1Name = gameSession.getPlayerOne();
            // The first marker belongs to player one and the second to the other player, whatever
            // the device's owner is.
            if (player.equals(p1Name)) {
                myTurnVis = View.VISIBLE;
                opponentTurnVis = View.INVISIBLE;
            }
            else {
                myTurnVis = View.INVISIBLE;
                opponentTurnVis = View.VISIBLE;
            }
        }
        
        statusLabel.setText(text);
        myTurnView.setVisibility(myTurnVis);
        opponentTurnView.setVisibility(opponentTurnVis);
    }
    
    private void
    updateTimerText() {
        int timeLeft = timeStore.getRemainingTime();
        timerText.setText(TimeFormatter.format(timeLeft));
    }
    
    /**
     * Counts message indices in MovesHolder that the tracker has not marked seen. For example,
     * with five messages and indices 0 to 2 seen, the badge shows 2. At zero the badge is hidden.
     */
    private void
    updateUnreadBadge() {
        List pairs = MovesHolder.getInstance().getMessages();
        MoveSeenTracker tracker = MoveSeenTracker.getInstance();
        
        int unreadCount = 0;
        for (int i = 0; i < pairs.size(); i++) {
            if (!tracker.isSeen(i)) {
                unreadCount++;
            }
        }
        
        int visibility;
        if (unreadCount == 0) {
            visibility = View.GONE;
        }
        else {
            visibility = View.VISIBLE;
            unreadBadge.setText(unreadCount + "");
        }
        
        unreadBadge.setVisibility(visibility);
    }
    
    private void
    stopBackgroundAnimation() {
        // Assumes the timer's background is either null or the blink animation set by TurnTimer.
        AnimationDrawable animation = (AnimationDrawable)timerText.getBackground();
        if (animation != null) {
            animation.stop();
            timerText.setBackground(null);
        }
    }
    
    private void
    hideKeyboard() {
        // onKeyDown checks this container's visibility to decide whether back only closes the
        // keyboard.
        keyboardContainer.setVisibility(View.GONE);
    }
    
    private void
    showKeyboard() {
        keyboardContainer.setVisibility(View.VISIBLE);
    }
}
