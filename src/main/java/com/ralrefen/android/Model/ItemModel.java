package com.ralrefen.android.Model;

/**
 * One card of the match stack: a user from matchForCall (image, name, call rate as text, country
 * code, live flag, id, age).
 */
public class ItemModel {
    private final String image, nama, usia, kota, userId;
    private final int lv, usr_age;

    public ItemModel(String image, String nama, String usia, String kota, int lv, String userId, int usr_age) {
        this.image = image;
        this.nama = nama;
        this.usia = usia;
        this.kota = kota;
        this.lv = lv;
        this.userId = userId;
        this.usr_age = usr_age;
    }

    public String getImage() {
        return image;
    }

    public String getNama() {
        return nama;
    }

    public String getUsia() {
        return usia;
    }

    public String getKota() {
        return kota;
    }

    public int getLv() {
        return lv;
    }

    public String getUserId() {
        return userId;
    }

    public int getUsr_age() {
        return usr_age;
    }
}
