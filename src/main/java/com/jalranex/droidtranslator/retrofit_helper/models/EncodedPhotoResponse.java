/*
 * Gson-filled response carrying a photo string and its type.
 */
package com.jalranex.droidtranslator.retrofit_helper.models;

public class EncodedPhotoResponse {


    public String photo;
    public String type;
}
