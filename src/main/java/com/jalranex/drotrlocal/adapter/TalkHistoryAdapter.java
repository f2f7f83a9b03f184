/*
 * Lists the files in a "DROTR MeetUp" folder on external storage as rows, newest first, each
 * showing a shortened talk name and its last-modified time. The constructor scans the folder once
 * into two parallel lists, names and dates, that share indexes, and binding reads both at the same
 * position. Tapping a row opens an action sheet, titled with the same shortened name, that shares
 * or opens the file as a PDF through a chooser or deletes it after confirmation. A delete removes
 * the file and its entry from both lists, then notifies the RecyclerView.
 */
package com.jalranex.drotrlocal.adapter;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jalranex.drotrlocal.R;
import com.jalranex.drotrlocal.ui.dialog.ActionSheetDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The type Talk history adapter.
 *
 */
public class TalkHistoryAdapter extends RecyclerView.Adapter<TalkHistoryAdapter.TalkHistoryViewHolder>  {
    /**
     * The type Talk history view holder.
     */
    static  class  TalkHistoryViewHolder extends  RecyclerView.ViewHolder {
        /**
         * Receives the shortened talk name built in bindTalk.
         */
        private TextView nameView;
        /**
         * Receives the file's last-modified time, formatted in bindTalk.
         */
        private TextView dateView;

        /**
         * Instantiates a new Talk history view holder.
         *
         * @param itemView the item view
         */
        TalkHistoryViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.talk_name);
            dateView = (TextView) itemView.findViewById(R.id.talk_date);
        }
    }
    /**
     * Used to start the share and open choosers and to show toasts. The fragment manager comes
     * from the parent view's context instead.
     */
    private Activity activity;
    /**
     * Names of regular files, newest first. Every add and remove touches fileNames and fileDates
     * together, so index i in one always pairs with index i in the other.
     */
    private List<String> fileNames;
    /**
     * Last-modified times in milliseconds, as returned by File.lastModified().
     */
    private List<Long> fileDates;

    /**
     * Instantiates a new Talk history adapter.
     *
     * @param activity the activity
     */
    public TalkHistoryAdapter(Activity activity) {
        this.activity = activity;
        fileNames= new ArrayList<>();
        fileDates= new ArrayList<>();

        // If the folder does not exist, both lists stay empty and the adapter shows no rows.
        File sdPath = Environment.getExternalStorageDirectory();
        File sdPathDr = new File(sdPath, "DROTR MeetUp");

        if (sdPathDr.exists()) {
            File files[] = sdPathDr.listFiles();
            // listFiles() returns null when the path is not a readable directory
            if (files == null) {
                return;
            }
            // The raw Comparator sorts by last-modified time in ascending order, oldest first.
            Arrays.sort(files, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return Long.valueOf(((File) o1).lastModified()).compareTo(((File) o2).lastModified());
                }
            });

            // Reads the sorted array from its end so rows come out newest first. For example,
            // times 10, 30 and 20 sort to 10, 20, 30 and are added as 30, 20, 10. Directories are
            // skipped, so the lists can be shorter than the array.
            for (int i = 0, n = files.length; i < n; i++) {
                File file = files[n - 1 - i];
                if (file.isFile()) {
                    fileNames.add(file.getName());
                    fileDates.add(file.lastModified());
                }
            }
        }
    }

    /**
     * Each row view gets its own click listener here, once per holder. The listener looks up the
     * clicked file only when the row is tapped.
     */
    public TalkHistoryAdapter.TalkHistoryViewHolder createTalkViewHolder(final ViewGroup parent, final int position) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.talk_history_rv_item_meetup, parent, false);
        final TalkHistoryAdapter.TalkHistoryViewHolder holder = new TalkHistoryAdapter.TalkHistoryViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The cast a few lines below requires this context to be an Activity.
                final android.content.Context context = parent.getContext();

                // holder.getAdapterPosition() is read when the row is clicked, not when the holder is created.
                int clickedPosition = holder.getAdapterPosition();
                if (clickedPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                // fileName keeps its extension and is used to find the file on disk. nameOfTalk
                // drops ".pdf" and serves as the share subject and the title source.
                final String fileName = fileNames.get(clickedPosition);
                final String nameOfTalk = fileName.replace(".pdf", "");

                FragmentManager fm = ((Activity)context).getFragmentManager();

                final ActionSheetDialog dlg = new ActionSheetDialog();

                String cutoffName;

                // Shortens the title by its underscore count. "a_b" becomes "a", "a_b_c" becomes
                // "a#c", "a_b_c_d" becomes "b&c", "a_b_c_d_e" becomes "b&c#e", and any other count
                // keeps the whole name.
                switch (countOccurrences('_', nameOfTalk)) {
                    case 1: {
                        cutoffName = nameOfTalk.substring(0, nameOfTalk.indexOf("_"));
                        break;
                    }
                    case 2: {
                        cutoffName = nameOfTalk.substring(0, nameOfTalk.indexOf("_")) + "#" +
                                nameOfTalk.substring(nameOfTalk.lastIndexOf("_") + 1);
                        break;
                    }
                    case 3: {
                        String[] splittedName = nameOfTalk.split("_");
                        cutoffName = splittedName[1] + "&" + splittedName[2];
                        break;
                    }
                    case 4: {
                        String[] splittedName = nameOfTalk.split("_");
                        cutoffName = splittedName[1] + "&" + splittedName[2] + "#" + splittedName[4];
                        break;
                    }
                    default: {
                        cutoffName = nameOfTalk;
                        break;
                    }
                }
                // bindTalk builds the list label with the same switch, so the dialog title matches
                // the row label.
                dlg.setTitle(cutoffName);

                dlg.setOnShareClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);

                        // The file is located again at tap time because it may have been removed
                        // since the folder was scanned. A missing file shows a toast instead of
                        // starting an intent.
                        File sdPath = Environment.getExternalStorageDirectory();
                        File sdPathDr = new File(sdPath, "DROTR MeetUp");
                        File myFile = new File(sdPathDr, fileName);

                        if (myFile.exists()) {
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(myFile));
                            intent.putExtra(Intent.EXTRA_SUBJECT, nameOfTalk);
                            intent.setType("application/pdf");
                            // Sends the file as an EXTRA_STREAM attachment with a PDF MIME type.
                            // The chooser lets the user pick the receiving app.
                            activity.startActivity(Intent.createChooser(intent,
                                    activity.getResources().getText(R.string.send_to)));
                        } else {
                            Toast.makeText(activity, activity.getString(R.string.file_does_not_exist), Toast.LENGTH_SHORT).show();
                        }
                        dlg.dismiss();
                    }
                });
                dlg.setOnOpenClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);

                        File sdPath = Environment.getExternalStorageDirectory();
                        File sdPathDr = new File(sdPath, "DROTR MeetUp");
                        File myFile = new File(sdPathDr, fileName);

                        if (myFile.exists()) {
                            // Opens the file as PDF data through a chooser. The dialog is
                            // dismissed whether or not the file exists.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.setDataAndType(Uri.fromFile(myFile), "application/pdf");
                            activity.startActivity(Intent.createChooser(intent,
                                    activity.getResources().getText(R.string.open_with)));
                        } else {
                            Toast.makeText(activity, activity.getString(R.string.file_does_not_exist), Toast.LENGTH_SHORT).show();
                        }
                        dlg.dismiss();
                    }
                });
                dlg.setOnDeleteClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Delete only asks for confirmation here. The file is removed only when
                        // the user picks yes, and the null listener on no just closes the alert.
                        new AlertDialog.Builder(context)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.delete)
                                .setMessage(R.string.deleteConfirmMessage)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        File sdPath = Environment.getExternalStorageDirectory();
                                        File sdPathDr = new File(sdPath, "DROTR MeetUp");
                                        File myFile = new File(sdPathDr, fileName);
                                        if (myFile.exists()) {
                                            myFile.delete();
                                            dlg.dismiss();
                                            // The position is read when the user confirms, not
                                            // when the row was tapped. Because removedPosition is
                                            // a primitive int, fileDates.remove picks the index
                                            // overload of List<Long>, so both lists drop the same
                                            // slot.
                                            int removedPosition = holder.getAdapterPosition();
                                            fileNames.remove(removedPosition);
                                            fileDates.remove(removedPosition);
                                            // notifyItemRemoved animates the row away. The
                                            // range-changed call rebinds the rows from the removed
                                            // index onward, which have shifted to new positions.
                                            TalkHistoryAdapter.this.notifyItemRemoved(removedPosition);
                                            TalkHistoryAdapter.this.notifyItemRangeChanged(removedPosition, fileNames.size());
                                        } else {
                                            Toast.makeText(activity, activity.getString(R.string.file_does_not_exist), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.no, null)
                                .show();
                        // The action sheet closes as soon as the confirmation alert is shown. The
                        // alert stays up on its own.
                        dlg.dismiss();
                    }
                });
                // Shows the action sheet through the hosting Activity's fragment manager under the
                // tag "dlg1".
                dlg.show(fm, "dlg1");
            }
        });
        return holder;
    }

    public void bindTalk(TalkHistoryAdapter.TalkHistoryViewHolder holder, int position) {
        // Creates a formatter on each bind. It gives 24-hour hours and minutes, three spaces, then
        // day.month.four-digit year, in the default locale and time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm   dd.MM.yyyy", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getDefault());

        String time = dateFormat.format(new Date(fileDates.get(position)));

        String nameOfTalk = fileNames.get(position);

        String cutoffName;

        // Counts underscores on the full file name. ".pdf" contains none, so the count matches the
        // one used for the dialog title, and the extension is stripped afterwards.
        switch (countOccurrences('_', nameOfTalk)) {
            case  1: {
                cutoffName = nameOfTalk.substring(0, nameOfTalk.indexOf("_"));
                break;
            }
            case  2: {
                cutoffName = nameOfTalk.substring(0, nameOfTalk.indexOf("_")) + "#" +
                        nameOfTalk.substring(nameOfTalk.lastIndexOf("_") + 1);
                break;
            }
            case  3: {
                String[] splittedName = nameOfTalk.split("_");
                cutoffName = splittedName[1] + "&" + splittedName[2];
                break;
            }
            case  4: {
                String[] splittedName = nameOfTalk.split("_");
                cutoffName = splittedName[1] + "&" + splittedName[2] + "#" + splittedName[4];
                break;
            }
            default: {
                cutoffName = nameOfTalk;
                break;
            }
        }

        cutoffName = cutoffName.replace(".pdf", "");
        holder.nameView.setText(cutoffName);
        holder.dateView.setText(time);
    }

    @Override
    public int getItemCount() {
        // fileDates always has the same size, so either list could give the count.
        return fileNames.size();
    }

    /**
     * Scans every character once. An empty string returns 0, which falls into the default case and
     * leaves the name unchanged.
     */
    private int countOccurrences(char ch, String line) {
        int count = 0;

        for (int i = 0; i < line.length(); ++i)
            if (line.charAt(i) == ch)
                ++count;
        return count;
    }

    @Override
    public void onBindViewHolder(TalkHistoryViewHolder holder, int position) {
        bindTalk(holder, position);
    }

    @Override
    public TalkHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTalkViewHolder(parent, viewType);
    }
}
