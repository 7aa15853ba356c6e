/*
 * Carries one status event from a media component to a Handler. It holds who sent it, what
 * happened, and an optional integer and string payload. Receivers switch on the public constants
 * for both the sender id and the message type. Every field is mutable and no value is checked.
 */
package com.lorvalio.sixshot;

import android.annotation.SuppressLint;

public class FlyMediaStatusMessage {
    /**
     * Sender ids: recorder and publisher ids sit at 1 to 3, player-side ids at 11 to 13.
     */
    public static final int ID_VIDEO_RECORDER	= 1;
    public static final int ID_AUDIO_RECORDER	= 2;
    public static final int ID_PUBLISHER 		= 3;
    public static final int ID_VIDEO_PLAYER	    = 11;
    public static final int ID_AUDIO_PLAYER		= 12;
    public static final int ID_RECEIVER	        = 13;

    /**
     * Message types are numbered separately from sender ids, so the value 1 means
     * ID_VIDEO_RECORDER in senderId but MSG_START in messageType.
     */
    public static final int MSG_START = 1;
    public static final int MSG_STOP = 2;
    public static final int MSG_ERROR = 3;
    public static final int MSG_PAUSE = 4;
    public static final int MSG_RESUME = 5;

    private int senderId = 0;

    /**
     * The default 0 matches no MSG_* constant, so a message whose type is never set falls to the
     * default branch of a switch.
     */
    private int messageType = 0;
    private int intValue = 0;
    private String strValue = null;

    public FlyMediaStatusMessage(int id) {
        senderId = id;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public int getIntValue() {
        return intValue;
    }

    public void setIntValue(int intValue) {
        this.intValue = intValue;
    }

    public String getStrValue() {
        return strValue;
    }

    public void setStrValue(String strValue) {
        this.strValue = strValue;
    }

    public int getSenderId() {
        return senderId;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        // An unset strValue prints as "null" through %s.
        return String.format("[id=%d, type=%d, int=%d, str=%s]", senderId, messageType, intValue, strValue);
    }
}
