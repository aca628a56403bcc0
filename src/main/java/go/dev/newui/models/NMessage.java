package go.dev.newui.models;

/**
 * One chat or in-call message. type is true for an incoming message.
 */
public class NMessage {
    public long id;
    public String userID, userName, date, timestamp, time, content, giftId;
    public boolean type, isRead, isGift;
    private long uniqId;

    /**
     * Groups the message by its day ("yyyy-MM-dd", any time part ignored): messages of the same
     * day get the same id and so share one date header.
     */
    public void setUniq(String date) {
        String day = date == null ? "" : date.substring(0, Math.min(10, date.length()));
        uniqId = day.hashCode();
    }

    public long getUniqId() {
        return uniqId;
    }
}
