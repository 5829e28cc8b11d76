package formatting;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jxmpp.util.XmppDateTime;

import game.model.GameSummary;

/** Formats the parts of a chat message for display. */
public class MessageFormatter {

    /**
     * The message's send time, kept in turnStatus as an XEP-0082 date, as local "HH:mm"; empty when
     * the message has no readable time.
     */
    public String formatTime(GameSummary message) {
        String stamp = message.getTurnStatus();
        if (stamp == null || stamp.isEmpty()) {
            return "";
        }
        try {
            Date date = XmppDateTime.parseXEP0082Date(stamp);
            // A new SimpleDateFormat each call, because that class is not thread-safe. Shows the
            // time in the device's default time zone.
            return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
        } catch (ParseException e) {
            return "";
        }
    }
}
