/*
 * Class with no fields; Gson serializes it as an empty JSON object.
 */
package com.jalranex.droidtranslator.retrofit_helper.models;

public class PasswordByPhone {
}
