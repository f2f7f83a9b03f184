/*
 * Maps each message direction to a fixed integer code and back, using a SparseArray filled once
 * when the enum class loads.
 */
package com.jalranex.droidtranslator.enums;

import android.util.SparseArray;

public enum MessageDirection {
    Incoming(0),
    Outgoing(1),
    InProcess(2);

    private Integer code;

    private static final SparseArray<MessageDirection> CODE_TO_DIRECTION = new SparseArray<>(5);

    static {
        CODE_TO_DIRECTION.put(Incoming.getCode(), Incoming);
        CODE_TO_DIRECTION.put(Outgoing.getCode(), Outgoing);
        CODE_TO_DIRECTION.put(InProcess.getCode(), InProcess);
    }

    MessageDirection(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }

    /**
     * Returns null for any code other than 0, 1 or 2, and a null argument throws
     * NullPointerException when it is unboxed for the SparseArray lookup.
     */
    public static MessageDirection fromCode(Integer code) {
        return CODE_TO_DIRECTION.get(code);
    }
}
