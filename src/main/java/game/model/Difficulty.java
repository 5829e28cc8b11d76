/*
 * Three difficulty levels; GameSettings carries one and writes it to a Parcel as a Serializable.
 */
package game.model;

public enum Difficulty {
    EASY,MEDIUM,HARD;
}
