// Stand-in for android-file-chooser (ir.sohreco.androidfilechooser, not served): working replacement.
package ir.sohreco.androidfilechooser;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A fragment that browses the external storage with java.io.File. The top row (previous-directory
 * icon and the current path) goes up a level, but not above the storage root. Below it the list
 * shows the folders of the current one, then (in FILE_CHOOSER mode) its files, limited to the given
 * endings; hidden entries are left out. Clicking a folder enters it. In FILE_CHOOSER mode clicking
 * a file hands its path to the listener (with multiple selection on, clicks mark files and the
 * select button hands over the marked paths joined by File.pathSeparator). In DIRECTORY_CHOOSER
 * mode the select button at the bottom hands over the current folder's path. The view is built in
 * code.
 */
public class FileChooser extends Fragment {
    private static final String ARG_TYPE = "file_chooser.type";
    private static final String ARG_MULTIPLE = "file_chooser.multiple";
    private static final String ARG_FORMATS = "file_chooser.formats";
    private static final String ARG_BUTTON_TEXT = "file_chooser.button_text";
    private static final String ARG_BUTTON_BACKGROUND = "file_chooser.button_background";
    private static final String ARG_BUTTON_TEXT_COLOR = "file_chooser.button_text_color";
    private static final String ARG_ITEM_TEXT_COLOR = "file_chooser.item_text_color";
    private static final String ARG_FILE_ICON = "file_chooser.file_icon";
    private static final String ARG_DIRECTORY_ICON = "file_chooser.directory_icon";
    private static final String ARG_PREVIOUS_ICON = "file_chooser.previous_icon";
    private static final String ARG_ROOT = "file_chooser.root";
    private static final String STATE_CURRENT = "file_chooser.current";

    public enum ChooserType {
        FILE_CHOOSER,
        DIRECTORY_CHOOSER
    }

    /** Receives the chosen path. */
    public interface ChooserListener {
        void onSelect(String path);
    }

    private ChooserListener listener;
    private File root;
    private File current;
    private final Set<String> marked = new LinkedHashSet<>();
    private final List<File> entries = new ArrayList<>();
    private TextView pathView;
    private EntryAdapter adapter;

    public FileChooser() {
    }

    private ChooserType type() {
        return ChooserType.valueOf(getArguments().getString(ARG_TYPE, ChooserType.FILE_CHOOSER.name()));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new File(getArguments().getString(ARG_ROOT, "/"));
        current = root;
        if (savedInstanceState != null && savedInstanceState.getString(STATE_CURRENT) != null) {
            current = new File(savedInstanceState.getString(STATE_CURRENT));
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_CURRENT, current.getAbsolutePath());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        Bundle args = getArguments();
        int pad = dp(context, 12);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);

        LinearLayout up = new LinearLayout(context);
        up.setOrientation(LinearLayout.HORIZONTAL);
        up.setGravity(Gravity.CENTER_VERTICAL);
        up.setPadding(pad, pad, pad, pad);
        ImageView upIcon = new ImageView(context);
        if (args.getInt(ARG_PREVIOUS_ICON) != 0) {
            upIcon.setImageResource(args.getInt(ARG_PREVIOUS_ICON));
        }
        up.addView(upIcon, new LinearLayout.LayoutParams(dp(context, 32), dp(context, 32)));
        pathView = new TextView(context);
        pathView.setPadding(pad, 0, 0, 0);
        pathView.setSingleLine(true);
        pathView.setEllipsize(TextUtils.TruncateAt.START);
        applyTextColor(context, pathView, args.getInt(ARG_ITEM_TEXT_COLOR));
        up.addView(pathView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        up.setOnClickListener(v -> goUp());
        layout.addView(up, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ListView list = new ListView(context);
        adapter = new EntryAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> onEntryClicked(entries.get(position)));
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        boolean multiple = args.getBoolean(ARG_MULTIPLE);
        if (type() == ChooserType.DIRECTORY_CHOOSER || multiple) {
            Button select = new Button(context);
            String text = args.getString(ARG_BUTTON_TEXT);
            select.setText(text != null ? text : "OK");
            if (args.getInt(ARG_BUTTON_BACKGROUND) != 0) {
                select.setBackgroundResource(args.getInt(ARG_BUTTON_BACKGROUND));
            }
            applyTextColor(context, select, args.getInt(ARG_BUTTON_TEXT_COLOR));
            select.setOnClickListener(v -> onSelectClicked());
            layout.addView(select, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        show(current);
        return layout;
    }

    private void goUp() {
        File parent = current.getParentFile();
        if (parent != null && !current.equals(root)) {
            show(parent);
        }
    }

    private void onEntryClicked(File entry) {
        if (entry.isDirectory()) {
            show(entry);
        } else if (getArguments().getBoolean(ARG_MULTIPLE)) {
            String path = entry.getAbsolutePath();
            if (!marked.remove(path)) {
                marked.add(path);
            }
            adapter.notifyDataSetChanged();
        } else {
            deliver(entry.getAbsolutePath());
        }
    }

    private void onSelectClicked() {
        if (type() == ChooserType.DIRECTORY_CHOOSER) {
            deliver(current.getAbsolutePath());
        } else if (!marked.isEmpty()) {
            deliver(TextUtils.join(File.pathSeparator, marked));
        }
    }

    private void deliver(String path) {
        if (listener != null) {
            listener.onSelect(path);
        }
    }

    /** Lists a folder: its folders, then its files of the wanted endings, each by name. */
    private void show(File directory) {
        current = directory;
        pathView.setText(directory.getAbsolutePath());
        List<File> folders = new ArrayList<>();
        List<File> files = new ArrayList<>();
        File[] children = directory.listFiles();
        if (children != null) {
            String[] formats = getArguments().getStringArray(ARG_FORMATS);
            for (File child : children) {
                if (child.isHidden()) {
                    continue;
                }
                if (child.isDirectory()) {
                    folders.add(child);
                } else if (type() == ChooserType.FILE_CHOOSER && matches(child, formats)) {
                    files.add(child);
                }
            }
        }
        Collections.sort(folders, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        Collections.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        entries.clear();
        entries.addAll(folders);
        entries.addAll(files);
        adapter.notifyDataSetChanged();
    }

    private static boolean matches(File file, String[] formats) {
        if (formats == null || formats.length == 0) {
            return true;
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String format : formats) {
            if (format != null && name.endsWith(format.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    private static void applyTextColor(Context context, TextView view, int colorRes) {
        if (colorRes != 0) {
            view.setTextColor(ContextCompat.getColor(context, colorRes));
        }
    }

    private static int dp(Context context, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    private class EntryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            Bundle args = getArguments();
            LinearLayout row;
            if (convertView instanceof LinearLayout) {
                row = (LinearLayout) convertView;
            } else {
                int pad = dp(context, 12);
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(pad, pad, pad, pad);
                row.addView(new ImageView(context), new LinearLayout.LayoutParams(dp(context, 32), dp(context, 32)));
                TextView name = new TextView(context);
                name.setPadding(pad, 0, 0, 0);
                applyTextColor(context, name, args.getInt(ARG_ITEM_TEXT_COLOR));
                row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            }
            File entry = entries.get(position);
            ImageView icon = (ImageView) row.getChildAt(0);
            int iconRes = args.getInt(entry.isDirectory() ? ARG_DIRECTORY_ICON : ARG_FILE_ICON);
            if (iconRes != 0) {
                icon.setImageResource(iconRes);
            } else {
                icon.setImageDrawable(null);
            }
            ((TextView) row.getChildAt(1)).setText(entry.getName());
            row.setBackgroundColor(marked.contains(entry.getAbsolutePath()) ? 0x2229B6F6 : Color.TRANSPARENT);
            return row;
        }
    }

    /** Sets up a FileChooser; build() gives the fragment. */
    public static class Builder {
        private final ChooserType chooserType;
        private final ChooserListener chooserListener;
        private boolean multipleFileSelectionEnabled;
        private String[] fileFormats;
        private String selectDirectoryButtonText;
        private int selectDirectoryButtonBackground;
        private int selectDirectoryButtonTextColor;
        private int listItemsTextColor;
        private int fileIcon;
        private int directoryIcon;
        private int previousDirectoryButtonIcon;

        public Builder(ChooserType chooserType, ChooserListener chooserListener) {
            this.chooserType = chooserType;
            this.chooserListener = chooserListener;
        }

        public Builder setMultipleFileSelectionEnabled(boolean enabled) {
            this.multipleFileSelectionEnabled = enabled;
            return this;
        }

        /** File name endings to list, e.g. ".zip"; none lists every file. */
        public Builder setFileFormats(String[] fileFormats) {
            this.fileFormats = fileFormats == null ? null : Arrays.copyOf(fileFormats, fileFormats.length);
            return this;
        }

        public Builder setSelectDirectoryButtonText(String text) {
            this.selectDirectoryButtonText = text;
            return this;
        }

        /** A drawable or colour resource. */
        public Builder setSelectDirectoryButtonBackground(int resId) {
            this.selectDirectoryButtonBackground = resId;
            return this;
        }

        /** A colour resource. */
        public Builder setSelectDirectoryButtonTextColor(int colorRes) {
            this.selectDirectoryButtonTextColor = colorRes;
            return this;
        }

        /** A colour resource. */
        public Builder setListItemsTextColor(int colorRes) {
            this.listItemsTextColor = colorRes;
            return this;
        }

        public Builder setFileIcon(int drawableRes) {
            this.fileIcon = drawableRes;
            return this;
        }

        public Builder setDirectoryIcon(int drawableRes) {
            this.directoryIcon = drawableRes;
            return this;
        }

        public Builder setPreviousDirectoryButtonIcon(int drawableRes) {
            this.previousDirectoryButtonIcon = drawableRes;
            return this;
        }

        /** The chooser, rooted at the external storage directory. */
        public FileChooser build() throws ExternalStorageNotAvailableException {
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                throw new ExternalStorageNotAvailableException();
            }
            Bundle args = new Bundle();
            args.putString(ARG_TYPE, chooserType.name());
            args.putBoolean(ARG_MULTIPLE, multipleFileSelectionEnabled);
            args.putStringArray(ARG_FORMATS, fileFormats);
            args.putString(ARG_BUTTON_TEXT, selectDirectoryButtonText);
            args.putInt(ARG_BUTTON_BACKGROUND, selectDirectoryButtonBackground);
            args.putInt(ARG_BUTTON_TEXT_COLOR, selectDirectoryButtonTextColor);
            args.putInt(ARG_ITEM_TEXT_COLOR, listItemsTextColor);
            args.putInt(ARG_FILE_ICON, fileIcon);
            args.putInt(ARG_DIRECTORY_ICON, directoryIcon);
            args.putInt(ARG_PREVIOUS_ICON, previousDirectoryButtonIcon);
            args.putString(ARG_ROOT, Environment.getExternalStorageDirectory().getAbsolutePath());
            FileChooser chooser = new FileChooser();
            chooser.setArguments(args);
            chooser.listener = chooserListener;
            return chooser;
        }
    }
}
