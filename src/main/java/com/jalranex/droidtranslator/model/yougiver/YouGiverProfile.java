/*
 * Mutable holder for one account's gift-delivery profile: the owning account, plus the recipient's
 * name, phone, country, city and street address. Every field starts null and has a plain getter
 * and setter with no checks. A caller must therefore handle fields that were never set.
 */
package com.jalranex.droidtranslator.model.yougiver;

/**
 * The YouGiver delivery profile of an account: who receives gifts and where.
 */
public class YouGiverProfile {

    /**
     * Ties the profile to one account; the other fields describe the recipient.
     */
    private String accountId;
    private String name;
    private String phone;
    private String country;
    private String city;
    private String address;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
