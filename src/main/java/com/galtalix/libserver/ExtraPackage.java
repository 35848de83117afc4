/*
 * Carries one server package between components as a Parcelable. writeToParcel and CREATOR must
 * read and write the fields in the same order, with assetsList last. PackagesDb maps the same
 * fields to table columns.
 */
package com.galtalix.libserver;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * An extra package of the game that the server offers, as GetPackagesTask reads it.
 */
public class ExtraPackage implements Parcelable {

    public static enum PayType {PayPal, Free};

    public long id;
    public String title;
    public String description;
    public double price;
    public String thumbnail;
    public int minAppVer;
    public int version;
    public PayType payType;
    public String packageName;
    public String packageEan;
    public boolean purchased;
    public boolean downloaded;
    public int position;
    /**
     * Starts empty rather than null, so CREATOR can fill it with readStringList and PackagesDb can
     * call addAll on it.
     */
    public ArrayList<String> assetsList = new ArrayList<String>();

    public ExtraPackage(long id, String title, String description, double price, String thumbnail, int minAppVer,
                        int version, PayType payType, String packageName, String packageEan, boolean purchased,
                        boolean downloaded, int position) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.price = price;
        this.thumbnail = thumbnail;
        this.minAppVer = minAppVer;
        this.version = version;
        this.payType = payType;
        this.packageName = packageName;
        this.packageEan = packageEan;
        this.purchased = purchased;
        this.downloaded = downloaded;
        this.position = position;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeDouble(price);
        dest.writeString(thumbnail);
        dest.writeInt(minAppVer);
        dest.writeInt(version);
        // The pay type is sent by its name and read back with valueOf, so the constant names must
        // match on both sides.
        dest.writeString(payType.name());
        dest.writeString(packageName);
        dest.writeString(packageEan);
        // Booleans are sent as the ints 1 or 0, and any non-zero int reads back as true.
        dest.writeInt(purchased ? 1 : 0);
        dest.writeInt(downloaded ? 1 : 0);
        dest.writeInt(position);
        dest.writeStringList(assetsList);
    }

    public static final Parcelable.Creator<ExtraPackage> CREATOR = new Parcelable.Creator<ExtraPackage>() {
        @Override
        public ExtraPackage createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the constructor's parameter order must
            // match the order writeToParcel writes in.
            ExtraPackage pkg = new ExtraPackage(in.readLong(), in.readString(), in.readString(), in.readDouble(),
                    in.readString(), in.readInt(), in.readInt(), PayType.valueOf(in.readString()), in.readString(),
                    in.readString(), in.readInt() != 0, in.readInt() != 0, in.readInt());
            // The list was written last, so it is read after the constructor has consumed every
            // other field.
            in.readStringList(pkg.assetsList);
            return pkg;
        }

        @Override
        public ExtraPackage[] newArray(int size) {
            return new ExtraPackage[size];
        }
    };

    @Override
    public String toString() {
        // Example output: "5 Forest PayPal 1.99 purchased". The suffix appears only when the
        // package is purchased.
        return id + " " + title + " " + payType + " " + price + (purchased ? " purchased" : "");
    }
}
