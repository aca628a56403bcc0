package go.dev.newui.models;

import go.dev.newui.utility.AppParameters;

/**
 * One row of the notification list. unlocked is true while the row is locked (the server's
 * unlocked 0).
 */
public class NNotification {
    public String userID, userName, recordID, photoUrl, date, giftID, text, lockedMessage;
    public boolean isNew, unlocked;
    public AppParameters.RecordStatusType type;
}
