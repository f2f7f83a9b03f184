/*
 * Carries the fields gathered for a new account as an immutable event, and turns them into a User
 * marked as the owner through getAccount. Each field is set once in the constructor and read back
 * unchanged by its getter.
 */
package com.jalranex.droidtranslator.model.events.account;

import com.jalranex.droidtranslator.model.User;

import java.io.File;

/**
 * Creating account event
 */
public class CreateAccount
{
    private final String login;
    private final String displayName;
    private final String language;
    private final String gender;
    private final String country;
    private final String about;
    /**
     * Boxed so that a missing birthdate can be null, in which case getAccount leaves the User's
     * birthdate unset.
     */
    private final Long birthdate;
    private final long avatarLastUpdatedTime;
    /**
     * Not copied into the User by getAccount; it is only reachable through getPhotoFile.
     */
    private final File photoFile;

    public CreateAccount(String login, String displayName, String language, String gender, String country, String about,
                         Long birthdate, long avatarLastUpdatedTime, File photoFile)
    {
        this.login = login;
        this.displayName = displayName;
        this.language = language;
        this.gender = gender;
        this.country = country;
        this.about = about;
        this.birthdate = birthdate;
        this.avatarLastUpdatedTime = avatarLastUpdatedTime;
        this.photoFile = photoFile;
    }

    public String getLogin()
    {
        return login;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getLanguage()
    {
        return language;
    }

    public String getGender() {return gender;}

    public String getCountry()
    {
        return country;
    }

    public String getAbout()
    {
        return about;
    }

    public Long getBirthdate()
    {
        return birthdate;
    }

    public long getAvatarLastUpdatedTime()
    {
        return avatarLastUpdatedTime;
    }

    public File getPhotoFile()
    {
        return photoFile;
    }

    /**
     * Builds a new User on each call. About, country and birthdate are applied only when non-null,
     * while name, language and gender go to their setters as they are.
     */
    public User getAccount()
    {
        User result = new User(login);

        result.setOwner(true);
        result.setName(displayName);
        if (about != null)
            result.setAbout(about);
        result.setLanguage(language);
        result.setGender(gender);
        if (country != null)
            result.setCountry(country);
        if(birthdate != null)
            result.setBirthdate(birthdate);

        result.setAvatarLastUpdatedTime(avatarLastUpdatedTime);

        return result;
    }
}
