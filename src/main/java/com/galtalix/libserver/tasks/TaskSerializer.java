package com.galtalix.libserver.tasks;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Keeps tasks that failed on disk, each as its class name and its bundle, so that they can be run
 * again later.
 */
public class TaskSerializer {

    private static File getDir(Context context) {
        File dir = new File(context.getFilesDir(), "tasks");
        dir.mkdirs();
        return dir;
    }

    public static synchronized void storeTask(Context context, Task task, Bundle b) {
        Parcel parcel = Parcel.obtain();
        try {
            b.writeToParcel(parcel, 0);
            DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(getDir(context), UUID.randomUUID().toString())));
            out.writeUTF(task.getClass().getName());
            out.write(parcel.marshall());
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Runs each stored task once more, its bundle marked as from cache, and forgets it; a task
     * that fails again stores itself again.
     */
    @SuppressWarnings("unchecked")
    public static synchronized void runStoredTasks(Context context) {
        for (File file : getDir(context).listFiles()) {
            Parcel parcel = Parcel.obtain();
            try {
                DataInputStream in = new DataInputStream(new FileInputStream(file));
                String className = in.readUTF();
                byte[] data = new byte[in.available()];
                in.readFully(data);
                in.close();
                parcel.unmarshall(data, 0, data.length);
                parcel.setDataPosition(0);
                Bundle b = parcel.readBundle(TaskSerializer.class.getClassLoader());
                b.putBoolean(Task.EXTRA_FROM_CACHE, true);
                Task<Bundle, ?, ?> task = (Task<Bundle, ?, ?>) Class.forName(className).getConstructor(Context.class).newInstance(context);
                task.execute(b);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                parcel.recycle();
                file.delete();
            }
        }
    }
}
