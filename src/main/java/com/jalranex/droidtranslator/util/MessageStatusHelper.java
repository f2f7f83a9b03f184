package com.jalranex.droidtranslator.util;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.presentation.ui.adapters.MediaType;

/**
 * Helper class for converting message statuses and types between their numeric and string representations.
 */
public class MessageStatusHelper {

    /**
     * Returns the status icon resource ID for a message based on its type and status.
     *
     * @param status    message status value
     * @param msgType   message type string
     * @return Drawable resource ID for the status icon
     */
    public static int getStatusIconForType(int status, String msgType) {
        // Only these six types use the current mapping. Any other string, including "call" and
        // "service", gets the legacy mapping. A null msgType throws NullPointerException from the
        // string switch.
        switch (msgType) {
            case "file":
            case "audio":
            case "image":
            case "text":
            case "location":
            case "sticker":
                return getStatusIcon(status);
            default:
                return getLegacyStatusIcon(status);
        }
    }

    /**
     * The current and legacy mappings differ only for status 5, which shows the read icon here and
     * the not delivered icon in the legacy mapping.
     */
    private static int getStatusIcon(int status) {
        // -99 is handled before the switch, so it never reaches the default branch. Any status
        // outside -99 and 0 to 5 shows the delivered icon.
        if (status == -99) {
            return R.drawable.not_delivered;
        }
        switch (status) {
            case 0:
            case 1:
                return R.drawable.delivered;
            case 2:
                return R.drawable.read;
            case 3:
                return R.drawable.ic_msg_readed;
            case 4:
                return R.drawable.not_delivered;
            case 5:
                return R.drawable.read;
            default:
                return R.drawable.delivered;
        }
    }

    private static int getLegacyStatusIcon(int status) {
        if (status == -99) {
            return R.drawable.not_delivered;
        }
        switch (status) {
            case 0:
            case 1:
                return R.drawable.delivered;
            case 2:
                return R.drawable.read;
            case 3:
                return R.drawable.ic_msg_readed;
            case 4:
            case 5:
                return R.drawable.not_delivered;
            default:
                return R.drawable.delivered;
        }
    }

    /**
     * Returns the view type code for the given message type string.
     * Outgoing messages of the local sender get their own codes.
     */
    public static int getMessageViewType(String msgType, String fileName, boolean isLocalSender) {
        // Codes come in remote/local pairs: text 1/4, file 2/5, image file 7/8, location 10/11,
        // call 3/6, sticker 17/18. getTypeName maps every code here back to its type string. A
        // null msgType throws, and an unknown type gets 1, the remote text code.
        switch (msgType) {
            case "text":
                return isLocalSender ? 4 : 1;
            case "file":
                // Only files classified as images get codes 7 and 8. Every other media type uses
                // the plain file codes.
                MediaType mediaType = MediaType.fromFileName(fileName);
                boolean isImage = mediaType == MediaType.Image;
                if (isLocalSender) {
                    return isImage ? 8 : 5;
                } else {
                    return isImage ? 7 : 2;
                }
            case "location":
                return isLocalSender ? 11 : 10;
            case "call":
                return isLocalSender ? 6 : 3;
            case "sticker":
                return isLocalSender ? 18 : 17;
            // These three codes are the same for both directions.
            case "service":
                return 16;
            case "room_action":
                return 19;
            case "notification":
                return 22;
            default:
                return 1;
        }
    }

    /**
     * Maps a delivery status to the corresponding message status value.
     * Only call messages (types 3 and 6) are mapped; every other type yields 2.
     */
    public static int toDeliveryStatus(int msgType, int deliveryStatus){
        // Only the call view type codes 3 and 6 are mapped. Any other type, and any unlisted
        // delivery status, yields 2. Example: a call with delivery status 4 gives 0.
        if (msgType != 3 && msgType != 6) {
            return 2;
        }
        switch (deliveryStatus) {
            case 0:
                return 2;
            case 1:
                return 2;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 0;
            default:
                return 2;
        }
    }

    /**
     * Maps a send status to the corresponding message status value.
     *
     * @param status            send status
     * @param clientReceiptEnabled       Whether client read receipts are enabled
     * @return message status value
     */
    public static int toSendStatus(int status, boolean clientReceiptEnabled) {
        // Example: send status 4 gives 5 (READ) with client receipts enabled and 3 (DISPLAYED)
        // without. Status 0 gives -99, which getStatusName reports as "ERROR". Unknown values give
        // 3.
        switch (status) {
            case 0: return -99;
            case 1: return 0;
            case 2: return 1;
            case 3: return 2;
            case 4: return clientReceiptEnabled ? 5 : 3;
            default:
                return 3;
        }
    }

    /**
     * Returns the name of the message status (e.g. "DELIVERED_TO_SERVER", "READ", "ERROR")
     * from the message status value.
     *
     * @param status message status value
     * @return String name of the status
     */
    public static String getStatusName(int status) {
        if (status == -99) {
            return "ERROR";
        }
        // Unknown values are named like 1, "DELIVERED_TO_SERVER".
        switch (status) {
            case 0: return "NEW";
            case 1: return "DELIVERED_TO_SERVER";
            case 2: return "DELIVERED_TO_RECIPIENT";
            case 3: return "DISPLAYED";
            case 4: return "NOT_DELIVERED";
            case 5: return "READ";
            default: return "DELIVERED_TO_SERVER";
        }
    }

    /**
     * Returns the name of the message status from the message status value;
     * not delivered and read statuses are reported as "ERROR".
     *
     * @param status message status value
     * @return String name of the status
     */
    public static String getStatusNameStrict(int status) {
        if (status == -99) {
            return "ERROR";
        }
        // Unlike getStatusName, 4 and 5 fall in with -99 as "ERROR".
        switch (status) {
            case 0: return "NEW";
            case 1: return "DELIVERED_TO_SERVER";
            case 2: return "DELIVERED_TO_RECIPIENT";
            case 3: return "DISPLAYED";
            case 4:
            case 5:
                return "ERROR";
            default: return "DELIVERED_TO_SERVER";
        }
    }

    /**
     * Maps a message status value to a simplified status category.
     *
     * <ul>
     *   <li>-99 → 0</li>
     *   <li>0, 4 → 1</li>
     *   <li>1 → 2</li>
     *   <li>2 → 3</li>
     *   <li>3, 5 → 4</li>
     *   <li>anything else → 3</li>
     * </ul>
     *
     * @param status message status value
     * @return category code (0-4)
     */
    public static int toStatusCategory(int status) {
        if (status == -99) {
            return 0;
        }
        switch (status) {
            case 0: return 1;
            case 1: return 2;
            case 2: return 3;
            case 3: return 4;
            case 4: return 1;
            case 5: return 4;
            default: return 3;
        }
    }

    /**
     * Returns the message type name (e.g. "text", "file") from the message view type code.
     *
     * @param typeId message view type code
     * @return String name of the message type
     */
    public static String getTypeName(int typeId) {
        // Codes 12 to 15 come from no branch of getMessageViewType, but they still read back as
        // "file". Unknown codes read as "text".
        switch (typeId) {
            case 1:
            case 4:
                return "text";

            case 2:
            case 5:
            case 7:
            case 8:
            case 12:
            case 13:
            case 14:
            case 15:
                return "file";

            case 3:
            case 6:
                return "call";

            case 10:
            case 11:
                return "location";

            case 16:
                return "service";

            case 17:
            case 18:
                return "sticker";

            case 19:
                return "room_action";

            case 22:
                return "notification";

            default:
                return "text";
        }
    }
}
