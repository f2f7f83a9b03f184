package com.jalranex.droidtranslator.retrofit_helper.models;

/**
 * Body of identity-manager/tokens/verify. Nothing in the app builds one yet.
 */
public class VerifyToken {
}
