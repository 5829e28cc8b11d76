/*
 * resolve copies the board and builds a Search on the copy, then runs it over the keyboard's
 * letters. Search writes each letter into each placeable cell in turn. It walks chains of adjacent
 * filled cells through the trie of their first letter and files each accepted chain under its
 * length in a TreeMap. resolve then picks a length by the difficulty, and one move of that length
 * at random. Search holds the board, the trial cell and the candidates, and a new one is made for
 * each call.
 */
package solver;

import android.content.Context;

import com.imdev.balda.view.GameBoardView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

import board.Cell;
import data.store.GameSettingsStore;
import data.store.WordIndex;
import engine.WordScorer;
import game.model.Difficulty;
import game.model.GameSettings;
import game.model.Puzzle;
import move.AdjacencyFinder;
import move.MoveValidator;
import player.CurrentPlayer;
import res.StringIds;
import trie.TrieNode;

/**
 * Finds the bot's move: every letter is tried in every empty cell next to a letter, and every
 * chain of letters through that cell that spells a new dictionary word is a candidate. The
 * difficulty picks the word length: the shortest, the longest or one in between.
 */
public class MoveResolver {
    private Context context;
    private GameBoardView.BoardState state;
    private Random random = new Random();

    // The state of one search, so that searches never share it.
    private class Search {
        /**
         * The copied board, changed in place while letters are tried and restored after each try.
         */
        private char[][] board;
        private WordIndex wordIndex = WordIndex.getInstance(context);
        private WordScorer wordScorer = new WordScorer(context, state);
        private AdjacencyFinder adjacencyFinder;
        private MoveValidator moveValidator;
        private String playerName = new CurrentPlayer(context).getName();
        // Candidate moves by word length.
        private TreeMap<Integer, List<Puzzle>> candidates = new TreeMap<>();
        /**
         * The cell holding the current trial letter.
         */
        private Cell newCell;

        Search(char[][] board, GameSettings settings) {
            this.board = board;
            adjacencyFinder = new AdjacencyFinder(settings);
            moveValidator = new MoveValidator(adjacencyFinder);
        }

        void run(String letters) {
            for (int x = 0; x < board.length; x++) {
                for (int y = 0; y < board.length; y++) {
                    // Cells the validator rejects for the current state are skipped.
                    if (!moveValidator.canPlaceLetter(state, x, y)) {
                        continue;
                    }
                    newCell = new Cell(x, y);
                    for (int i = 0; i < letters.length(); i++) {
                        char letter = letters.charAt(i);
                        // Non-letters are skipped, and indexOf(letter) == i keeps only the first
                        // copy of a repeated letter, so each letter is tried once per cell.
                        if (Character.isLetter(letter) && letters.indexOf(letter) == i) {
                            board[x][y] = letter;
                            searchChains();
                            // Putting the blank back lets the next letter or cell start from the
                            // original board.
                            board[x][y] = ' ';
                        }
                    }
                }
            }
        }

        // Starts a chain at every letter on the board; only chains through newCell are kept.
        private void searchChains() {
            for (int x = 0; x < board.length; x++) {
                for (int y = 0; y < board.length; y++) {
                    if (board[x][y] != ' ') {
                        // The trie of words that start with this cell's letter.
                        TrieNode words = wordIndex.getLetterNode(board[x][y]);
                        List<Cell> chain = new ArrayList<>();
                        chain.add(new Cell(x, y));
                        extendChain(words, chain, String.valueOf(board[x][y]));
                    }
                }
            }
        }

        private void extendChain(TrieNode words, List<Cell> chain, String word) {
            // Stops this branch once no dictionary word starts with the prefix spelled so far.
            if (!words.isValidWord(word, false)) {
                return;
            }
            // A candidate needs two or more letters, the trial cell in the chain, a whole
            // dictionary word and a word not yet played; the walk still goes on from here to find
            // longer words.
            if (word.length() >= 2 && chain.contains(newCell) && words.isValidWord(word, true)
                    && !wordScorer.isAlreadyPlayed(word)) {
                addCandidate(chain);
            }
            Cell last = chain.get(chain.size() - 1);
            for (Cell next : adjacencyFinder.findAdjacent(last.first, last.second)) {
                char letter = board[next.first][next.second];
                // Only filled cells not yet in the chain extend it, so no cell is used twice in
                // one word.
                if (letter != ' ' && !chain.contains(next)) {
                    chain.add(next);
                    extendChain(words, chain, word + letter);
                    // Backtracks, so one list serves every sibling branch.
                    chain.remove(chain.size() - 1);
                }
            }
        }

        private void addCandidate(List<Cell> chain) {
            List<Integer> xs = new ArrayList<>();
            List<Integer> ys = new ArrayList<>();
            for (Cell cell : chain) {
                xs.add(cell.first);
                ys.add(cell.second);
            }
            // The trial letter that run placed.
            char letter = board[newCell.first][newCell.second];
            // Each cell adds one letter, so chain size equals word length and is the grouping key.
            List<Puzzle> moves = candidates.get(chain.size());
            if (moves == null) {
                moves = new ArrayList<>();
                candidates.put(chain.size(), moves);
            }
            moves.add(new Puzzle(playerName, letter, xs, ys));
        }
    }

    public MoveResolver(Context context, GameBoardView.BoardState state) {
        this.context = context;
        this.state = state;
    }

    /**
     * The bot's move, or null to pass. Works on a copy, so the board itself is left unchanged.
     */
    public Puzzle resolve() {
        GameSettings settings = GameSettingsStore.getInstance(context).getSettings();
        Search search = new Search(copyBoard(state.getBoard()), settings);
        search.run(context.getString(StringIds.keyboardLetters).toLowerCase());

        // No word was found anywhere, so the bot passes.
        if (search.candidates.isEmpty()) {
            return null;
        }
        // TreeMap keys come in ascending order. For lengths [2, 3, 5, 7], EASY takes 2, HARD takes
        // 7, and MEDIUM takes index 4 / 2 = 2, which is 5.
        List<Integer> lengths = new ArrayList<>(search.candidates.keySet());
        Difficulty difficulty = settings.getDifficulty();
        int length;
        if (difficulty == Difficulty.EASY) {
            length = lengths.get(0);
        } else if (difficulty == Difficulty.HARD) {
            length = lengths.get(lengths.size() - 1);
        } else {
            // MEDIUM, also when no difficulty was chosen.
            length = lengths.get(lengths.size() / 2);
        }
        List<Puzzle> moves = search.candidates.get(length);
        // Each move of the chosen length is equally likely.
        return moves.get(random.nextInt(moves.size()));
    }

    private char[][] copyBoard(char[][] board) {
        char[][] copy = new char[board.length][];
        for (int x = 0; x < board.length; x++) {
            // Each row is cloned as well, since copying only the outer array would share the rows
            // with the state.
            copy[x] = board[x].clone();
        }
        return copy;
    }
}
