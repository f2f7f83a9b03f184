package com.jalranex.droidtranslator.retrofit_helper.models.messages;

import com.google.gson.annotations.SerializedName;

/**
 * Announces a file already uploaded to the object store under fileId. The size is the byte
 * length as a string.
 */
public class FileMessageRequest extends AbstractMessageRequest {

    @SerializedName("file_id")
    private String fileId;

    @SerializedName("file_name")
    private String fileName;

    @SerializedName("file_size")
    private String fileSize;

    public FileMessageRequest(String id, String to, String fileId, String fileName, String fileSize) {
        super(id, to);
        this.fileId = fileId;
        this.fileName = fileName;
        this.fileSize = fileSize;
    }
}
