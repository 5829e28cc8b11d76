package listener;

/** Connection state of a running game. */
public interface GameListener {
    // This side's connection failed: the turn passes.
    void onConnectionLost();

    // The other side went away: the game ends as left by the opponent.
    void onOpponentLeft();
}
