/*
 * Snapshot of one online game as this user sees it: symbol, board text, friend and target
 * usernames, and turn status. toString encodes it as a JSON object under short keys, and the
 * String constructor decodes that same text, so both must use the same keys. turnStatus is not set
 * by the four-argument constructor and stays null until setTurnStatus.
 */
package game.model;

import org.json.JSONException;
import org.json.JSONObject;

public class GameSummary {
    private String mySymbol,myBoard,friendUsername,targetUsername,turnStatus;

    public GameSummary(String mySymbol, String myBoard, String friendUsername,String targetUsername) {
        this.mySymbol = mySymbol;
        this.myBoard = myBoard;
        this.friendUsername = friendUsername;
        this.targetUsername = targetUsername;
    }

    public String getMyBoard() {
        return myBoard;
    }
    public String getFriendUsername(){
        return friendUsername;
    }
    public String getMySymbol(){
        return mySymbol;
    }
    public String getTurnStatus() {
        return turnStatus;
    }
    public String getTargetUsername(){return targetUsername;}


    public void setTurnStatus(String turnStatus) {
        this.turnStatus = turnStatus;
    }
    @Override
    public String toString() {
        // Android's JSONObject drops a key whose value is null, so unset fields are left out of
        // the text.
        JSONObject object = new JSONObject();
        try {
            object.put("m_s",mySymbol);
            object.put("m_b",myBoard);
            object.put("f_u_n",friendUsername);
            object.put("t_u_n",targetUsername);
            object.put("t_s",turnStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    public GameSummary(String value) {
        try {
            // Malformed text is caught below and leaves every field null. Missing keys come back
            // through optString as empty strings rather than null.
            JSONObject jsonObject = new JSONObject(value);
            this.mySymbol = jsonObject.optString("m_s");
            this.myBoard=jsonObject.optString("m_b");
            this.friendUsername=jsonObject.optString("f_u_n");
            this.targetUsername=jsonObject.optString("t_u_n");
            this.turnStatus  =jsonObject.optString("t_s");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
