package com.ralrefen.android.Model;

/**
 * One card of the match stack: a user from matchForCall (image, name, call rate as text, country
 * code, live flag, id, age).
 */
public class ItemModel {
    private final String image, name, callRate, location, userId;
    private final int lv, usr_age;

    public ItemModel(String image, String name, String callRate, String location, int lv, String userId, int usr_age) {
        this.image = image;
        this.name = name;
        this.callRate = callRate;
        this.location = location;
        this.lv = lv;
        this.userId = userId;
        this.usr_age = usr_age;
    }

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public String getCallRate() {
        return callRate;
    }

    public String getLocation() {
        return location;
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
