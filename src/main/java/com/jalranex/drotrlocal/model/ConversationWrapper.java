package com.jalranex.drotrlocal.model;

import com.jalranex.drotrlocal.logging.LanguageCatalog;

import java.util.Comparator;

/**
 * One saved conversation in the list: its room, the guest's name and language, and when the room
 * was created.
 */
public class ConversationWrapper {
    private long roomId;
    private String guestName;
    private Long date;
    private String language;
    private String countryCode;
    private boolean isChecked;

    /**
     * The country code is derived from the language once, here.
     */
    public ConversationWrapper(long roomId, String guestName, Long date, String language) {
        this.roomId = roomId;
        this.guestName = guestName;
        this.date = date;
        this.language = language;
        this.countryCode = LanguageCatalog.countryCodeFor(language);
    }

    public long getRoomId() {
        return roomId;
    }

    public String getGuestName() {
        return guestName;
    }

    public Long getDate() {
        return date;
    }

    public String getLanguage() {
        return language;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    /**
     * Two entries are the same conversation when room and guest match; the check mark is not
     * compared.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ConversationWrapper)) {
            return false;
        }
        ConversationWrapper c = (ConversationWrapper) o;
        return c.roomId == roomId && (c.guestName == null ? guestName == null : c.guestName.equals(guestName));
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + (int) (roomId ^ (roomId >>> 32));
        result = 31 * result + (guestName == null ? 0 : guestName.hashCode());
        return result;
    }

    /**
     * Newest first, as in Dialog.
     */
    public static final Comparator<ConversationWrapper> DATE_COMPARATOR = new Comparator<ConversationWrapper>() {
        @Override
        public int compare(ConversationWrapper a, ConversationWrapper b) {
            return b.getDate().compareTo(a.getDate());
        }
    };

    public static Comparator<ConversationWrapper> getDefaultComparator() {
        return DATE_COMPARATOR;
    }
}
