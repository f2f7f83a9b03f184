package com.jalranex.droidtranslator.retrofit_helper.models;

/**
 * Body of identity-manager/search/any/. Nothing in the app builds one yet.
 */
public class SearchAnyRequest {
}
