/*
 * Holds one history entry for a call, video, voice message or gift as public string fields, with a
 * status constant that carries the icon resource for that entry type.
 */
package go.dev.newui.models;

import go.dev.matchandtalk.R;

public class NRecord {
    public String recordID,date,username,userID,photo,titleTimestamp, titleDuration,duration
            ,titleAmount,total,giftID, unit;
    /**
     * Each incoming and outgoing pair shares one icon, so getValue cannot tell the two directions
     * apart.
     */
    public enum RecordStatus {
        incoming_call(R.mipmap.ic_microphone_record),
        outgoing_call(R.mipmap.ic_microphone_record),
        incoming_video(R.mipmap.ic_camera_record),
        outgoing_video(R.mipmap.ic_camera_record),
        incoming_voice(R.mipmap.ic_microphone_record),
        outgoing_voice(R.mipmap.ic_microphone_record),
        incoming_gift(R.mipmap.ic_gift),
        outgoing_gift(R.mipmap.ic_gift);
        private final int value;
        RecordStatus(int value) {
            this.value=value;
        }
        public int getValue() {
            return value;
        }
    }
    /**
     * recordStatus stays null until a caller assigns it.
     */
    public NRecord.RecordStatus recordStatus;
}
