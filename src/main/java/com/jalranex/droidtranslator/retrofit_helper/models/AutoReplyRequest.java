/*
 * Request body for auto-reply settings. Gson sends the two flags and two dates under snake_case
 * keys, while message keeps its field name as its key.
 */
package com.jalranex.droidtranslator.retrofit_helper.models;

import com.google.gson.annotations.SerializedName;

public class AutoReplyRequest {
    public AutoReplyRequest(String message, boolean isMessagesAutoReply, boolean isCallsAutoReply, String startDate, String endDate) {
        this.message = message;
        this.isMessagesAutoReply = isMessagesAutoReply;
        this.isCallsAutoReply = isCallsAutoReply;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    @SerializedName("enabled_for_msg")
    public boolean isMessagesAutoReply;
    @SerializedName("enabled_for_call")
    public boolean isCallsAutoReply;
    public String message;

    /**
     * Both dates are passed through as the caller's strings with no parsing or checks.
     */
    @SerializedName("start_date")
    public String startDate;
    @SerializedName("end_date")
    public String endDate;
}
