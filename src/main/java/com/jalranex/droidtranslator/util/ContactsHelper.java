/*
 * Reads the device contacts provider through a ContentResolver and turns the rows into names,
 * contact ids, strings or model objects. Every public lookup first checks READ_CONTACTS through
 * PermissionChecker. Without it, getPhoneContact throws IllegalStateException and the other
 * lookups return null or an empty list. Queries over a variable number of values build their
 * selection text with buildInClause or buildCommunicationInClause and bind the values through
 * appendSelectionArgs or getCommunicationValues, so the placeholder count and the argument count
 * must stay equal. getPhoneContact combines a Contacts row with the lists from getEmailModels and
 * getPhoneModels.
 */
package com.jalranex.droidtranslator.util;

import android.Manifest;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.jalranex.droidtranslator.DROTRApp;
import com.jalranex.droidtranslator.model.CommunicationModel;
import com.jalranex.droidtranslator.model.EmailModel;
import com.jalranex.droidtranslator.model.PhoneContact;
import com.jalranex.droidtranslator.model.PhoneModel;
import com.jalranex.droidtranslator.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * All lookups are static, and the synchronized ones share the class lock. The four instance
 * methods only forward to their static twins with the application's ContentResolver from DROTRApp.
 */
public class ContactsHelper {
    // Builds an IN / NOT IN clause with one placeholder per value
    private static String buildInClause(List<String> list, boolean isInversion) {
        // The output starts with a space so it can follow a column name directly. Three values
        // give " IN (?, ?, ?)", or " NOT IN(?, ?, ?)" when isInversion is true. Only placeholders
        // are written; the caller binds the values through appendSelectionArgs.
        StringBuilder sb = new StringBuilder();
        if (isInversion) {
            sb.append(" NOT IN(");
        } else {
            sb.append(" IN (");
        }

        // The closing parenthesis is added only on the last iteration, so an empty list leaves the
        // clause open and callers must pass at least one value.
        for (int i = 0; i < list.size(); i++) {
            sb.append("?");
            if (i == list.size() - 1) {
                sb.append(")");
            } else {
                sb.append(", ");
            }

        }

        return sb.toString();
    }

    // Builds an IN clause with one placeholder per communication value
    private static String buildCommunicationInClause(List<? extends CommunicationModel> list) {
        // Has the same shape as buildInClause but always uses IN. It is sized from the model list,
        // so its placeholder count equals the length of getCommunicationValues for the same list.
        StringBuilder sb = new StringBuilder();
        sb.append(" IN (");

        for (int i = 0; i < list.size(); i++) {
            sb.append("?");
            if (i == list.size() - 1) {
                sb.append(")");
            } else {
                sb.append(", ");
            }

        }

        return sb.toString();
    }

    // Appends the values bound to the IN clause placeholders to the other selection arguments
    private static String[] appendSelectionArgs(String[] selectionArgs, List<String> values) {
        // Fixed arguments are copied first because the fixed placeholders come before the IN
        // clause in every selection built here. For example, {"0"} plus ["a", "b"] gives {"0",
        // "a", "b"}.
        String[] result = new String[selectionArgs.length + values.size()];
        System.arraycopy(selectionArgs, 0, result, 0, selectionArgs.length);
        for (int i = 0; i < values.size(); i++) {
            result[selectionArgs.length + i] = String.valueOf(values.get(i));
        }
        return result;
    }

    // Values bound to the placeholders of buildCommunicationInClause
    private static String[] getCommunicationValues(List<? extends CommunicationModel> list) {
        // Produces one string per model, in list order, so each matches one placeholder from
        // buildCommunicationInClause.
        String[] values = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            values[i] = String.valueOf(list.get(i).getValue());
        }
        return values;
    }

    public static String findContactNameByPhones(ContentResolver contentResolver, List<? extends CommunicationModel> phones) {
        return findContactName(contentResolver, phones, true);
    }

    public static String findContactNameByEmails(ContentResolver contentResolver, List<? extends CommunicationModel> emails) {
        return findContactName(contentResolver, emails, false);
    }

    /**
     * Finds a display name by exact match of each value against the phone normalized number column
     * or the email address column. The loop overwrites name on every row, so when rows for "Ann"
     * and then "Bob" match, the result is "Bob". With no match or without READ_CONTACTS the result
     * is null.
     */
    private static String findContactName(ContentResolver contentResolver, List<? extends CommunicationModel> communications, boolean isPhone) {
        String[] projection = new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME
        };

        String where;
        Cursor cursor = null;
        String name = null;
        // Without the permission no query runs and the method falls through to return null.
        if (PermissionChecker.hasPermission(Manifest.permission.READ_CONTACTS)) {
            try {
                if (isPhone) {
                    where = ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + buildCommunicationInClause(communications);
                    // Values are compared by equality with the normalized number, so a number
                    // stored as "+15550100" is found only by that exact text, not by "555 0100".
                    cursor = contentResolver.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            projection,
                            where,
                            getCommunicationValues(communications),
                            null);

                } else {
                    where = ContactsContract.CommonDataKinds.Email.ADDRESS + buildCommunicationInClause(communications);
                    cursor = contentResolver.query(
                            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                            projection,
                            where,
                            getCommunicationValues(communications),
                            null);
                }
                // The getCount check skips empty results, and moveToNext walks from before the
                // first row to the end.
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    }
                }
            } finally {
                // Closing in finally releases the cursor even if the query or a column read
                // throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return name;
    }

    /**
     * Uses the email table when address contains "@" and the phone table otherwise. It matches
     * with LIKE and "%" on both sides, so any substring hits: "5550100" matches a stored
     * "+15550100". Percent or underscore characters inside address also act as wildcards. As in
     * findContactName, the last matching row's name wins, and null means no match or no
     * permission.
     */
    public static String findContactNameByAddress(ContentResolver contentResolver, String address) {
        String[] projection = new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME
        };

        Cursor cursor = null;
        String name = null;
        if (PermissionChecker.hasPermission(Manifest.permission.READ_CONTACTS)) {
            boolean isEmail = address.contains("@");
            try {
                if (isEmail) {
                    cursor = contentResolver.query(
                            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                            projection,
                            ContactsContract.CommonDataKinds.Email.ADDRESS + " LIKE ?",
                            new String[]{"%" + address + "%"},
                            null);
                } else {
                    cursor = contentResolver.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            projection,
                            ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " LIKE ?",
                            new String[]{"%" + address + "%"},
                            null);
                }

                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return name;
    }

    /**
     * Unlike the other lookups, this throws IllegalStateException when READ_CONTACTS is missing.
     * The Contacts row supplies the name and photo URI, which stay "" when no row has this id. The
     * emails and phones come from getEmailModels and getPhoneModels, so a PhoneContact is built
     * even for an id with no Contacts row.
     */
    public static PhoneContact getPhoneContact(ContentResolver contentResolver, int contactId) {
        String[] projection = new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_URI
        };

        Cursor cursor = null;
        PhoneContact phoneContact = null;
        String displayName = "";
        String photoUri = "";
        List<EmailModel> emailModels;
        List<PhoneModel> phoneModels;
        if (PermissionChecker.hasPermission(Manifest.permission.READ_CONTACTS)) {
            try {
                cursor = contentResolver.query(
                        ContactsContract.Contacts.CONTENT_URI,
                        projection,
                        ContactsContract.Contacts._ID + " = ?",
                        new String[]{String.valueOf(contactId)},
                        null);
                // moveToFirst returns false on an empty cursor, which leaves the "" defaults in
                // place.
                if (cursor != null && cursor.moveToFirst()) {
                    displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // The contact cursor is already closed at this point. Passing null as the exclusion
            // list adds no NOT IN clause, so every email and phone of the contact is returned.
            emailModels = ContactsHelper.getEmailModels(contentResolver, contactId, null);
            phoneModels = ContactsHelper.getPhoneModels(contentResolver, contactId, null);
            phoneContact = new PhoneContact(contactId, displayName, photoUri, emailModels, phoneModels);

        } else {
            throw new IllegalStateException("Read contacts permission denied");
        }
        return phoneContact;
    }

    /**
     * Returns the address of every email row in the provider, skipping null addresses, or an empty
     * list without permission. Because it is static synchronized it holds the class lock, so it
     * never overlaps the other static synchronized methods here.
     */
    public static synchronized ArrayList<String> getDeviceEmails(ContentResolver contentResolver, long contactId) {
        ArrayList<String> deviceEmails = new ArrayList<>();
        String email;
        if (PermissionChecker.hasPermission(Manifest.permission.READ_CONTACTS)) {
            String[] projection = new String[]{
                    ContactsContract.Contacts._ID,
                    ContactsContract.CommonDataKinds.Email.ADDRESS
            };
            Cursor cursor = null;
            try {
                cursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        projection,
                        null,
                        null,
                        null);
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
                        if (email != null) {
                            deviceEmails.add(email);
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return deviceEmails;

    }

    /**
     * Collects the number of every phone row in the provider with spaces removed: "+1 555 0100"
     * becomes "+15550100", while dashes and parentheses are kept. Null numbers are skipped, and a
     * missing permission gives an empty list.
     */
    public static synchronized ArrayList<String> getDevicePhones(ContentResolver contentResolver, long contactId) {
        ArrayList<String> deviceEmails = new ArrayList<>();
        String phone;
        if (PermissionChecker.hasPermission(Manifest.permission.READ_CONTACTS)) {
            String[] projection = new String[]{
                    ContactsContract.Contacts._ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
            };
            Cursor cursor = null;
            try {
                cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        projection,
                        null,
                        null,
                        null);
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        if (phone != null) {
                            phone = phone.replace(" ", "");
                            // The log line records only that a number was read, not the number
                            // itself.
                            Log.d("ContactsHelper", "user phone read");
                            deviceEmails.add(phone);
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return deviceEmails;
    }

    /**
     * Builds one User per contact from email rows, limited by the selection to contacts whose
     * HAS_PHONE_NUMBER is 0. Each User gets the contact id as its id, the row's name and thumbnail
     * URI (null becomes ""), setDrotrContact(false), and all of its addresses. Rows (7, a), (7,
     * b), (9, c) give User 7 with [a, b] and User 9 with [c].
     */
    public static ArrayList<User> getDeviceContactsWithEmail(ContentResolver contentResolver) {
        ArrayList<User> deviceEmails = new ArrayList<>();
        if (PermissionChecker.hasPermission(Manifest.permission.READ_CONTACTS)) {
            String[] projection = new String[]{
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Email.DATA,
                    ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI
            };
            Cursor cursor = null;
            try {
                cursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        projection,
                        ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " = ?",
                        new String[]{"0"},
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID);
                if (cursor != null && cursor.getCount() > 0) {
                    // -1 is a sentinel so the first row always starts a new user. Grouping assumes
                    // the rows of one contact arrive next to each other, so the query sorts by
                    // contact id.
                    int previousContactId = -1;
                    User user = null;
                    List<EmailModel> emails = null;
                    while (cursor.moveToNext()) {
                        int contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
                        String email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
                        String photo = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI));
                        // A changed id closes the previous user: its email list is attached and
                        // the user is added before a fresh User and list are started.
                        if (previousContactId != contactId) {
                            if (user != null) {
                                user.setEmails(emails);
                                deviceEmails.add(user);
                            }
                            emails = new ArrayList<>();
                            previousContactId = contactId;
                            user = new User(String.valueOf(contactId));
                            if (name == null) {
                                name = "";
                            }
                            user.setName(name);
                            if (photo == null) {
                                photo = "";
                            }
                            user.setPhotoUri(photo);
                            user.setDrotrContact(false);
                            emails.add(new EmailModel(email, null));
                        } else {
                            if (emails != null) {
                                emails.add(new EmailModel(email, null));
                            }
                        }
                        // No later row will change the id, so the last row must flush the current
                        // user itself or the final contact would be lost.
                        if (cursor.isLast()) {
                            if (user != null) {
                                user.setEmails(emails);
                                deviceEmails.add(user);
                            }
                        }

                    }
                }

            } catch (Exception e) {
                // Any exception is printed, and the users added up to that point are still
                // returned.
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        Log.d("TIME_TEST", "getDeviceContactsWithEmail: finish");
        return deviceEmails;
    }

    /**
     * Uses the same grouping as getDeviceContactsWithEmail, but over every phone row with no
     * selection, and stores each number with spaces removed. Rows with null or empty numbers are
     * skipped, so a contact whose numbers are all empty produces no User.
     */
    public static ArrayList<User> getDeviceContactsWithPhone(ContentResolver contentResolver) {
        ArrayList<User> deviceContacts = new ArrayList<>();
        if (PermissionChecker.hasPermission(Manifest.permission.READ_CONTACTS)) {
            String[] projection = new String[]{
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI
            };
            Cursor cursor = null;
            try {
                cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        projection,
                        null,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                if (cursor != null && cursor.getCount() > 0) {
                    int previousContactId = -1;
                    User user = null;
                    List<PhoneModel> phones = null;
                    while (cursor.moveToNext()) {
                        int contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                        String phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        String photo = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
                        // A skipped row must still flush the pending user when it is the last row,
                        // because continue jumps past the isLast check at the bottom of the loop.
                        // Rows (3, "1 2") then (3, "") give User 3 with ["12"].
                        if (TextUtils.isEmpty(phone)) {
                            if (cursor.isLast() && user != null) {
                                user.setPhones(phones);
                                deviceContacts.add(user);
                            }
                            continue;
                        }
                        // Only spaces are removed, so the grouping and the stored number keep
                        // every other character as the provider holds it.
                        phone = phone.replace(" ", "");
                        if (previousContactId != contactId) {
                            if (user != null) {
                                user.setPhones(phones);
                                deviceContacts.add(user);
                            }
                            phones = new ArrayList<>();
                            previousContactId = contactId;
                            user = new User(String.valueOf(contactId));
                            if (name == null) {
                                name = "";
                            }
                            user.setName(name);
                            if (photo == null) {
                                photo = "";
                            }
                            user.setPhotoUri(photo);
                            user.setDrotrContact(false);
                            phones.add(new PhoneModel(phone, null));
                        } else {
                            if (phones != null) {
                                phones.add(new PhoneModel(phone, null));
                            }
                        }
                        // Flushes the final user, as in the email variant.
                        if (cursor.isLast()) {
                            if (user != null) {
                                user.setPhones(phones);
                                deviceContacts.add(user);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        Log.d("TIME_TEST", "getDeviceContactsWithPhone: finish");
        return deviceContacts;
    }

    /**
     * Forwards to the static overload with the application's ContentResolver.
     */
    public Integer findContactIdByPhones(List<String> phones) {
        return findContactIdByPhones(DROTRApp.getAppContext().getContentResolver(), phones);
    }

    /**
     * Returns the CONTACT_ID of the first phone row whose stored NUMBER equals one of the phones
     * and whose HAS_PHONE_NUMBER is above 0. No match, a missing permission or an exception gives
     * null. phones must hold at least one value, as buildInClause requires.
     */
    public static synchronized Integer findContactIdByPhones(ContentResolver contentResolver, List<String> phones) {
        Integer contactId = null;
        if (PermissionChecker.hasPermission(Manifest.permission.READ_CONTACTS)) {
            String[] projection = new String[]{
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
            };
            Cursor cursor = null;
            try {
                String whereIn = ContactsContract.CommonDataKinds.Phone.NUMBER + buildInClause(phones, false);
                // Arguments bind in text order: "0" for the HAS_PHONE_NUMBER placeholder, then the
                // phones for the IN placeholders. NUMBER is compared as stored, so "+1 555 0100"
                // and "+15550100" do not match each other.
                cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        projection,
                        ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " > ? and " + whereIn,
                        appendSelectionArgs(new String[]{String.valueOf(0)}, phones),
                        null);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                } else {
                    // Returning here still runs the finally block, so the cursor is closed.
                    return null;
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return contactId;
    }

    public Integer findContactIdByEmails(List<String> emails) {
        return findContactIdByEmails(DROTRApp.getAppContext().getContentResolver(), emails);
    }

    /**
     * Email counterpart of findContactIdByPhones, with exact matching on ADDRESS and the first
     * row's CONTACT_ID as the result, or null otherwise. No fixed placeholders precede the IN
     * clause, so an empty prefix array is passed and only the emails are bound.
     */
    public static synchronized Integer findContactIdByEmails(ContentResolver contentResolver, List<String> emails) {
        Integer contactId = null;
        if (PermissionChecker.hasPermission(Manifest.permission.READ_CONTACTS)) {
            String[] projection = new String[]{
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Email.ADDRESS
            };
            Cursor cursor = null;
            try {
                String whereIn = ContactsContract.CommonDataKinds.Email.ADDRESS + buildInClause(emails, false);
                cursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        projection,
                        whereIn,
                        appendSelectionArgs(new String[0], emails),
                        null);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
                } else {
                    return null;
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return contactId;
    }

    /**
     * Forwards to the static overload with the application's ContentResolver, passing the list on
     * as the phone exclusion list.
     */
    public List<PhoneModel> getPhoneModels(int contactId, List<String> notInEmails) {
        return getPhoneModels(DROTRApp.getAppContext().getContentResolver(), contactId, notInEmails);
    }

    /**
     * Returns the numbers of one contact with spaces removed, leaving out any whose stored NUMBER
     * equals an entry of notInPhones. Null skips the exclusion; a non-null list must not be empty,
     * since buildInClause closes its parenthesis only after a value. A null number still yields a
     * PhoneModel holding null.
     */
    public static synchronized List<PhoneModel> getPhoneModels(ContentResolver contentResolver, int contactId, List<String> notInPhones) {
        List<PhoneModel> phones = new ArrayList<>();
        if (PermissionChecker.hasPermission(Manifest.permission.READ_CONTACTS)) {
            String[] projection = new String[]{
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
            };
            String whereNotIn = "";
            String[] selectionArgs;
            if (notInPhones != null) {
                whereNotIn = " and " + ContactsContract.CommonDataKinds.Phone.NUMBER + buildInClause(notInPhones, true);
                // For contactId 12 and notInPhones ["555"], the arguments are {"0", "12", "555"},
                // matching the HAS_PHONE_NUMBER, CONTACT_ID and NOT IN placeholders in that order.
                selectionArgs = appendSelectionArgs(new String[]{String.valueOf(0), String.valueOf(contactId)}, notInPhones);
            } else {
                selectionArgs = new String[]{String.valueOf(0), String.valueOf(contactId)};
            }
            Cursor cursor = null;
            try {
                cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        projection,
                        ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " > ? and " + ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?" + whereNotIn,
                        selectionArgs,
                        null);
                // The list is replaced only when rows exist; otherwise the empty list created at
                // the start is returned.
                if (cursor != null && cursor.getCount() > 0) {
                    phones = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        if (phoneNumber != null) {
                            phoneNumber = phoneNumber.replace(" ", "");
                        }
                        PhoneModel phoneModel = new PhoneModel(phoneNumber, null);
                        phones.add(phoneModel);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return phones;
    }

    /**
     * Forwards to the static overload with the application's ContentResolver.
     */
    public List<EmailModel> getEmailModels(int contactId, List<String> notInEmails) {
        return getEmailModels(DROTRApp.getAppContext().getContentResolver(), contactId, notInEmails);
    }

    /**
     * Returns the addresses of one contact as stored, leaving out any listed in notInEmails. Null
     * skips the exclusion, and a non-null list must hold at least one value. The contact id binds
     * first and the exclusions follow, so id 12 with ["e1"] gives {"12", "e1"}. A null address
     * still yields an EmailModel holding null.
     */
    public static synchronized List<EmailModel> getEmailModels(ContentResolver contentResolver, int contactId, List<String> notInEmails) {
        List<EmailModel> emails = new ArrayList<>();
        if (PermissionChecker.hasPermission(Manifest.permission.READ_CONTACTS)) {
            String[] projection = new String[]{
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Email.ADDRESS
            };
            String whereNotIn = "";
            String[] selectionArgs;
            if (notInEmails != null) {
                whereNotIn = " and " + ContactsContract.CommonDataKinds.Email.ADDRESS + buildInClause(notInEmails, true);
                selectionArgs = appendSelectionArgs(new String[]{String.valueOf(contactId)}, notInEmails);
            } else {
                selectionArgs = new String[]{String.valueOf(contactId)};
            }
            Cursor cursor = null;
            try {
                cursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        projection,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?" + whereNotIn,
                        selectionArgs,
                        null);
                if (cursor != null && cursor.getCount() > 0) {
                    emails = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        String email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
                        EmailModel emailModel = new EmailModel(email, null);
                        emails.add(emailModel);
                    }
                }
            } catch (Exception e) {
                // Exceptions are printed, and whatever was collected so far is returned.
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return emails;
    }
}
