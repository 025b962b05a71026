/*
 * Saves and loads a HashMap<String, Object> as one Java-serialized object in the app's private
 * internal storage. saveDict opens the named file through the Context and passes the stream to
 * writeDict, and loadDict opens it and passes the stream to readDict. Both wrappers swallow
 * failures and return false or null, so callers must treat those results as "nothing written" or
 * "nothing stored".
 */
package com.garsanex.android.common;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class DictFileStore {

    /**
     * Returns true only when the whole map was serialized. MODE_PRIVATE replaces any existing file
     * of the same name. A NullPointerException, for example from a null context, is caught and
     * gives false, the same as an I/O error.
     */
    static public  boolean saveDict(Context context, HashMap<String, Object> dict, String fileName) {
        boolean result = false;

        // The do/while(false) runs once; the breaks in the catch blocks leave result at false.
        do {
            try {
                FileOutputStream output = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                writeDict(dict, output);
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
                break;
            } catch (NullPointerException e) {
                e.printStackTrace();
                break;
            }
        } while (false);

        return result;
    }

    /**
     * Closing the ObjectOutputStream also closes outStream, so the caller gets back a closed
     * stream. Every value in the map must be Serializable, or writeObject throws
     * NotSerializableException, an IOException.
     */
    static public void writeDict(HashMap<String, Object> dict, FileOutputStream outStream) throws IOException{
        ObjectOutputStream objectOutput = new ObjectOutputStream(outStream);
        objectOutput.writeObject(dict);
        objectOutput.close();
    }

    /**
     * Returns null when the file is missing, which is only logged at verbose level, or when it
     * can't be read. readDict also returns null on its own failures.
     */
    static public HashMap<String, Object> loadDict(Context context, String fileName) {
        HashMap<String, Object> result = null;
        do {

            try {
                FileInputStream inputStream = context.openFileInput(fileName);
                result = readDict(inputStream);
            } catch (FileNotFoundException e) {
                if (fileName != null) {
                    Log.v("readSaveDictFromPath", "file not found: " + fileName);
                }
                break;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }

        }while(false);

        return result;
    }

    /**
     * The unchecked cast assumes the file holds a HashMap. Any other type throws
     * ClassCastException, which is caught here, so the method returns null.
     */
    static public HashMap<String, Object> readDict(FileInputStream inputStream) {
        HashMap<String, Object> result = null;
        try {
            ObjectInputStream objectInput = new ObjectInputStream(inputStream);
            result =  (HashMap<String, Object>)objectInput.readObject();
            objectInput.close();

            inputStream.close();
        } catch(Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
