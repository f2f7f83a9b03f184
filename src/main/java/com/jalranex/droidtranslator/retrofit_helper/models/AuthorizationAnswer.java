package com.jalranex.droidtranslator.retrofit_helper.models;

/**
 * Reply of the OAuth token endpoints. Nothing in the app reads its content yet.
 */
public class AuthorizationAnswer {
}
