package com.jalranex.droidtranslator.retrofit_helper.models;

/**
 * Body of phone-verification-manager/verify/. Nothing in the app builds one yet.
 */
public class VerifyPhoneNumber {
}
