/*
 * Holds one saved dialog, identified by its full name and carrying a timestamp. The constructor
 * derives the display name and language from the full name through CommonHelper, and the country
 * code from that language through LanguageCatalog. Equality and hashing use only fullName, and the
 * shared comparator orders dialogs by date.
 */
package com.jalranex.drotrlocal.model;

import com.jalranex.drotrlocal.logging.LanguageCatalog;
import com.jalranex.drotrlocal.helper.CommonHelper;

import java.util.Comparator;

public class Dialog {
    private String language;
    private String countryCode;
    private String fullName;
    private String nameOfDialog;
    private Long date;
    private boolean isChecked;

    public Dialog(String fullName,
                  Long date) {

        this.fullName = fullName;
        this.date = date;
        // These derived fields are set only here, so setFullName later changes the identity and
        // full name but not name, language or country code.
        this.nameOfDialog = CommonHelper.parseFileName(fullName);
        this.language = CommonHelper.extractHashSegment(fullName);
        this.countryCode = LanguageCatalog.countryCodeFor(language);
    }

    public String getLanguage() {
        return language;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getName() {
        return nameOfDialog;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof Dialog)) {
            return false;
        }

        Dialog c = (Dialog) o;

        // Only fullName decides equality, so two dialogs with the same name and different dates
        // are equal; fullName must be non-null on both sides.
        return c.fullName.equals(fullName);
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Hash depends on fullName alone, matching equals.
        result = 31 * result + fullName.hashCode();
        return result;
    }

    /**
     * Orders by date, newest first: compare(5, 9) sees 5 < 9 and returns 1, so the dialog dated 9
     * sorts ahead. Both dates must be non-null because < unboxes them.
     */
    public static final Comparator<Dialog> ALPHABETICAL_COMPARATOR = new Comparator<Dialog>() {
        @Override
        public int compare(Dialog a, Dialog b) {
            return a.getDate() < b.getDate() ? 1
                   : a.getDate().equals(b.getDate()) ? 0 : -1;
        }
    };

    /**
     * Returns the single shared comparator instance.
     */
    public static Comparator<Dialog> getDefaultComparator() {
        return ALPHABETICAL_COMPARATOR;
    }
}
