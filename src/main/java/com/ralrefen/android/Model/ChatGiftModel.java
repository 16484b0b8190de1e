package com.ralrefen.android.Model;

/**
 * One gift of the chat gift panel: the gift id as the server knows it (GIFT_LIST "id"), its
 * drawable and its price in coins (GIFT_LIST "c").
 */
public class ChatGiftModel {
    private final String id;
    private final int imageRes;
    private final int coins;

    public ChatGiftModel(String id, int imageRes, int coins) {
        this.id = id;
        this.imageRes = imageRes;
        this.coins = coins;
    }

    public String getId() {
        return id;
    }

    public int getImageRes() {
        return imageRes;
    }

    public int getCoins() {
        return coins;
    }

    public interface GiftListener {
        void onGiftClickListener(ChatGiftModel gift);
    }
}
