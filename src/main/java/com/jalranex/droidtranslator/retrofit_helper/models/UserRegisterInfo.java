package com.jalranex.droidtranslator.retrofit_helper.models;

/**
 * Body of users-manager/register/. Nothing in the app builds one yet.
 */
public class UserRegisterInfo {
}
