package go.dev.newui.models;

/**
 * One user as a list row or profile shows it.
 */
public class NUser {
    public String id, name, location, photoUrl, gender, age;
    public int photoCount;
    public boolean isMessageOpen, isFavorite, isLike, isBlocked, isNotifyMe;
    public LiveStatus liveStatus, cameraStatus, microphoneStatus;

    /**
     * The server sends a video or voice status as a number: 0 offline, 1 online, 2 busy.
     */
    public enum LiveStatus {
        offline,
        online,
        busy;

        /**
         * Any number other than 0 or 1 is busy.
         */
        public static LiveStatus getLiveStatus(int status) {
            if (status == 0)
                return offline;
            if (status == 1)
                return online;
            return busy;
        }
    }
}
