/*
 * Adds a call duration to AbstractMessage and reads the inherited integer state as a CallState.
 * Parceling writes the base fields first and the duration last. CREATOR rebuilds the object
 * through the private Parcel constructor, which reads them back in the same order.
 */
package com.jalranex.droidtranslator.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

public class CallMessage extends AbstractMessage implements Parcelable {

    private long callDuration = 0;

    public static final int CALLING_STATE = 0;
    public static final int ACCEPTED_STATE = 1;
    public static final int REJECTED_STATE = 2;
    public static final int ENDED_STATE = 3;
    public static final int MISSED_STATE = 4;

    public enum CallState {
        Calling(CALLING_STATE),
        Accepted(ACCEPTED_STATE),
        Rejected(REJECTED_STATE),
        Ended(ENDED_STATE),
        Missed(MISSED_STATE);

        /**
         * Maps each int code to its constant. The static block fills it once, after all five
         * constants exist.
         */
        private static final SparseArray<CallState> map = new SparseArray<CallState>(5);
        static {
            map.put(CALLING_STATE, Calling);
            map.put(ACCEPTED_STATE, Accepted);
            map.put(REJECTED_STATE, Rejected);
            map.put(ENDED_STATE, Ended);
            map.put(MISSED_STATE, Missed);
        }

        private Integer state;

        CallState(Integer state) {
            this.state = state;
        }

        /**
         * Returns null for a code with no entry, such as 7. The Integer is unboxed to an int key,
         * so a null argument throws.
         */
        public static  CallState getByState(Integer state) {
            return map.get(state);
        }

        public Integer value() {
            return state;
        }

    }

    public CallMessage() {
        super();
    }

    /**
     * Restores the base fields through readFromParcel, then the duration, mirroring writeToParcel.
     */
    private CallMessage(Parcel in) {
        super.readFromParcel(in);
        this.callDuration = in.readLong();
    }

    public long getCallDuration() {
        return callDuration;
    }

    public void setCallDuration(long callDuration) {
        this.callDuration = callDuration;
    }

    /**
     * Derived from the shared state field rather than stored separately. Any state outside 0 to 4
     * yields null.
     */
    public CallState getCallState() {
        return CallState.getByState(getState());
    }

    /**
     * Needs a non-null state and stores its int code in the inherited field. After
     * setCallState(Ended), getState returns 3.
     */
    public void setCallState(CallState state) {
        setState(state.value());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(this.callDuration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CallMessage> CREATOR = new Parcelable.Creator<CallMessage>() {
        public CallMessage createFromParcel(Parcel in) {
            return new CallMessage(in);
        }

        public CallMessage[] newArray(int size) {
            return new CallMessage[size];
        }
    };
}
