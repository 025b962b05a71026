/*
 * Keeps the player's profile as checksummed, serialized maps in private storage, with rotating
 * numbered copies and named backups. The constructor reads the stored version code from
 * ApplicationPrefsFile to set firstRun, records any upgrade, and copies profile0.sav to an update
 * backup when the app was upgraded. saveProfile shifts the existing numbered files up and then
 * writes a fresh profile0. loadAnyProfile walks profile0 to profile5 and takes the first file that
 * passes its checksum.
 */
package com.garsanex.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;
import java.util.zip.Checksum;

public class SaveManager {
    private boolean firstRun;
    private boolean versionChanged;
    private int previousVersion;
    private Activity activity = null;
    private String profileFileName;
    private String secretKey;

    /**
     * Error codes are 0 for none, 1 for a missing file, 2 for a checksum mismatch and 3 for any
     * other failure, which also carries the stack trace text.
     */
    public class LoadError {
        public int getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public void setErrorCode(int code) {
            errorCode = code;
        }

        public void setErrorMessage(String message) {
            errorMessage = message;
        }

        private int errorCode = 0;
        private String errorMessage;
    }

    /**
     * firstRun must be read before checkVersionChange stores the current version, or a first
     * launch would look like a later one. backupOnNewVersion needs both flags set first.
     */
    public SaveManager(Activity aActivity, String aSecretKey) {
        activity = aActivity;
        secretKey = aSecretKey;

        int version = getStoredVersion();
        if (version == -1)
            firstRun = true;
        else
            firstRun = false;

        checkVersionChange();
        backupOnNewVersion();
    }

    public boolean isFirstRun() {
        return firstRun;
    }

    public String getProfileFileName() {
        return profileFileName;
    }

    public boolean isVersionChanged() {
        return versionChanged;
    }

    public int getPreviousVersion() {
        return  previousVersion;
    }

    /**
     * Copies profile0.sav to "updbackup_<versionCode>.sav", for example updbackup_42.sav, with no
     * meta file. It is skipped on a first run, when nothing has been saved yet.
     */
    public void backupOnNewVersion() {
        if(!firstRun && versionChanged) {
            Log.v("SaveManager", "" + "backup on new ver");
            String backupName = profileNameFor(0);
            createBackup(backupName, "updbackup_" + CommonUtils.getAppVersionCode(activity), null);
        }
    }

    /**
     * profileFileName is set only by a successful loadAnyProfile, so before that nothing is backed
     * up.
     */
    public void backupProfile(HashMap<String, Object> parameters) {
        if(profileFileName != null){
            createBackup(profileFileName, "backup_" + CommonUtils.getAppVersionCode(activity), parameters);
        }
    }

    /**
     * The file is an outer object stream holding a long checksum followed by the raw bytes of an
     * inner serialized map. An Adler32 is seeded with the secret's bytes and then fed every byte
     * the inner stream consumes. The sum is compared with the stored long after the map is read.
     */
    public HashMap<String, Object> readProfile(String profileName, LoadError error) {
        HashMap<String, Object> result = null;

        long crc;
        try {
            FileInputStream inputStream = activity.openFileInput(profileName);
            ObjectInputStream objectInput = new ObjectInputStream(inputStream);
            crc = objectInput.readLong();

            Checksum checksum = new Adler32();
            checksum.update(secretKey.getBytes(), 0, secretKey.length());
            // The CheckedInputStream reads through the outer ObjectInputStream, which returns the
            // raw bytes that writeProfile wrote with oos.write.
            CheckedInputStream checkedInputStream = new CheckedInputStream(objectInput, checksum);
            ObjectInputStream checkedObjectInput = new ObjectInputStream(checkedInputStream);

            HashMap<String, Object> loaded = (HashMap<String, Object>)checkedObjectInput.readObject();
            objectInput.close();
            inputStream.close();
            // On a mismatch the map is discarded and code 2 is set, so loadAnyProfile moves on to
            // the next file.
            if (crc != checksum.getValue()) {
                loaded = null;
                if (error != null)
                    error.setErrorCode(2);
            }
            result = loaded;

        } catch (FileNotFoundException e) {
            if (profileName != null)
                Log.v("SaveManager", "file not found: " + profileName);

            if (error != null)
                error.setErrorCode(1);

        } catch (Exception e) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            e.printStackTrace(new PrintStream(os));
            if(error != null) {
                error.setErrorCode(3);
                error.setErrorMessage(os.toString());
            }
            e.printStackTrace();

        }

        return  result;
    }

    /**
     * Tries profile0 to profile5 in order. Each file that fails is deleted and its error
     * collected; the loop breaks before deleting the first good file, which becomes
     * profileFileName. If all six fail, the result is null and all six files are gone.
     */
    public HashMap<String, Object> loadAnyProfile(ArrayList<LoadError> errors) {
        HashMap<String, Object> result = null;

        for (int i = 0; i <= 5; i++) {

            String profileName = profileNameFor(i);
            LoadError cError = new LoadError();
            result = readProfile(profileName, cError);
            if(result != null) {
                profileFileName = profileName;

                break;
            } else {
                if (errors != null) {
                    errors.add(cError);
                }
            }
            activity.deleteFile(profileName);
        }
        return result;
    }

    /**
     * For example, 3 gives "profile3.sav", the same name that indexedFileName("profile", 3)
     * builds.
     */
    public static String profileNameFor(int revision) {
        return String.format("profile%d.sav", revision);
    }

    private static String indexedFileName(String base, int revision) {
        return base + revision + ".sav";
    }

    /**
     * The first pass compacts the files: each missing slot from 0 to 4 takes the next existing
     * higher slot. The second pass then shifts 4→5 down to 0→1, deleting each target first, so the
     * old slot 5 is lost and slot 0 is left free. Example: with files 0 and 2, compaction gives 0
     * and 1, and the shift gives 1 and 2.
     */
    private void rotateBackups(String base) {
        //to not to have gaps
        final File dir = activity.getFilesDir();
        File f1, f2;
        for(int i = 0; i < 5; i++) {
            String dstName = indexedFileName(base, i);

            f1 = new File(dir, dstName);
            if(!f1.exists()) {
                for (int j = i + 1; j <= 5; j++) {
                    String srcName = indexedFileName(base, j);
                    f2 = new File(dir, srcName);
                    if (f2.exists()) {
                        f2.renameTo(f1);
                        break;
                    }
                }
            }
        }

        //rotate
        for(int i = 4; i >= 0; i--) {
            String srcName = indexedFileName(base, i);
            String dstName = indexedFileName(base, i + 1);

            f1 = new File(dir, srcName);

            if(f1.exists()) {
                f2 = new File(dir, dstName);
                if (f2.exists()) {
                    f2.delete();
                }

                f1.renameTo(f2);
            }
        }
    }

    /**
     * Always writes profile0 after rotating, whichever file was loaded.
     */
    public boolean saveProfile(HashMap<String, Object> dict) {
        String name = profileNameFor(0);
        return writeProfile(dict, name, true);
    }

    /**
     * The map is serialized into memory first, so the checksum is known before any file is
     * touched. Rotation happens only after serialization succeeds, so a map that can't be
     * serialized leaves the existing files alone. An IOException gives false without logging.
     */
    public boolean writeProfile(HashMap<String, Object> profile, String name2, boolean needRotate) {
        // Checksum
        boolean result = false;
        do {
            try {
                ByteArrayOutputStream baos= new ByteArrayOutputStream();

                Checksum checksum = new Adler32();
                checksum.update(secretKey.getBytes(), 0, secretKey.length());

                CheckedOutputStream cos = new CheckedOutputStream(baos, checksum);

                ObjectOutputStream objectOutput = new ObjectOutputStream(cos);
                objectOutput.writeObject(profile);
                objectOutput.close();

                long crc = checksum.getValue();

                if(needRotate)
                    rotateBackups("profile");

                FileOutputStream output = activity.openFileOutput(name2, Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(output);

                // The long goes first and the map bytes follow; readProfile reads them in the same
                // order.
                oos.writeLong(crc);

                oos.write(baos.toByteArray());

                oos.close();

                result = true;
            } catch (IOException e) {
                break;
            } catch (NullPointerException e) {
                e.printStackTrace();
                break;
            }
        } while (false);

        return result;
    }

    /**
     * Copies a files-directory file to dstPath + ".sav". If parameters are given, it also writes
     * "key:value,key:value" to dstPath + ".meta", in HashMap iteration order; for example, {a=1,
     * b=x} gives "a:1,b:x". Failures are only logged.
     */
    public void createBackup(String srcPath, String dstPath, HashMap<String, Object> parameters) {
        if ( srcPath == null || dstPath == null)
            return;
        try {
            final File srcFile = new File(activity.getFilesDir(), srcPath);
            final String dstName = dstPath + ".sav";
            final File dstFile = new File(activity.getFilesDir(), dstName);

            FileCopier.copyFile(srcFile, dstFile);
            if(parameters!=null) {
                final StringBuilder sb = new StringBuilder(200);
                final Set<String> keys = parameters.keySet();
                final int count = keys.size();
                int i = 0;
                for(String key:keys){
                    sb.append(key).append(":").append(parameters.get(key));
                    ++i;
                    if(i<count)
                        sb.append(",");
                }

                final String metaName = dstPath+".meta";
                final File metaFile = new File(activity.getFilesDir(), metaName);
                final FileWriter writer = new FileWriter(metaFile);
                writer.write(sb.toString());
                writer.close();
            }
        } catch (Exception e) {
            Log.e("createBackup", ("failed to backup " + srcPath + " to " + dstPath));
        }
    }

    // PRIVATE METHODS

    private int getStoredVersion() {
        // Returns -1 when no version has ever been stored, which marks a first run.
        int result;

        SharedPreferences tmpPrefs = activity.getSharedPreferences("ApplicationPrefsFile", 0);
        result = tmpPrefs.getInt("versionCode", -1);

        return result;
    }

    /**
     * Only an increase counts as a change. The same or a lower version leaves versionChanged false
     * and keeps the stored code. On a first run the stored -1 is less than the current code, so
     * versionChanged becomes true with previousVersion -1, but backupOnNewVersion still skips
     * because of firstRun.
     */
    private boolean checkVersionChange() {
        int curVersion = CommonUtils.getAppVersionCode(activity);
        int prevVersion = getStoredVersion();
        if (prevVersion < curVersion) {
            SharedPreferences tmpPrefs = activity.getSharedPreferences("ApplicationPrefsFile", 0);
            SharedPreferences.Editor edit = tmpPrefs.edit();
            edit.putInt("versionCode", curVersion);

            edit.commit();

            previousVersion = prevVersion;
            versionChanged = true;
        }

        return versionChanged;
    }

}
