// Stand-in for org.jcodings.util.ArrayReader (jcodings 1.0.58) with the Android setAssetManager(AssetManager) that LuaEditorSupport calls; it replaces the jar's class whole.
package org.jcodings.util;

import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jcodings.exception.InternalException;

public class ArrayReader {
    private static volatile AssetManager assetManager;

    /**
     * Once set, the tables are read from the app's assets (tables/NAME.bin); a table that is not
     * among the assets is read from the class path, as jcodings does.
     */
    public static void setAssetManager(AssetManager assets) {
        assetManager = assets;
    }

    public static DataInputStream openStream(String name) {
        String entry = "/tables/" + name + ".bin";
        InputStream is = null;
        AssetManager assets = assetManager;
        // Until setAssetManager is called the field is null and only the class-path lookup runs,
        // which is all jcodings' own ArrayReader does. The asset name drops the leading slash
        // because AssetManager.open takes paths relative to the assets root, and an asset that
        // fails to open falls through to the class path.
        if (assets != null) {
            try {
                is = assets.open(entry.substring(1));
            } catch (IOException e) {
                is = null;
            }
        }
        if (is == null) is = ArrayReader.class.getResourceAsStream(entry);
        if (is == null) throw new InternalException("entry: " + entry + " not found");
        return new DataInputStream(new BufferedInputStream(is));
    }

    public static byte[] readByteArray(String name) {
        try {
            DataInputStream dis = openStream(name);
            int size = dis.readInt();
            byte[] bytes = new byte[size];
            for (int i = 0; i < size; i++) bytes[i] = dis.readByte();
            checkAvailable(dis, name);
            dis.close();
            return bytes;
        } catch (IOException e) {
            decorate(e, name);
            return null;
        }
    }

    public static int[] readIntArray(String name) {
        try {
            DataInputStream dis = openStream(name);
            int size = dis.readInt();
            int[] ints = new int[size];
            for (int i = 0; i < size; i++) ints[i] = dis.readInt();
            checkAvailable(dis, name);
            dis.close();
            return ints;
        } catch (IOException e) {
            decorate(e, name);
            return null;
        }
    }

    public static int[][] readNestedIntArray(String name) {
        try {
            DataInputStream dis = openStream(name);
            int size = dis.readInt();
            int[][] ints = new int[size][];
            for (int i = 0; i < size; i++) {
                int n = dis.readInt();
                int[] row = new int[n];
                ints[i] = row;
                for (int j = 0; j < n; j++) row[j] = dis.readInt();
            }
            checkAvailable(dis, name);
            dis.close();
            return ints;
        } catch (IOException e) {
            decorate(e, name);
            return null;
        }
    }

    static void checkAvailable(DataInputStream dis, String name) throws IOException {
        if (dis.available() != 0) {
            throw new InternalException("length mismatch for table: " + name + " (" + dis.available() + " left)");
        }
    }

    static void decorate(IOException e, String name) {
        throw new InternalException("problem reading table: " + name + ": " + e);
    }
}
