/*
 * Packs app data into a zip backup and restores it. On export, the SyncResponse is written as JSON
 * to a temporary file in the backups directory. That file is zipped at the archive root together
 * with each file listed in pendingJids under an attachments folder, and the temporary JSON is then
 * deleted. On import, the zip is extracted into a folder under the backups directory, its
 * attachments are moved into the files directory, and the JSON is parsed back. The extracted
 * folder is removed afterwards.
 */
package com.jalranex.droidtranslator.util;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.jalranex.droidtranslator.data.dto.SyncResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class BackupManager {

    private Context context;
    private static String BACKUP_NAME_PREFIX = "drotr-backup";
    private static String BACKUP_JSON_NAME = "drotr-backup.json";
    private static String ATTACHMENTS_DIR = "attachments";

    public BackupManager(Context context) {
        this.context = context;
    }

    public File exportBackup(String path, SyncResponse data) throws IOException {
        File json = writeBackupJson(data);
        // Without a target path the backups directory is used. The name is the prefix plus the
        // current day as dd-MM-yyyy, so a second export on the same day overwrites the same file.
        String backupPath = path == null || path.isEmpty() ?
                FileUtils.getBackupsDirectory() + File.separator + BACKUP_NAME_PREFIX + "-" + DateUtils.formatTime(System.currentTimeMillis(), "dd-MM-yyyy") + ".zip" :
                path + File.separator + BACKUP_NAME_PREFIX + "-" + DateUtils.formatTime(System.currentTimeMillis(), "dd-MM-yyyy") + ".zip";

        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        try {
            fos = new FileOutputStream(backupPath);
            zos = new ZipOutputStream(fos);
            byte[] buffer = new byte[1024];

            addFileToZip(json.getAbsolutePath(), "", zos, buffer, backupPath);

            // Each entry is treated as a file path. A failure is only logged, so one unreadable
            // attachment does not abort the export.
            for(String file :data.pendingJids){
                try {
                    addFileToZip(file, ATTACHMENTS_DIR + File.separator, zos, buffer, backupPath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            // Closing the zip stream first writes the archive's trailing directory; the zip is
            // incomplete until this runs.
            if(zos != null) {
                zos.close();
            }
            if(fos != null) {
                fos.close();
            }
        }

        // The JSON is removed only after zipping, because it is read while the archive is built.
        if(json.exists()) {
            json.delete();
        }
        return new File(backupPath);
    }

    private File writeBackupJson(SyncResponse data) throws IOException{
        Gson gson = new Gson();
        // The JSON always goes to the same fixed name, and any earlier copy is deleted first.
        File file = new File(FileUtils.getBackupsDirectory() + File.separator + BACKUP_JSON_NAME);
        if(file.exists()) {
            file.delete();
        }
        file.createNewFile();
        FileWriter fileWriter = new FileWriter(file);
        try {
            gson.toJson(data, fileWriter);

            fileWriter.flush();
        } finally {
            fileWriter.close();
        }

        return file;
    }

    private void addFileToZip(String filepath, String sub, ZipOutputStream os, byte[] buffer, String backupPath) throws IOException{
        // Null paths and the archive's own path are skipped, so the zip never tries to include
        // itself.
        if(filepath == null || filepath.equals(backupPath)) {
            return;
        }
        File file = new File(filepath);
        int bytesRead;
        FileInputStream is = null;
        // Files that do not exist are silently skipped and produce no entry.
        if (file.exists()) {
            try {
                is = new FileInputStream(file);
                // Only the base name is kept under sub. A second file with the same name makes
                // putNextEntry throw a ZipException, which the export loop logs and skips.
                ZipEntry entry = new ZipEntry(sub + file.getName());
                os.putNextEntry(entry);

                // The caller's buffer is reused in 1024-byte chunks; read returns -1 at end of
                // file, which ends the loop.
                while ((bytesRead = is.read(buffer)) > 0) {
                    os.write(buffer, 0, bytesRead);
                }
                os.closeEntry();
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        }
    }

    public SyncResponse importBackup(Uri backup) throws IOException {
        // The extraction folder is named after the backup Uri string with its extension removed.
        File backupData = extractZip(context.getContentResolver().openInputStream(backup), FileUtils.getBackupsDirectory() + File.separator + FileUtils.removeExtension(backup.toString()));
        File attachments = new File(backupData.getAbsolutePath() + File.separator + ATTACHMENTS_DIR + File.separator);
        // Attachments are moved out before parsing, so they stay in the files directory even if
        // the JSON later fails to load.
        if(!FileUtils.isEmptyDirectory(attachments)) {
            moveAttachments(attachments, new File(FileUtils.getFilesDirectory()));
        }
        Gson gson = new Gson();
        SyncResponse data;
        try {
            FileReader fileReader = new FileReader(backupData.getAbsolutePath() + File.separator + BACKUP_JSON_NAME);
            try {
                data = gson.fromJson(fileReader, SyncResponse.class);
            } finally {
                fileReader.close();
            }
        } finally {
            // The extracted folder is deleted even when reading or parsing throws.
            FileUtils.deleteRecursively(backupData);
        }
        return data;
    }

    private File extractZip(InputStream backupZip, String path) throws IOException{
        byte[] buffer = new byte[1024];

        File folder = new File(path);
        if (!folder.exists()) {
            // mkdir creates only the last directory level, so the backups directory must already
            // exist.
            folder.mkdir();
        }

        ZipInputStream zipStream = null;

        try {
            zipStream = new ZipInputStream(backupZip);

            // The trailing separator stops a sibling folder whose name merely starts with the same
            // text from passing the prefix check.
            String folderPath = folder.getCanonicalPath() + File.separator;

            ZipEntry zipEntry = zipStream.getNextEntry();

            while (zipEntry != null) {
                String fileName = zipEntry.getName();
                File newFile = new File(path + File.separator + fileName);

                // skip entries that would be written outside the target folder
                if (!newFile.getCanonicalPath().startsWith(folderPath)) {
                    zipEntry = zipStream.getNextEntry();
                    continue;
                }

                // Creates the directories for nested entries such as attachments/ before the file
                // is opened.
                new File(newFile.getParent()).mkdirs();

                FileOutputStream fos = new FileOutputStream(newFile);

                try {
                    int len;
                    // On a ZipInputStream, read returns data from the current entry only and ends
                    // at that entry's boundary.
                    while ((len = zipStream.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                } finally {
                    fos.close();
                }

                zipEntry = zipStream.getNextEntry();
            }
        } finally {
            if(zipStream != null) {
                try {
                    zipStream.closeEntry();
                } finally {
                    zipStream.close();
                }
            }
        }
        return folder;
    }

    private void moveAttachments(File oldDir, File newDir) {
        File[] members = oldDir.listFiles();
        // listFiles returns null when oldDir is not a readable directory; then nothing is moved.
        if(members != null && members.length != 0) {
            for(File member  : members) {
                FileUtils.moveFile(oldDir.getAbsolutePath() + File.separator, member.getName(), newDir.getAbsolutePath() + File.separator);
            }
        }
    }
}
