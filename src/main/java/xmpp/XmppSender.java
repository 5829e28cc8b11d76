package xmpp;

import android.content.Context;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

import board.Cell;
import data.store.AuthorizationStore;
import data.store.AvatarCache;
import data.store.GameRecordStore;
import game.model.GameRecord;
import score.ScoreCalculator;

/**
 * Adds an ended online game to the user's figures, kept in the custom fields of the user's own
 * vCard: r the rating (the points of every game not left by the user), V_c the wins, D_c the draws
 * and L_c the losses. Does network work, so it runs off the main thread.
 */
public class XmppSender {

    private final Context context;

    public XmppSender(Context context) {
        this.context = context;
    }

    /**
     * Records the game of the stored record. A null loser means the game was played to its end and
     * the scores decide; otherwise the named player left and lost.
     */
    public void recordResult(String loser) {
        AuthorizationStore authorization = AuthorizationStore.getInstance(context);
        String username = authorization.getToken();
        try {
            GameRecord record = GameRecordStore.getInstance(context).getRecord();
            Cell scores = new ScoreCalculator(context).calculate();
            // Anyone but player one counts as player two. A null token throws here and, caught
            // below, records nothing.
            boolean isPlayerOne = username.equals(record.getPlayerOne());
            int ownScore = isPlayerOne ? scores.first : scores.second;
            int otherScore = isPlayerOne ? scores.second : scores.first;

            String result;
            if (loser == null) {
                // Only scores decide: higher wins, equal draws.
                result = ownScore > otherScore ? "V_c" : ownScore == otherScore ? "D_c" : "L_c";
            } else {
                // A named loser decides alone: any name but the user's is a win, whatever the
                // scores.
                result = loser.equals(username) ? "L_c" : "V_c";
            }

            AbstractXMPPConnection connection = ConnectionHolder.getInstance()
                    .getLoggedInConnection(username, authorization.getSecret());
            VCardManager manager = VCardManager.getInstanceFor(connection);
            VCard vCard = manager.loadVCard();
            // A player who leaves forfeits the game's points.
            if (!username.equals(loser)) {
                add(vCard, "r", ownScore);
            }
            add(vCard, result, 1);
            // Saved once, after both fields are changed.
            manager.saveVCard(vCard);
            // The cached profile is dropped, so the next look shows the new figures.
            AvatarCache.getInstance().removeProfile(username);
        } catch (Exception e) {
            // Any failure, network or parse, drops the result; nothing is retried.
            e.printStackTrace();
        }
    }

    private void add(VCard vCard, String field, int amount) {
        String value = vCard.getField(field);
        // A missing or empty field counts as 0. Example: "40" plus 12 gives "52". A non-number
        // throws and drops the whole result.
        int current = value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
        vCard.setField(field, String.valueOf(current + amount));
    }
}
