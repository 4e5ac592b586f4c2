/*
 * Reads and writes the stored object with Java serialization. Both methods are static
 * synchronized, so they lock on the class and a save and a read never run at the same time.
 */
package br.com.quadevo.mdm.libs.android.core;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps one Serializable object per class in a file of the app's private storage named after the
 * class.
 */
public final class Database {

    public synchronized static <T> T read(Context context, Class<T> type) {

        File file = new File(context.getFilesDir(), type.getName());

        // A type that was never saved reads as null, the same result as a failed read, so callers
        // can't tell the two apart.
        if (!file.exists()) {
            return null;
        }

        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {

            // cast throws if the file holds another type, and the catch below turns that into null
            // as well.
            return type.cast(in.readObject());

        } catch (Exception e) {

            Log.e("MDM/Database", String.format("Unable to read %s", type.getName()), e);
            return null;
        }
    }

    public synchronized static <T> T save(Context context, T object, Class<T> type) {

        // FileOutputStream replaces any earlier file of that name, so each type keeps only its
        // latest object.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), type.getName())))) {

            out.writeObject(object);
            // Returns the same object on success and null on failure, so callers can test the
            // result.
            return object;

        } catch (Exception e) {

            Log.e("MDM/Database", String.format("Unable to save %s", type.getName()), e);
            return null;
        }
    }
}
