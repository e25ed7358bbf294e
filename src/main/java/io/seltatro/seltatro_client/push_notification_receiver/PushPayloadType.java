package io.seltatro.seltatro_client.push_notification_receiver;

/**
 * The "type" value of an unencrypted push.
 */
enum PushPayloadType {
    VoIpPushPayload;

    /**
     * The constant whose name equals the value, else null (also for null).
     */
    static PushPayloadType fromString(String value) {
        for (PushPayloadType type : values()) {
            if (type.name().equals(value)) {
                return type;
            }
        }
        return null;
    }
}
