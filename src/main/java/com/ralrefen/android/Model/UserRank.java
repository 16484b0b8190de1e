/*
 * Holds one conversation partner and the latest message exchanged with them, as values set once
 * through the full constructor.
 */
package com.ralrefen.android.Model;

/**
 * One row of the conversations list: the partner and the last message with it. The no-argument
 * form is the list's "loading more" placeholder.
 */
public class UserRank {
    /**
     * Age is kept as text, as given, not as a number.
     */
    private String id, name, image, age, location, realMsg, gender;
    private int is_on, is_veri, read_status, msg_type, is_created, unread_cnt;

    /**
     * Every String stays null and every int 0, so the placeholder's getters return null or 0.
     */
    public UserRank() {
    }

    public UserRank(String id, String name, String image, String age, String location, int is_on,
                    int is_veri, int read_status, int msg_type, String realMsg, int is_created,
                    String gender, int unread_cnt) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.age = age;
        this.location = location;
        this.is_on = is_on;
        this.is_veri = is_veri;
        this.read_status = read_status;
        this.msg_type = msg_type;
        this.realMsg = realMsg;
        this.is_created = is_created;
        this.gender = gender;
        this.unread_cnt = unread_cnt;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getAge() {
        return age;
    }

    public String getLocation() {
        return location;
    }

    public int getIs_on() {
        return is_on;
    }

    /**
     * This is the only setter: the online flag is the one value that can change after
     * construction.
     */
    public void setIs_on(int is_on) {
        this.is_on = is_on;
    }

    public int getIs_veri() {
        return is_veri;
    }

    public int getMsg_type() {
        return msg_type;
    }

    public String getRealMsg() {
        return realMsg;
    }

    public int getIs_created() {
        return is_created;
    }

    public String getGender() {
        return gender;
    }

    public int getUnread_cnt() {
        return unread_cnt;
    }
}
