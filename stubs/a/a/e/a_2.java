/*
 * Stand-in for the wrapper's RecordStore (a.a.e.a_2, the J2ME rms RecordStore of the maker's J2ME-on-Android
 * wrapper): named stores of records numbered from 1, one file per store, files/rms/<name> in the app's files dir:
 * an int count, then each record as an int length and its bytes. Every change is written at once.
 */
package a.a.e;

import com.solsatra.android.wrapper.WrapperUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class a_2 {
    private final File file;
    private final List<byte[]> records = new ArrayList<>();

    private a_2(File file) {
        this.file = file;
    }

    private static File fileOf(String name) {
        return new File(new File(WrapperUtils.getContext().getFilesDir(), "rms"), name);
    }

    /** Opens the store; a missing one is created when create is set, else FileNotFoundException. */
    public static a_2 openRecordStore(String name, boolean create) throws IOException {
        a_2 store = new a_2(fileOf(name));
        if (store.file.exists()) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(store.file))) {
                for (int n = in.readInt(); n > 0; n--) {
                    byte[] record = new byte[in.readInt()];
                    in.readFully(record);
                    store.records.add(record);
                }
            }
        } else if (create) {
            store.save();
        } else {
            throw new FileNotFoundException(name);
        }
        return store;
    }

    /** deleteRecordStore: FileNotFoundException when there is no such store. */
    public static void de(String name) throws IOException {
        if (!fileOf(name).delete()) {
            throw new FileNotFoundException(name);
        }
    }

    public int getNumRecords() {
        return records.size();
    }

    public byte[] getRecord(int id) {
        return records.get(id - 1).clone();
    }

    /** Appends a record; returns its id. */
    public int addRecord(byte[] data, int offset, int length) throws IOException {
        records.add(Arrays.copyOfRange(data, offset, offset + length));
        save();
        return records.size();
    }

    public void setRecord(int id, byte[] data, int offset, int length) throws IOException {
        records.set(id - 1, Arrays.copyOfRange(data, offset, offset + length));
        save();
    }

    private void save() throws IOException {
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(records.size());
            for (byte[] record : records) {
                out.writeInt(record.length);
                out.write(record);
            }
        }
    }
}
