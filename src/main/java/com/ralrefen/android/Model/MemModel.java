package com.ralrefen.android.Model;

/**
 * One VIP plan from the sign-in reply's "mem_plans": Play product id, price text, title, length in
 * days.
 */
public class MemModel {
    private final String transaction_id, price, title;
    private final int days;

    public MemModel(String transaction_id, String price, String title, int days) {
        this.transaction_id = transaction_id;
        this.price = price;
        this.title = title;
        this.days = days;
    }

    public String getTransaction_id() {
        return transaction_id;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public int getDays() {
        return days;
    }
}
