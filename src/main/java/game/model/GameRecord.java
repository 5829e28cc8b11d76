/*
 * Serializable record of a game: its GameType, the local player, the opponent and a start word,
 * which is kept in the field named playerTwo. It is built either directly or from a GameSummary.
 */
package game.model;

import java.io.Serializable;
import java.util.List;

import gameplay.GameType;
import util.Strings;

public class GameRecord implements Serializable {
    private GameType owner;
    private String playerOne;
    private String opponent;

    private String playerTwo;

    public GameRecord(GameType owner, String playerOne, String opponent, String startWord) {
        this.owner = owner;
        this.playerOne = playerOne;
        this.opponent = opponent;
        this.playerTwo = startWord;
    }

    public String getPlayerOne() {
        return playerOne;
    }

    public String getStartWord() {
        return playerTwo;
    }

    public GameType getOwner() {
        return owner;
    }

    public String getOpponent() {
        return opponent;
    }

    public boolean hasOwner(){
        return owner!=null;
    }

    /**
     * Splits the summary's board text with Strings.split: part 0 is the player and part 1 the
     * start word. Fewer than two parts makes get throw IndexOutOfBoundsException.
     */
    public GameRecord(GameType owner, GameSummary gameSummary) {
        this.owner=owner;
        List<String> parts = Strings.split(gameSummary.getMyBoard());
        this.playerOne=parts.get(0);
        this.playerTwo=parts.get(1);
        String targetUsername = gameSummary.getTargetUsername();
        // The opponent is whichever username is not the player: with player ann, target ann and
        // friend bob, the opponent is bob.
        if(this.playerOne.equals(targetUsername)){
            this.opponent=gameSummary.getFriendUsername();
        }else{
            this.opponent=targetUsername;
        }

    }

}
