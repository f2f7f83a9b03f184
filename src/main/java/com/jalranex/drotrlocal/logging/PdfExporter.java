/*
 * Writes a two-language conversation transcript with iText to an A4 PDF in a folder on external
 * storage. The constructor fixes both participants' names and languages plus optional leading and
 * trailing phrases. exportTranscript builds a unique file name, then adds a logo, a link, speaker
 * and time lines and a three-column table. It reports the folder to the callback only when
 * everything succeeded. Table rows come from the two phrase lists read backwards, and
 * isPrimarySpeaker decides whose name heads each row and how many prefix characters are cut from
 * its text.
 */
package com.jalranex.drotrlocal.logging;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import com.lowagie.text.Anchor;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.GrayColor;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.jalranex.drotrlocal.R;
import com.jalranex.drotrlocal.model.Participant;
import com.jalranex.drotrlocal.model.UserPhrase;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PdfExporter {


    private final Resources resources;
    /**
     * Read once in the constructor. The primary speaker's language heads the second table column
     * and the other speaker's language heads the third.
     */
    private final String speakerName,speakerLanguage,otherSpeakerName,otherLanguage,leadingPhrase,trailingPhrase;

    /**
     * Both participants are dereferenced here, so neither may be null.
     */
    public PdfExporter(Resources resources, Participant primarySpeaker, Participant secondarySpeaker,
                       String leadingPhrase, String trailingPhrase) {
        this.resources = resources;
        this.speakerName = primarySpeaker.getName();
        this.speakerLanguage = primarySpeaker.getLanguage();
        this.otherSpeakerName = secondarySpeaker.getName();
        this.otherLanguage = secondarySpeaker.getLanguage();
        this.leadingPhrase = leadingPhrase;
        this.trailingPhrase=trailingPhrase;
    }

    /**
     * SimpleDateFormat keeps mutable state, so these static instances, shared by every exporter,
     * must not be used by two exports at once.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH.mm");
    public void exportTranscript(List<UserPhrase> userPhrases, List<UserPhrase> otherUserPhrases,
                                 Date startDate, final ExportCallback callback) {
        // Writing needs access to external storage, since the folder sits directly under its root.
        String folderPath = Environment.getExternalStorageDirectory().toString()
                + "/" + "DROTR MeetUp";
        File fileFolderPath = new File(folderPath);
        // mkdir creates only the last directory. If it fails, opening the file below throws an
        // IOException, which is logged, and the callback is not called.
        if (!fileFolderPath.exists()) {
            fileFolderPath.mkdir();
        }

        Date exportDate = new Date();
        // fileDateFormat yields eight digits with no separators, so the date adds no slash or
        // underscore to the name.
        String date = fileDateFormat.format(exportDate);
        // Underscores inside the language and the names become hyphens, so underscore stays the
        // field separator. For example, other language en_US and names Ann and Bo give the title,
        // then #en-US_Ann_Bo_ and the date, then .pdf.
        String fileName = resources.getString(R.string.TalkTranscriptInDrotr) + "#"
                + otherLanguage.replace("_", "-") + "_"
                + speakerName.replace("_", "-") + "_"
                + otherSpeakerName.replace("_", "-") + "_" + date + ".pdf";
        fileName = buildUniqueFileName(fileFolderPath, fileName);

        File file = new File(fileFolderPath, fileName);
        if (file.exists()) file.delete();

        // Only DocumentException and IOException are caught. After either one, the stream is closed
        // and the callback is not called.
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(file);
            Document doc = new Document(PageSize.A4);
            PdfWriter.getInstance(doc, output);
            // The writer must be attached before the document is opened, and the document must be
            // open before any add call.
            doc.open();

            //Empty row of title
            Paragraph emptyRow = new Paragraph(" ");
            // One blank paragraph is reused throughout as a spacer, and its single space gives it
            // the height of a text line.
            doc.add(emptyRow);

            //Add the logo; a missing logo aborts the export without notifying the callback
            try {
                InputStream inputStream = resources.getAssets().open("logo_pdf.png");
                // The asset is scaled to 120 by 120 pixels and re-encoded as PNG bytes, which
                // Image.getInstance reads.
                Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(inputStream), 120, 120, false);
                inputStream.close();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                Image image = Image.getInstance(stream.toByteArray());
                doc.add(image);
            } catch (IOException e) {
                // Returning here still runs the outer finally, which closes the output stream.
                return;
            }

            // Identity-H encoding with the font embedded lets text in any script that DejaVu Sans
            // covers be written into the PDF.
            BaseFont baseTextFont = BaseFont.createFont("assets/deja_vu_sans.ttf", "Identity-H", true);
            Font textFont = new Font(baseTextFont, 12f);

            //Empty row for spacing
            doc.add(emptyRow);

            //Website link
            String web = resources.getString(R.string.www_drotr_com);
            Anchor titleRemote = new Anchor(web, textFont);
            // The reference makes the shown text a clickable link to that same string.
            titleRemote.setReference(resources.getString(R.string.www_drotr_com));
            doc.add(titleRemote);

            doc.add(emptyRow);

            String titleRemoteString = resources.getString(R.string.file_name_TalkTranscriptInDrotr);
            Paragraph speakerContent = new Paragraph(titleRemoteString, textFont);
            doc.add(speakerContent);
            doc.add(emptyRow);

            //Prime speaker
            String speakerString = resources.getString(R.string.speakerWithDots,
                    resources.getString(R.string.speaker_without_double_dot));
            speakerContent = new Paragraph(speakerString + speakerName + " | "
                    + resources.getString(R.string.language)
                    + LanguageCatalog.getDisplayName(LanguageCatalog.findByCode(speakerLanguage)), textFont);
            doc.add(speakerContent);

            // Uses the same speaker label as the first line, so only the name and the language
            // differ between the two lines.
            String otherSpeakerString = resources.getString(R.string.speakerWithDots,
                    resources.getString(R.string.speaker_without_double_dot));

            speakerContent = new Paragraph(otherSpeakerString + otherSpeakerName + " | "
                    + resources.getString(R.string.language)
                    + LanguageCatalog.getDisplayName(LanguageCatalog.findByCode(otherLanguage)), textFont);
            doc.add(speakerContent);

            // The date comes from exportDate, taken before the file was opened, while the end time
            // is read at this point. A start at 09.05 and an export at 09.40 give 09.05-09.40.
            String todayString = dateFormat.format(exportDate);
            String startTimeString = timeFormat.format(startDate);
            String endTimeString = startTimeFormat.format(new Date());
            Paragraph timeContent = new Paragraph(resources.getString(R.string.date_for_pdf) + todayString + " | "
                    + resources.getString(R.string.time_for_pdf) + startTimeString + "-" + endTimeString, textFont);
            doc.add(timeContent);

            doc.add(emptyRow);

            // Relative widths 2:5:5 give the speaker column 2/12 of the page width and each
            // language column 5/12.
            float[] columnsWidth = new float[]{2, 5, 5};
            PdfPTable table = new PdfPTable(columnsWidth);
            table.setWidthPercentage(100);

            table.getDefaultCell().setUseAscender(true);
            table.getDefaultCell().setUseDescender(true);

            BaseFont chapterBaseFont = BaseFont.createFont("assets/deja_vu_sans.ttf", "Identity-H", true);
            Font chapterFont = new Font(chapterBaseFont, 12);


            // These defaults style the three header cells added next as Phrase objects.
            table.getDefaultCell().setBackgroundColor(new Color(90, 141, 212));
            table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);

            // The header order fixes the column order for every row: speaker, primary speaker's
            // language, other speaker's language.
            table.addCell(new Phrase(resources.getString(R.string.speaker_without_double_dot), chapterFont));
            table.addCell(new Phrase( resources.getString(R.string.language) + "\n"
                    + LanguageCatalog.getDisplayName(LanguageCatalog.findByCode(speakerLanguage)) , chapterFont));
            table.addCell(new Phrase( resources.getString(R.string.language) + "\n"
                    + LanguageCatalog.getDisplayName(LanguageCatalog.findByCode(otherLanguage)), chapterFont));
            // Zero header rows means the blue row is not repeated at the top of later pages.
            table.setHeaderRows(0);
            table.getDefaultCell().setBackgroundColor(GrayColor.GRAYWHITE);

            table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
            // The phrases are inserted at index 0 of the caller's lists, so those lists are
            // changed and must accept add. Rows are built from the last index down, so each
            // inserted phrase becomes the table's last row. Like every other entry, it loses its
            // first name-length-plus-three characters below.
            if(!TextUtils.isEmpty(trailingPhrase)) {
                otherUserPhrases.add(0, new UserPhrase(trailingPhrase, false));
            }
            if (!TextUtils.isEmpty(leadingPhrase)) {
                userPhrases.add(0, new UserPhrase(leadingPhrase, false));
            }

            String[] primeTranscript = toStringArray(userPhrases);
            String[] secondTranscript = toStringArray(otherUserPhrases);

            // Both indexes start at the last entry, so rows run from the end of each list back to
            // its start.
            int index = primeTranscript.length - 1;
            int otherIndex = secondTranscript.length - 1;

            // Equal non-empty lengths pair the entries index by index. When both lists are empty
            // the else branch runs, every loop in it is skipped, and the table holds only the
            // header row.
            if (primeTranscript.length == secondTranscript.length && secondTranscript.length != 0) {
                for (; index >= 0; index--) {
                    // Every phrase must start with the speaker's name plus three more characters;
                    // with a 4-character name, the text starts at index 7. A shorter phrase throws
                    // StringIndexOutOfBoundsException, which is not caught here, so the callback
                    // is skipped. A phrase that starts with speakerName, and not with a longer
                    // otherSpeakerName, is attributed to the primary speaker.
                    if (isPrimarySpeaker(primeTranscript[index])) {
                        table.addCell(new PdfPCell(new Phrase(speakerName, chapterFont)));
                        table.addCell(new PdfPCell(new Phrase(primeTranscript[index].substring(speakerName.length() + 3), chapterFont)));
                        // The third column is cut by the same name length as the second, so a
                        // row's entries in both lists must carry the same speaker's prefix.
                        table.addCell(new PdfPCell(new Phrase(secondTranscript[index].substring(speakerName.length() + 3), chapterFont)));
                    } else {
                        table.addCell(new PdfPCell(new Phrase(otherSpeakerName, chapterFont)));
                        table.addCell(new PdfPCell(new Phrase(primeTranscript[index].substring(otherSpeakerName.length() + 3), chapterFont)));
                        table.addCell(new PdfPCell(new Phrase(secondTranscript[index].substring(otherSpeakerName.length() + 3), chapterFont)));
                    }
                }
            } else {
                // Pair phrases from the end while both lists have entries, then add the unmatched rest
                for (; index >= 0 && otherIndex >= 0; index--, otherIndex--) {
                    if (isPrimarySpeaker(primeTranscript[index])) {
                        table.addCell(new PdfPCell(new Phrase(speakerName, chapterFont)));
                        table.addCell(new PdfPCell(new Phrase(primeTranscript[index].substring(speakerName.length() + 3), chapterFont)));
                        table.addCell(new PdfPCell(new Phrase(secondTranscript[otherIndex].substring(speakerName.length() + 3), chapterFont)));
                    } else {
                        table.addCell(new PdfPCell(new Phrase(otherSpeakerName, chapterFont)));
                        table.addCell(new PdfPCell(new Phrase(primeTranscript[index].substring(otherSpeakerName.length() + 3), chapterFont)));
                        table.addCell(new PdfPCell(new Phrase(secondTranscript[otherIndex].substring(otherSpeakerName.length() + 3), chapterFont)));
                    }
                }
                // At most one of this loop and the next can run, because the loop above stops as
                // soon as either index drops below zero. With 5 primary and 3 other phrases, the
                // pairs (4,2), (3,1) and (2,0) are done, and entries 1 and 0 land here with a
                // blank third cell.
                for (; index >= 0; index--) {
                    if (isPrimarySpeaker(primeTranscript[index])) {
                        table.addCell(new PdfPCell(new Phrase(speakerName, chapterFont)));
                        table.addCell(new PdfPCell(new Phrase(primeTranscript[index].substring(speakerName.length() + 3), chapterFont)));
                        // A single-space cell keeps each row at three cells, so the cells that
                        // follow stay in their columns.
                        table.addCell(new PdfPCell(new Phrase(" ")));
                    } else {
                        table.addCell(new PdfPCell(new Phrase(otherSpeakerName, chapterFont)));
                        table.addCell(new PdfPCell(new Phrase(primeTranscript[index].substring(otherSpeakerName.length() + 3), chapterFont)));
                        table.addCell(new PdfPCell(new Phrase(" ")));
                    }
                }
                for (; otherIndex >= 0; otherIndex--) {
                    // Here the speaker is judged from the other-language phrase, since no primary
                    // entry is left.
                    if (isPrimarySpeaker(secondTranscript[otherIndex])) {
                        table.addCell(new PdfPCell(new Phrase(speakerName, chapterFont)));
                        table.addCell(new PdfPCell(new Phrase(" ")));
                        table.addCell(new PdfPCell(new Phrase(secondTranscript[otherIndex].substring(speakerName.length() + 3), chapterFont)));
                    } else {
                        table.addCell(new PdfPCell(new Phrase(otherSpeakerName, chapterFont)));
                        table.addCell(new PdfPCell(new Phrase(" ")));
                        table.addCell(new PdfPCell(new Phrase(secondTranscript[otherIndex].substring(otherSpeakerName.length() + 3), chapterFont)));
                    }
                }
            }
            doc.add(table);

            // Closing the document finishes the PDF. The finally then closes the stream, on the
            // failure paths as well.
            doc.close();
        } catch (DocumentException | IOException e) {
            e.printStackTrace();
            return;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Reached only after success. The path passed is the folder, not the file.
        callback.onExported(folderPath);
    }

    /**
     * Invoked directly by exportTranscript, so it runs on the thread that called the export.
     */
    public interface ExportCallback{
        void onExported(String folderPath);
    }

    /**
     * Removes every slash, then, if that name is taken, tries _2, _3 and so on before .pdf until a
     * free name is found. With X.pdf and X_2.pdf present, the loop builds X_2.pdf, cuts back to X,
     * then builds X_3.pdf and returns it.
     */
    private String buildUniqueFileName(File fileFolderPath, String str) {
        str = str.replace("/","");
        File file = new File(fileFolderPath, str);
        if (file.exists()) {
            for (int count = 2; ; count++) {
                str = str.replace(".pdf", "").concat("_" + String.valueOf(count)).concat(".pdf");
                file = new File(fileFolderPath, str);
                if (!file.exists()) {
                    break;
                } else {
                    // Cutting at the last underscore drops exactly the suffix just added, since
                    // neither the count nor .pdf contains one.
                    str = str.substring(0, str.lastIndexOf("_"));
                }
            }
        }
        return str;
    }

    /**
     * Keeps list order, and an empty list gives an empty array.
     */
    private String[] toStringArray(List<UserPhrase> userPhrases) {
        String[] strings = new String[userPhrases.size()];
        for (int i = 0; i < userPhrases.size(); i++) {
            strings[i] = userPhrases.get(i).getPhrase();
        }
        return strings;
    }

    /**
     * With speaker Ann and other speaker Anna, "Anna: hi" starts with Ann but also with the longer
     * Anna, so it goes to Anna, while "Ann: hi" goes to Ann. When the two names are equal, a
     * matching phrase always goes to the primary speaker.
     */
    private boolean isPrimarySpeaker(String phrase) {
        return phrase.startsWith(speakerName)
                && !(otherSpeakerName.length() > speakerName.length() && phrase.startsWith(otherSpeakerName));
    }

    /**
     * Same pattern as timeFormat, and used only for the end time.
     */
    private static final SimpleDateFormat startTimeFormat = new SimpleDateFormat("HH.mm");
    /**
     * Used only in the file name.
     */
    private static final SimpleDateFormat fileDateFormat = new SimpleDateFormat("ddMMyyyy");
}
