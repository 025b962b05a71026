package com.elravo.device;

import android.content.Context;
import android.util.Log;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.Map;

public class ObjectStorage {
    public static final String TAG = ObjectStorage.class.getSimpleName();

    /**
     * Saves string to file named in location. Works with any kind of strings.
     *
     * @param context Current context.
     * @param location Filename.
     * @param string String to be written to file.
     */
    public static void writeString(Context context, String location, String string) {
        // Closing the object stream also closes the file stream, so the raw stream is closed only
        // when the wrapper was never created.
        ObjectOutputStream out = null;
        OutputStream stream = null;
        try {
            stream = context.openFileOutput(location, Context.MODE_PRIVATE);
            out = new ObjectOutputStream(stream);
            out.writeObject(string);
        } catch (IOException e) {
            Log.e(TAG, "Couldn't open " + location + " for writing");
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                } else if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "IOException while cleaning up");
                e.printStackTrace();
            }
        }
    }


    /**
     * Reads a string from a file. Works with any kind of strings.
     *
     * @param location Filename.
     * @return String or <code>null</code> if couldn't be read.
     */
    public static String readString(File location) {
        // Returns null for a missing file, unreadable data, or a stored object that is not a
        // String.
        ObjectInputStream in = null;
        InputStream stream = null;
        try {
            stream = new FileInputStream(location);
            // A stored String needs no class, so any class in the stream is refused unread.
            in = new ObjectInputStream(stream) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException {
                    throw new InvalidClassException(desc.getName(), "not a String");
                }
            };
            Object o = in.readObject();
            if (o != null && o instanceof String) {
                String value = (String) o;
                return value;
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Couldn't open " + location.getName());
        } catch (StreamCorruptedException e) {
            Log.e(TAG, "StreamCorruptedException");
        } catch (IOException e) {
            Log.e(TAG, "IOException while reading");
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "ClassNotFoundException");
        } finally {
            try {
                if (in != null) {
                    in.close();
                } else if (stream != null) {
                    stream.close();
                }
            } catch (IOException ignored) {
                Log.e(TAG, "IOException while cleaning up");
            }
        }
        return null;
    }

    /**
     * The field order here (long, int, boolean) must match the read order in readStats.
     */
    public static void writeStats(Context context, String location, Long time, Integer count, Boolean isCheater) {
        ObjectOutputStream out = null;
        OutputStream stream = null;
        try {
            stream = context.openFileOutput(location, Context.MODE_PRIVATE);
            out = new ObjectOutputStream(stream);
            out.writeLong(time);
            out.writeInt(count);
            out.writeBoolean(isCheater);
        } catch (IOException e) {
            Log.e(TAG, "Couldn't open " + location + " for writing");
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                } else if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "IOException while cleaning up");
                e.printStackTrace();
            }
        }
    }

    /**
     * Keys are "time", "count" and "ischeater"; values are boxed Long, Integer and Boolean.
     */
    public static Map<String, Object> readStats(Context context, String location) {
        ObjectInputStream in = null;
        InputStream stream = null;
        Map<String, Object> stats = new HashMap<String, Object>();
        File file = context.getFileStreamPath(location);

        try {
            // getFileStreamPath gives a File, so a missing file shows up as FileNotFoundException
            // here.
            stream = new FileInputStream(file);
            in = new ObjectInputStream(stream);
            // Reads must follow the write order in writeStats, or the values come back shifted.
            stats.put("time", in.readLong());
            stats.put("count", in.readInt());
            stats.put("ischeater", in.readBoolean());
        } catch (FileNotFoundException e) {
            // A missing file is created with time Long.MIN_VALUE, count 0 and not a cheater, so
            // later reads find it.
            writeStats(context, location, Long.MIN_VALUE, 0, false);
            stats.putAll(readStats(context, location));
        } catch (EOFException e) {
            // Truncated file: keep whatever was read so far.
        } catch (StreamCorruptedException e) {
            Log.e(TAG, "StreamCorruptedException");
        } catch (IOException e) {
            Log.e(TAG, "IOException while reading");
        } finally {
            try {
                if (in != null) {
                    in.close();
                } else if (stream != null) {
                    stream.close();
                }
            } catch (IOException ignored) {
                Log.e(TAG, "IOException while cleaning up");
            }
        }
        return stats;
    }

    /**
     * Writes a serializable object to file. <code>mode</code> is the one of following:
     * <p/>
     * <code>MODE_PRIVATE</code>
     * <br>
     * <code>MODE_WORLD_READABLE</code>
     * <br>
     * <code>MODE_WORLD_WRITEABLE</code>
     * <br>
     * May help to preview file existance, like:
     * <br>
     * <code>
     * File checkFile = getFileStreamPath(fileName);
     * checkFile.exists();
     * <code>
     *
     * @param putObject The object to be serialized.
     * @param fileName  Filename.
     * @param mode      File access mode (MODE_PRIVATE, MODE_WORLD_READABLE or MODE_WORLD_WRITEABLE).
     * @throws IOException
     */
    public static void writeObject(Context context, Object putObject, String fileName, int mode) throws IOException {
        // mode goes straight to openFileOutput, which replaces any existing file with that name.
        FileOutputStream fos = context.openFileOutput(fileName, mode);
        ObjectOutputStream oos = new ObjectOutputStream(fos);
        oos.writeObject(putObject);
        // The object stream buffers its output, so it is flushed before the file is closed.
        oos.flush();
        oos.close();
        fos.close();
    }

    /**
     * Reads a serializable object from file.
     *
     * @param fileName Filename.
     * @return Object.
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public static Object readObject(Context context, String fileName) throws IOException,
            ClassNotFoundException {
        // A missing file throws FileNotFoundException; the caller must cast the returned object.
        FileInputStream fis = context.openFileInput(fileName);
        ObjectInputStream ois = new ObjectInputStream(fis);
        Object o = ois.readObject();
        ois.close();
        fis.close();
        return o;
    }
}
