/*
 * Immutable game options (board size, time limit and difficulty) that travel between Android
 * components as a Parcel and are saved through Java serialization in GameSettingsStore. CREATOR
 * and the private Parcel constructor read back exactly what writeToParcel writes.
 */
package game.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class GameSettings implements Parcelable, Serializable {
    public static final Creator<GameSettings> CREATOR =
            new Creator<GameSettings>() {
                @Override public GameSettings createFromParcel(Parcel source) {
                    return new GameSettings(source);
                }

                @Override public GameSettings[] newArray(int size) {
                    return new GameSettings[size];
                }
            };
    private int boardSize;
    private int timeLimit;
    private Difficulty difficulty;

    public int getBoardSize() {
        return boardSize;
    }

    @Override
    public int describeContents() {
        // Zero, because none of the fields is a file descriptor.
        return 0;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public int getTimeLimit() {
        return timeLimit;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(boardSize);
        dest.writeInt(timeLimit);
        // Write order is boardSize, timeLimit, difficulty; the Parcel constructor must read in the
        // same order, or values land in the wrong fields.
        dest.writeSerializable(difficulty);
    }

    public GameSettings(int boardSize, int timeLimit, Difficulty difficulty) {
        this.boardSize = boardSize;
        this.timeLimit = timeLimit;
        this.difficulty = difficulty;
    }
    private GameSettings(Parcel in){
        this.boardSize = in.readInt();
        this.timeLimit = in.readInt();
        this.difficulty = (Difficulty)in.readSerializable();
    }
}
