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

    // Candidates of the current search, by word length.
    private TreeMap<Integer, List<Puzzle>> candidates;
    private WordScorer wordScorer;
    private AdjacencyFinder adjacencyFinder;
    private String playerName;

    public MoveResolver(Context context, GameBoardView.BoardState state) {
        this.context = context;
        this.state = state;
    }

    /**
     * The bot's move, or null to pass. The board itself is left unchanged.
     */
    public Puzzle resolve() {
        char[][] board = copyBoard(state.getBoard());
        GameSettings settings = GameSettingsStore.getInstance(context).getSettings();
        adjacencyFinder = new AdjacencyFinder(settings);
        wordScorer = new WordScorer(context, state);
        playerName = new CurrentPlayer(context).getName();
        candidates = new TreeMap<>();
        String letters = context.getString(StringIds.keyboardLetters).toLowerCase();
        WordIndex wordIndex = WordIndex.getInstance(context);

        for (int x = 0; x < board.length; x++) {
            for (int y = 0; y < board.length; y++) {
                if (!canPlace(board, x, y)) {
                    continue;
                }
                for (int i = 0; i < letters.length(); i++) {
                    char letter = letters.charAt(i);
                    if (!Character.isLetter(letter) || letters.indexOf(letter) != i) {
                        continue;
                    }
                    board[x][y] = letter;
                    searchFrom(board, wordIndex, new Cell(x, y));
                    board[x][y] = ' ';
                }
            }
        }

        if (candidates.isEmpty()) {
            return null;
        }
        List<Integer> lengths = new ArrayList<>(candidates.keySet());
        Difficulty difficulty = settings.getDifficulty();
        int length;
        if (difficulty == Difficulty.EASY) {
            length = lengths.get(0);
        } else if (difficulty == Difficulty.HARD) {
            length = lengths.get(lengths.size() - 1);
        } else {
            length = lengths.get(lengths.size() / 2);
        }
        List<Puzzle> moves = candidates.get(length);
        return moves.get(random.nextInt(moves.size()));
    }

    private boolean canPlace(char[][] board, int x, int y) {
        if (board[x][y] != ' ') {
            return false;
        }
        for (Cell cell : adjacencyFinder.findAdjacent(x, y)) {
            if (board[cell.first][cell.second] != ' ') {
                return true;
            }
        }
        return false;
    }

    // Starts a chain at every letter on the board; only chains through newCell are kept.
    private void searchFrom(char[][] board, WordIndex wordIndex, Cell newCell) {
        for (int x = 0; x < board.length; x++) {
            for (int y = 0; y < board.length; y++) {
                if (board[x][y] != ' ') {
                    TrieNode words = wordIndex.getLetterNode(board[x][y]);
                    List<Cell> chain = new ArrayList<>();
                    chain.add(new Cell(x, y));
                    extendChain(board, words, chain, String.valueOf(board[x][y]), newCell);
                }
            }
        }
    }

    private void extendChain(char[][] board, TrieNode words, List<Cell> chain, String word,
                             Cell newCell) {
        if (!words.isValidWord(word, false)) {
            return;
        }
        if (word.length() >= 2 && chain.contains(newCell) && words.isValidWord(word, true)
                && !wordScorer.isAlreadyPlayed(word)) {
            addCandidate(board, chain, newCell);
        }
        Cell last = chain.get(chain.size() - 1);
        for (Cell next : adjacencyFinder.findAdjacent(last.first, last.second)) {
            char letter = board[next.first][next.second];
            if (letter != ' ' && !chain.contains(next)) {
                chain.add(next);
                extendChain(board, words, chain, word + letter, newCell);
                chain.remove(chain.size() - 1);
            }
        }
    }

    private void addCandidate(char[][] board, List<Cell> chain, Cell newCell) {
        List<Integer> xs = new ArrayList<>();
        List<Integer> ys = new ArrayList<>();
        for (Cell cell : chain) {
            xs.add(cell.first);
            ys.add(cell.second);
        }
        char letter = board[newCell.first][newCell.second];
        List<Puzzle> moves = candidates.get(chain.size());
        if (moves == null) {
            moves = new ArrayList<>();
            candidates.put(chain.size(), moves);
        }
        moves.add(new Puzzle(playerName, letter, xs, ys));
    }

    private char[][] copyBoard(char[][] board) {
        char[][] copy = new char[board.length][];
        for (int x = 0; x < board.length; x++) {
            copy[x] = board[x].clone();
        }
        return copy;
    }
}
