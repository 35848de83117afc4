/*
 * Stores ExtraPackage rows in a single SQLite table keyed by package id. putPackage inserts or
 * replaces a whole row, getPackages rebuilds every row sorted by position, updateDownloadedState
 * copies one stored flag onto a package in memory, and clear empties the table. The methods are
 * synchronized on the helper, so calls from background tasks and the main thread run one at a
 * time.
 */
package com.galtalix.libserver;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The extra packages last received from the server, kept in SQLite so that the list can be given
 * when the server cannot be reached.
 */
public class PackagesDb extends SQLiteOpenHelper {
    private static final String TABLE = "packages";

    public PackagesDb(Context context) {
        super(context, "packages.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order matches the indexes 0 to 13 that getPackages reads. assets holds the
        // asset names joined by newlines.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY, title TEXT, description TEXT, price REAL,"
                + " thumbnail TEXT, minAppVer INTEGER, version INTEGER, payType TEXT, packageName TEXT,"
                + " packageEan TEXT, purchased INTEGER, downloaded INTEGER, position INTEGER, assets TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized ArrayList<ExtraPackage> getPackages() {
        ArrayList<ExtraPackage> packages = new ArrayList<ExtraPackage>();
        // Null columns select every column in table order, which the index-based reads below rely
        // on.
        Cursor c = getReadableDatabase().query(TABLE, null, null, null, null, null, "position");
        while (c.moveToNext()) {
            ExtraPackage pkg = new ExtraPackage(c.getLong(0), c.getString(1), c.getString(2), c.getDouble(3),
                    c.getString(4), c.getInt(5), c.getInt(6), ExtraPackage.PayType.valueOf(c.getString(7)),
                    c.getString(8), c.getString(9), c.getInt(10) != 0, c.getInt(11) != 0, c.getInt(12));
            // An empty assets string means there are no assets; splitting "" would add one empty
            // name. Example: "a.png\nb.png" gives two entries.
            if (!c.getString(13).isEmpty()) {
                pkg.assetsList.addAll(Arrays.asList(c.getString(13).split("\n")));
            }
            packages.add(pkg);
        }
        c.close();
        return packages;
    }

    public synchronized void putPackage(ExtraPackage pkg) {
        ContentValues values = new ContentValues();
        values.put("id", pkg.id);
        values.put("title", pkg.title);
        values.put("description", pkg.description);
        values.put("price", pkg.price);
        values.put("thumbnail", pkg.thumbnail);
        values.put("minAppVer", pkg.minAppVer);
        values.put("version", pkg.version);
        values.put("payType", pkg.payType.name());
        values.put("packageName", pkg.packageName);
        values.put("packageEan", pkg.packageEan);
        // SQLite stores the booleans as 1 or 0, and getPackages reads them back with getInt != 0.
        values.put("purchased", pkg.purchased);
        values.put("downloaded", pkg.downloaded);
        values.put("position", pkg.position);
        values.put("assets", TextUtils.join("\n", pkg.assetsList));
        // CONFLICT_REPLACE removes any row with the same id first, so storing a package again
        // updates it in place.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void clear() {
        getWritableDatabase().delete(TABLE, null, null);
    }

    /** Sets the package's downloaded state to what the database holds for its id. */
    public synchronized void updateDownloadedState(ExtraPackage pkg) {
        Cursor c = getReadableDatabase().query(TABLE, new String[] {"downloaded"}, "id = ?",
                new String[] {String.valueOf(pkg.id)}, null, null, null);
        // If no row has this id, pkg keeps its current downloaded value.
        if (c.moveToFirst()) {
            pkg.downloaded = c.getInt(0) != 0;
        }
        c.close();
    }
}
