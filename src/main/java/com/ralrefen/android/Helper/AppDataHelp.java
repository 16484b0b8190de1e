/*
 * Stores chat contacts, conversations, messages and purchase records in one SQLite database,
 * moving data in and out as JSONObject and JSONArray values keyed by column names. The helper
 * creates four tables: chat_history and conversations hold per-user profile rows,
 * conversation_messages holds message rows linked to a conversation only by a shared user_id, and
 * store_his holds purchase rows looked up by str_tok. The insert methods for chat_history,
 * conversations and store_his first query for an existing row with the same key and update it
 * instead, so a key stays in one row only while writes go through these methods. Timestamps are
 * Unix seconds from System.currentTimeMillis() / 1000, and list queries return pages of ten
 * ordered by created, newest first. Many methods catch every exception and return an empty result,
 * -1, 0 or nothing instead of throwing.
 */
package com.ralrefen.android.Helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each public method opens the database on its own through getWritableDatabase or
 * getReadableDatabase, so callers need no setup beyond constructing the helper with a Context.
 */
public class AppDataHelp extends SQLiteOpenHelper
{

    public AppDataHelp(Context context)
    {
        // Schema version 4; a device holding an older version gets onUpgrade before the first
        // query, and a fresh install gets onCreate.
        super(context, "cammetDb", null, 4);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // No column has a UNIQUE constraint, so one row per user_id here depends on insertData
        // checking isDataAvailable before inserting.
        String chatHistoryTb = "CREATE  TABLE  IF NOT EXISTS " + "chat_history" + "(" + "id INTEGER PRIMARY KEY," +
                "" + "user_id TEXT," + "" + "name TEXT," +
                "" +  "gender INTEGER," +
                "" +  "age INTEGER," +
                "" + "location TEXT," +
                "" + "image TEXT, " +
                "is_verified INTEGER, " +
                "created INTEGER)";


        // lang defaults to 'en' and is NOT NULL, which lets insertConversation leave it out when
        // the JSON has no "lang" key.
        String conversationTb = "CREATE  TABLE  IF NOT EXISTS " + "conversations" + "(" + "id INTEGER PRIMARY KEY," +
                "" + "user_id TEXT," + "" + "name TEXT," +
                "" +  "gender INTEGER," +
                "" +  "age INTEGER," +
                "" + "location TEXT," +
                "" + "image TEXT," +
                "lang TEXT DEFAULT 'en' NOT NULL," +
                "is_verified INTEGER, " +
                "is_friend INTEGER)";


        // Messages point at a conversation only through user_id; there is no foreign key, so
        // deleting a conversation leaves its messages in place.
        String conversationMsgTb = "CREATE  TABLE  IF NOT EXISTS " + "conversation_messages" + "(" + "id INTEGER PRIMARY KEY," +
                "" + "user_id TEXT," + "" + "send_or_receive INTEGER," +
                "" +  "message_type INTEGER," +
                "" + "real_message_or_path TEXT," +
                "" + "converted_message TEXT," +
                "is_converted INTEGER," +
                "read_status INTEGER," +
                "created INTEGER)";

        // str_tok is the lookup key used by isPurDataAvailable, updatePurData and the duplicate
        // check in both insert methods.
        String str_his = "CREATE  TABLE  IF NOT EXISTS " + "store_his" + "(" + "id INTEGER PRIMARY KEY," +
                "" + "price TEXT," + "" + "buy_pack TEXT," +
                "" +  "str_id TEXT," +
                "" + "str_tok TEXT," +
                "pur_status INTEGER," +
                "created INTEGER)";

        // Every statement uses IF NOT EXISTS, so onUpgrade can call onCreate after dropping only
        // some tables without failing on the ones that remain.
        db.execSQL(chatHistoryTb);
        db.execSQL(conversationTb);
        db.execSQL(conversationMsgTb);
        db.execSQL(str_his);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade from version 3 rebuilds only store_his and keeps contacts, conversations and
        // messages; from any other older version all four tables are dropped, so a 2 to 4 upgrade
        // loses every stored row while a 3 to 4 upgrade loses only purchase rows.
        if ((oldVersion == 3)) {
            db.execSQL("DROP TABLE IF EXISTS "+"store_his");
        }else{
            db.execSQL("DROP TABLE IF EXISTS "+"chat_history");
            db.execSQL("DROP TABLE IF EXISTS "+"conversations");
            db.execSQL("DROP TABLE IF EXISTS "+"conversation_messages");
            db.execSQL("DROP TABLE IF EXISTS "+"store_his");
        }
        // Recreates whatever was dropped; tables kept on the version 3 path are left untouched by
        // the IF NOT EXISTS clauses.
        onCreate(db);
    }

    /**
     * Returns 1 after updating an existing row with the same str_tok, the new row id after an
     * insert, or -1 when a key is missing from the JSON or the database throws; price, buy_pack,
     * str_id, str_tok and pur_status are all required.
     */
    public long insertPurData(JSONObject jsonObject){
        try{
            if (isPurDataAvailable(jsonObject.getString("str_tok"))){
                updatePurData(jsonObject);
                return 1;
            }
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            long created = System.currentTimeMillis() / 1000;

            contentValues.put("price", jsonObject.getString("price"));
            contentValues.put("buy_pack", jsonObject.getString("buy_pack"));
            contentValues.put("str_id", jsonObject.getString("str_id"));
            contentValues.put("str_tok", jsonObject.getString("str_tok"));
            // An incoming pur_status of 0 is stored as 2, and any other value is stored unchanged;
            // for example 0 becomes 2 and triggers the check below, while 1 stays 1 with no check.
            if (jsonObject.getInt("pur_status") == 0){
                contentValues.put("pur_status", 2);
            }else{
                contentValues.put("pur_status", jsonObject.getInt("pur_status"));
            }
            contentValues.put("created", created);
            long insertId =  database.insert("store_his", null, contentValues);

            // Tests the JSON value rather than the stored one, so it fires exactly when 0 was
            // rewritten to 2; the new row id goes to GlobalAppFunc.checkPur as a string together
            // with the token and str_id.
            if (jsonObject.getInt("pur_status") == 0){
                GlobalAppFunc.checkPur(String.valueOf(insertId),jsonObject.getString("str_tok"),jsonObject.getString("str_id"));
            }
            database.close();
            return insertId;
        } catch (Exception e){
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Same duplicate check and insert as insertPurData, except pur_status is written exactly as
     * given and GlobalAppFunc.checkPur is never called.
     */
    public long insertPurDataNetworkFailure(JSONObject jsonObject){
        try{
            if (isPurDataAvailable(jsonObject.getString("str_tok"))){
                updatePurData(jsonObject);
                return 1;
            }
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            long created = System.currentTimeMillis() / 1000;

            contentValues.put("price", jsonObject.getString("price"));
            contentValues.put("buy_pack", jsonObject.getString("buy_pack"));
            contentValues.put("str_id", jsonObject.getString("str_id"));
            contentValues.put("str_tok", jsonObject.getString("str_tok"));
            contentValues.put("pur_status", jsonObject.getInt("pur_status"));
            contentValues.put("created", created);
            long insertId =  database.insert("store_his", null, contentValues);
            database.close();
            return insertId;
        } catch (Exception e){
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Changes only pur_status and created on every row whose str_tok matches; refreshing created
     * moves the row to the top of the next getPurData page.
     */
    public void updatePurData(JSONObject jsonObject){
        try{
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            long created = System.currentTimeMillis() / 1000;

            contentValues.put("pur_status", jsonObject.getInt("pur_status"));
            contentValues.put("created", created);

            database.update("store_his", contentValues, "str_tok = ?", new String[]{jsonObject.getString("str_tok")});
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same update as updatePurData but matches on the row id, which the JSON must carry under
     * "id".
     */
    public void updatePurDataById(JSONObject jsonObject){
        try{
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            long created = System.currentTimeMillis() / 1000;

            contentValues.put("pur_status", jsonObject.getInt("pur_status"));
            contentValues.put("created", created);

            database.update("store_his", contentValues, "id = ?", new String[]{jsonObject.getString("id")});
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The argument is compared with str_tok, not with the id column; the method returns true when
     * one or more rows match.
     */
    public boolean isPurDataAvailable(String id) {
        int total =0;
        String query;
        query = "select * from " + "store_his" + " where " + "str_tok" + "=?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(id)});
        if(cursor != null)
        {
            total = cursor.getCount();
            cursor.close();
        }
        return total>0;
    }

    /**
     * pos is a 1-based page number: offset = (pos - 1) * 10, so pos 1 gives LIMIT 0,10 and pos 3
     * gives LIMIT 20,10, that is rows 21 to 30 in newest-first order.
     */
    public JSONArray getPurData(int pos)
    {
        JSONArray jsonArray = new JSONArray();
        int offset = (pos-1)*10;
        try {

            String sql  = "SELECT * FROM "+"store_his" +" ORDER BY created DESC LIMIT "+offset+",10";
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(sql,null);

            if(cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("id", cursor.getInt(cursor.getColumnIndex("id")));
                        jsonObject.put("price", cursor.getString(cursor.getColumnIndex("price")));
                        jsonObject.put("str_id", cursor.getString(cursor.getColumnIndex("str_id")));
                        jsonObject.put("str_tok",cursor.getString(cursor.getColumnIndex("str_tok")));
                        jsonObject.put("pur_status", cursor.getInt(cursor.getColumnIndex("pur_status")));
                        jsonObject.put("buy_pack", cursor.getString(cursor.getColumnIndex("buy_pack")));
                        // created is read with getString, so the JSON holds the seconds value as a
                        // string, unlike the int read in getAllConversations.
                        jsonObject.put("created", cursor.getString(cursor.getColumnIndex("created")));
                        jsonArray.put(jsonObject);

                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonArray;
    }

    /**
     * Returns 1 when an existing user_id row was updated, -1 when a required key is missing or an
     * exception is thrown, and 0 after the insert path, whatever database.insert returned.
     */
    public int insertData(JSONObject jsonObject){

        try{
            if (isDataAvailable(jsonObject.getString("user_id"))){
                updateData(jsonObject);
                return 1;
            }
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            long created = System.currentTimeMillis() / 1000;

            contentValues.put("user_id", jsonObject.getString("user_id"));
            contentValues.put("name", jsonObject.getString("name"));
            contentValues.put("gender", jsonObject.getInt("gender"));
            contentValues.put("age", jsonObject.getInt("age"));
            contentValues.put("location", jsonObject.getString("location"));
            contentValues.put("image", jsonObject.getString("image"));
            contentValues.put("is_verified", jsonObject.getInt("is_verified"));
            contentValues.put("created", created);

            database.insert("chat_history", null, contentValues);
            database.close();
        } catch (Exception e){
            return -1;
        }

        return 0;
    }

    public boolean isDataAvailable(String id) {
        int total =0;
        String query;
        query = "select * from " + "chat_history" + " where " + "user_id" + "=?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(id)});
        if(cursor != null)
        {
            total = cursor.getCount();
            cursor.close();
        }
        return total>0;
    }

    /**
     * Overwrites every profile column except gender and user_id, and resets created to now, which
     * puts the user first in the next getAllData page.
     */
    private void updateData(JSONObject jsonObject){
        try{
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            long created = System.currentTimeMillis() / 1000;

            contentValues.put("name", jsonObject.getString("name"));
            contentValues.put("age", jsonObject.getInt("age"));
            contentValues.put("location", jsonObject.getString("location"));
            contentValues.put("image", jsonObject.getString("image"));
            contentValues.put("is_verified", jsonObject.getInt("is_verified"));
            contentValues.put("created", created);

            database.update("chat_history", contentValues, "user_id = ?", new String[]{jsonObject.getString("user_id")});
        } catch (Exception e){}
    }

    /**
     * Removes only the chat_history row; the same user's conversation and messages stay where they
     * are.
     */
    public void deleteList(String user_id){
        SQLiteDatabase database = this.getWritableDatabase();
        database.delete("chat_history", "user_id = ?", new String[]{user_id});
    }

    /**
     * Same ten-row paging as getPurData, where page 2 starts at offset 10; gender and age are read
     * as strings, so they appear as strings in the JSON even though the columns are INTEGER.
     */
    public JSONArray getAllData(int pos)
    {
        JSONArray jsonArray = new JSONArray();
        int offset = (pos-1)*10;
        try {

            String sql  = "SELECT * FROM "+"chat_history" +" ORDER BY created DESC LIMIT "+offset+",10";
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(sql,null);

            if(cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("id", cursor.getInt(cursor.getColumnIndex("id")));
                        jsonObject.put("user_id", cursor.getString(cursor.getColumnIndex("user_id")));
                        jsonObject.put("name", cursor.getString(cursor.getColumnIndex("name")));
                        jsonObject.put("gender", cursor.getString(cursor.getColumnIndex("gender")));
                        jsonObject.put("age", cursor.getString(cursor.getColumnIndex("age")));
                        jsonObject.put("location", cursor.getString(cursor.getColumnIndex("location")));
                        jsonObject.put("image", cursor.getString(cursor.getColumnIndex("image")));
                        jsonObject.put("is_verified", cursor.getInt(cursor.getColumnIndex("is_verified")));
                        jsonObject.put("created", cursor.getString(cursor.getColumnIndex("created")));
                        jsonArray.put(jsonObject);

                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
        }

        return jsonArray;
    }

    /**
     * Returns 1 after updating an existing conversation, 0 after the insert path and -1 on any
     * exception; conversations has no created column, so nothing time-based is written here.
     */
    public int insertConversation(JSONObject jsonObject){

        try{
            if (isConversationAvailable(jsonObject.getString("user_id"))){
                updateConversation(jsonObject);
                return 1;
            }
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();

            contentValues.put("user_id", jsonObject.getString("user_id"));
            contentValues.put("name", jsonObject.getString("name"));
            contentValues.put("gender", jsonObject.getInt("gender"));
            contentValues.put("age", jsonObject.getInt("age"));
            contentValues.put("location", jsonObject.getString("location"));
            contentValues.put("image", jsonObject.getString("image"));
            contentValues.put("is_verified", jsonObject.getInt("is_verified"));
            contentValues.put("is_friend", jsonObject.getInt("is_friend"));
            if (jsonObject.has("lang")){
                contentValues.put("lang", jsonObject.getString("lang"));
            }

            database.insert("conversations", null, contentValues);
            database.close();
        } catch (Exception e){
            return -1;
        }

        return 0;
    }

    public boolean isConversationAvailable(String id) {
        int total =0;
        String query;
        query = "select * from " + "conversations" + " where " + "user_id" + "=?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(id)});
        if(cursor != null)
        {
            total = cursor.getCount();
            cursor.close();
        }
        return total>0;
    }

    /**
     * lang is overwritten only when the JSON has a "lang" key, so an update without it keeps the
     * stored language; gender is never changed by this update.
     */
    private void updateConversation(JSONObject jsonObject){
        try{
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();

            contentValues.put("name", jsonObject.getString("name"));
            contentValues.put("age", jsonObject.getInt("age"));
            contentValues.put("location", jsonObject.getString("location"));
            contentValues.put("image", jsonObject.getString("image"));
            contentValues.put("is_verified", jsonObject.getInt("is_verified"));
            if (jsonObject.has("lang")){
                contentValues.put("lang", jsonObject.getString("lang"));
            }
            contentValues.put("is_friend", jsonObject.getInt("is_friend"));

            database.update("conversations", contentValues, "user_id = ?", new String[]{jsonObject.getString("user_id")});
        } catch (Exception e){}
    }

    /**
     * Touches only is_friend, so the stored profile fields stay as they were.
     */
    public void updateFriendShip(String user_id, int is_friend){
        try{
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("is_friend", is_friend);
            database.update("conversations", contentValues, "user_id = ?", new String[]{user_id});
        } catch (Exception e){}
    }

    /**
     * Removes only the conversations row; because getAllConversations uses an inner join, that
     * user drops out of the conversation list even while their messages remain.
     */
    public void deleteConversation(String user_id){
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        database.delete("conversations", "user_id = ?", new String[]{user_id});
    }

    /**
     * Returns an empty array when the user_id has no conversation or anything throws; otherwise it
     * holds one JSON object per matching row, with gender, age and lang included.
     */
    public JSONArray selectConversation(JSONObject jsonObject)
    {
        JSONArray jsonArray = new JSONArray();

        try {
            if (isConversationAvailable(jsonObject.getString("user_id"))){

                String sql  = "SELECT * FROM "+"conversations" +" WHERE user_id=?";
                SQLiteDatabase db = this.getWritableDatabase();
                Cursor cursor = db.rawQuery(sql,new String[]{jsonObject.getString("user_id")});

                if(cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            JSONObject jsonObject1 = new JSONObject();
                            jsonObject1.put("user_id", cursor.getString(cursor.getColumnIndex("user_id")));
                            jsonObject1.put("name", cursor.getString(cursor.getColumnIndex("name")));
                            jsonObject1.put("gender", cursor.getInt(cursor.getColumnIndex("gender")));
                            jsonObject1.put("age", cursor.getInt(cursor.getColumnIndex("age")));
                            jsonObject1.put("location", cursor.getString(cursor.getColumnIndex("location")));
                            jsonObject1.put("image", cursor.getString(cursor.getColumnIndex("image")));
                            jsonObject1.put("is_verified", cursor.getInt(cursor.getColumnIndex("is_verified")));
                            jsonObject1.put("is_friend", cursor.getInt(cursor.getColumnIndex("is_friend")));
                            jsonObject1.put("lang", cursor.getString(cursor.getColumnIndex("lang")));

                            jsonArray.put(jsonObject1);

                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
                db.close();
            }
        } catch (Exception e) {
        }

        return jsonArray;
    }

    /**
     * Returns an object with "conv", the page of conversation rows, and "convId", the matching
     * user_ids in the same order; with no rows both keys are absent and the object is empty.
     */
    public JSONObject getAllConversations(int pos)
    {
        JSONArray jsonArray = new JSONArray();
        JSONArray jsonArray1 = new JSONArray();
        JSONObject jsonObject1 = new JSONObject();

        int offset = (pos-1)*10;
        // The inner query groups messages by user_id and counts unread ones with CASE, which
        // yields NULL for read rows so COUNT skips them; SQLite fills the bare columns from the
        // row holding MAX(id), the newest message, and the inner join leaves out users without a
        // conversations row.
        try {

            // Latest message and unread count per user, joined with the conversation's user data
            String sql  = "SELECT " +
                    "`conversation_messages_group`.`unread_count`, `conversation_messages_group`.`send_or_receive`, `conversation_messages_group`.`message_type`, `conversation_messages_group`.`real_message_or_path`, `conversation_messages_group`.`converted_message`, `conversation_messages_group`.`is_converted`, `conversation_messages_group`.`read_status`, `conversation_messages_group`.`created`, `conversations`.* " +
                    "FROM (SELECT *, COUNT(CASE WHEN read_status=0 THEN 1 END) AS `unread_count`, MAX(`id`) AS `max_id` " +
                    "FROM  `conversation_messages` " +
                    "GROUP BY `user_id`) AS `conversation_messages_group` " +
                    "INNER JOIN `conversations` ON `conversation_messages_group`.`user_id`=`conversations`.`user_id` ORDER BY conversation_messages_group.created DESC LIMIT "+offset+",10";

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(sql,null);

            if(cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        JSONObject jsonObject = new JSONObject();
                        // id and user_id come from conversations.*, because the grouped subquery's
                        // id is not selected, so this id is the conversation row id and not a
                        // message id.
                        jsonObject.put("id", cursor.getInt(cursor.getColumnIndex("id")));
                        jsonObject.put("user_id", cursor.getString(cursor.getColumnIndex("user_id")));
                        jsonObject.put("name", cursor.getString(cursor.getColumnIndex("name")));
                        jsonObject.put("gender", cursor.getString(cursor.getColumnIndex("gender")));
                        jsonObject.put("age", cursor.getString(cursor.getColumnIndex("age")));
                        jsonObject.put("location", cursor.getString(cursor.getColumnIndex("location")));
                        jsonObject.put("image", cursor.getString(cursor.getColumnIndex("image")));
                        jsonObject.put("is_verified", cursor.getInt(cursor.getColumnIndex("is_verified")));
                        // Written as 0 for every row here; no table has a matching column.
                        jsonObject.put("is_on", 0);
                        // Null fallbacks give message_type 0, an empty message, is_converted 0 and
                        // read_status 1, so a missing value reads as an already-read message.
                        jsonObject.put("message_type", cursor.isNull(cursor.getColumnIndex("message_type")) ? 0 : cursor.getInt(cursor.getColumnIndex("message_type")));
                        jsonObject.put("real_message_or_path", cursor.isNull(cursor.getColumnIndex("real_message_or_path")) ? "" : cursor.getString(cursor.getColumnIndex("real_message_or_path")));
                        jsonObject.put("is_converted", cursor.isNull(cursor.getColumnIndex("is_converted")) ? 0 : cursor.getInt(cursor.getColumnIndex("is_converted")));
                        jsonObject.put("read_status", cursor.isNull(cursor.getColumnIndex("read_status")) ? 1 : cursor.getInt(cursor.getColumnIndex("read_status")));
                        jsonObject.put("unread_count", cursor.getInt(cursor.getColumnIndex("unread_count")));
                        // This created is the newest message's time, since conversations has no
                        // created column of its own; the same column drives the descending sort.
                        jsonObject.put("created", cursor.getInt(cursor.getColumnIndex("created")));
                        jsonArray.put(jsonObject);

                        jsonArray1.put(cursor.getString(cursor.getColumnIndex("user_id")));

                        // Both keys are put again on every pass with the same growing arrays, so
                        // the final object holds every row of the page.
                        jsonObject1.put("conv", jsonArray);
                        jsonObject1.put("convId", jsonArray1);

                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
        }

        return jsonObject1;
    }

    /**
     * Returns the new row id, or -1 when any required key is missing or the database throws;
     * read_status comes from the caller, so an incoming message stored with 0 adds to
     * unreadMessage and to the conversation's unread_count.
     */
    public long insertMessage(JSONObject jsonObject){

        try{
            long created = System.currentTimeMillis() / 1000;
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();

            contentValues.put("user_id", jsonObject.getString("user_id"));
            contentValues.put("send_or_receive", jsonObject.getInt("send_or_receive"));
            contentValues.put("message_type", jsonObject.getInt("message_type"));
            contentValues.put("real_message_or_path", jsonObject.getString("real_message_or_path"));
            contentValues.put("converted_message", jsonObject.getString("converted_message"));
            contentValues.put("is_converted", jsonObject.getInt("is_converted"));
            contentValues.put("read_status", jsonObject.getInt("read_status"));
            contentValues.put("created", created);

            long l = database.insert("conversation_messages", null, contentValues);
            database.close();
            return l;
        } catch (Exception e){
            return -1;
        }
    }

    /**
     * Counts every unread message across all users. The cursor is closed after counting.
     */
    public int unreadMessage(){
        int cntMsg = 0;
        try{
            String sql = "SELECT * FROM conversation_messages WHERE read_status=0";
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(sql,null);
            // Any exception leaves the count at 0, so callers cannot tell a failure from having
            // nothing unread.
            cntMsg = cursor.getCount();
            cursor.close();
        } catch (Exception e){}

        return cntMsg;
    }

    /**
     * Counts every message for the user, read or unread, and returns 0 on failure as well as when
     * the user has none.
     */
    public int cntMessage(String userId){
        int cntMsg = 0;
        try{
            String sql = "SELECT * FROM conversation_messages WHERE user_id=?";
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(sql,new String[]{String.valueOf(userId)});
            cntMsg = cursor.getCount();
            cursor.close();
        } catch (Exception e){}

        return cntMsg;
    }

    /**
     * Replaces the stored message text or path of one row, for example the row id returned by
     * insertMessage.
     */
    public void updateMessage(long id, String fileName){
        try{
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("real_message_or_path", fileName);
            database.update("conversation_messages", contentValues, "id = ?", new String[]{String.valueOf(id)});
        } catch (Exception e){}
    }

    /**
     * Deletes one message by row id; the int is placed directly into the SQL text, and no
     * exception is caught here.
     */
    public void deleteMessage(int msgId){
        String sql = "DELETE FROM conversation_messages WHERE id="+msgId;
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(sql);
    }

    /**
     * Removes every message for the user and leaves the conversation row in place, the same effect
     * as clearChatConverstion.
     */
    public void deleteMessageForUser(String userId){
        String sql = "DELETE FROM conversation_messages WHERE user_id=?";
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(sql, new Object[]{String.valueOf(userId)});
    }

    /**
     * Marks every message of the user as read, not only the rows a caller just fetched.
     */
    private void updateReadStatus(String user_id){
        try{
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("read_status", 1);
            database.update("conversation_messages", contentValues, "user_id = ?", new String[]{user_id});
        } catch (Exception e){}
    }

    /**
     * Sets converted_message for one row by its id, given as a string; is_converted is left as it
     * was.
     */
    public void updateConMsg(String id, String ConMsg){
        try{
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("converted_message", ConMsg);
            database.update("conversation_messages", contentValues, "id = ?", new String[]{id});
        } catch (Exception e){}
    }

    /**
     * With limit 0 or less it returns all of the user's messages; with a positive limit it skips
     * message_type 1 and stops after limit rows; send_or_receive 0 puts myImg under "name" and any
     * other value puts myName.
     */
    public JSONArray getAllMessagesByUser(String myName, String myImg, String user_id, int limit)
    {
        JSONArray jsonArray = new JSONArray();
        try {
            String sql = "SELECT * FROM conversation_messages WHERE user_id=?";
            if (limit > 0){
                sql = "SELECT * FROM conversation_messages WHERE user_id=? AND message_type!=1 LIMIT "+limit;
            }
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(sql,new String[]{String.valueOf(user_id)});

            if(cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        JSONObject jsonObject = new JSONObject();

                        if (cursor.getInt(cursor.getColumnIndex("send_or_receive")) == 0){
                            jsonObject.put("name", myImg);
                        } else {
                            jsonObject.put("name", myName);
                        }
                        jsonObject.put("id", cursor.getInt(cursor.getColumnIndex("id")));
                        jsonObject.put("type", cursor.getInt(cursor.getColumnIndex("send_or_receive")));
                        jsonObject.put("message_type", cursor.getInt(cursor.getColumnIndex("message_type")));
                        jsonObject.put("message", cursor.getString(cursor.getColumnIndex("real_message_or_path")));
                        jsonObject.put("converted_message", cursor.getString(cursor.getColumnIndex("converted_message")));
                        jsonObject.put("is_converted", cursor.getInt(cursor.getColumnIndex("is_converted")));
                        jsonObject.put("read_status", cursor.getInt(cursor.getColumnIndex("read_status")));
                        jsonObject.put("created", cursor.getInt(cursor.getColumnIndex("created")));
                        jsonArray.put(jsonObject);

                    } while (cursor.moveToNext());
                }
                // Runs after the rows are read and whenever the cursor is non-null, so even a
                // limited fetch marks all of the user's messages read and lowers unreadMessage and
                // unread_count.
                updateReadStatus(user_id);
                cursor.close();
            }
        } catch (Exception e) {
        }

        return jsonArray;
    }

    /**
     * Deletes all rows from the four tables but keeps the schema, so the helper stays usable
     * without another onCreate.
     */
    public void clear(){
        SQLiteDatabase database = this.getWritableDatabase();
        database.execSQL("delete from "+"conversations");
        database.execSQL("delete from "+"conversation_messages");
        database.execSQL("delete from "+"chat_history");
        database.execSQL("delete from "+"store_his");
    }

    /**
     * Removes all of one user's messages; the conversation and chat_history rows for that user are
     * kept.
     */
    public void clearChatConverstion(String user_id){
        SQLiteDatabase database = this.getWritableDatabase();
        database.execSQL("DELETE FROM conversation_messages WHERE user_id=?", new Object[]{String.valueOf(user_id)});
    }
}
