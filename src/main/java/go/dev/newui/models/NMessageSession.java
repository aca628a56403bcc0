package go.dev.newui.models;

import java.io.Serializable;

/**
 * One conversation of the message list. Serializable, since it is handed to the chat screen in an
 * Intent. type is true when the last message came in.
 */
public class NMessageSession implements Serializable {
    public long id;
    public String userID, userName, photoUrl, date, content;
    public boolean isNew, type;
}
