/*
 * Tests the coin store, the discount store, purchase history and VIP plans against the test
 * server, playing both payment services itself. The nested Play class binds as Google Play's
 * billing service and puts its public key both in the app's billing library and in the server
 * settings; pay then answers the purchase screen with a purchase signed by its private key.
 * Razorpay's checkout is answered by handing the discount store a result that carries a payment
 * id. Results arrive asynchronously, so the helpers wait with until for lists, dialogs, toasts and
 * restore requests. Because the server outlives a test, @Before removes str_method before each
 * test.
 */
package com.ralrefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.IInAppBillingService;
import com.ralrefen.android.Activity.AppOtheStrActivity;
import com.ralrefen.android.Activity.AppOtherStrActivity;
import com.ralrefen.android.Activity.AppStrActivity;
import com.ralrefen.android.Activity.AppSubsVipActivity;
import com.ralrefen.android.Activity.AppUsrActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.PurchaseVerifier;

import java.lang.reflect.Method;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** Coin store, discount store, purchase history and restore, VIP plans. */
public class StoreTest extends AppTest {

    /** The server outlives a test: the discount store pays through Razorpay unless a test says. */
    @Before
    public void razorpayMethod() {
        server.store.settings.remove("str_method");
    }

    @Test
    public void coinStoreSellsPacksAndOffersOnlyToTheEligible() throws Exception {
        // Play is built before the store opens so that the app binds to it. Without it, as in
        // withoutPlayStoreAPurchaseFails, a purchase fails.
        Play play = new Play(server.store.settings);
        AppUsrActivity main = signedIn(new JSONObject().put("coins", 70));
        // The store shows 75, not the 70 from sign-in, so it reads the balance from the server
        // when it opens.
        server.store.addCoins(me.getString("user_id"), 5); // earned since sign-in
        AppStrActivity str = store(main);
        assertEquals("75", text(str, R.id.coins_balance));
        assertEquals("0.99 USD", text(row(str, 1), R.id.item_price));
        // Row 0 is the daily offer pack, and row 1 is a regular pack priced 0.99 USD.
        assertEquals("Daily Offer", text(row(str, 0), R.id.offer_message));
        row(str, 0).findViewById(R.id.purchase_click).performClick();
        inDialog(R.id.btn_buy_coin).performClick();
        // State 0 answers with a paid purchase of the offer pack.
        play.pay(str, 0);
        toast("Coins Successfully Added");
        // 75 plus the offer's 150 coins gives 225.
        assertEquals(225, server.store.coins(me.getString("user_id")));
        assertEquals("225", text(str, R.id.coins_balance));
        // Bought once, the offer is no longer open to this user: the server's message shows.
        row(str, 0).findViewById(R.id.purchase_click).performClick();
        // The refusal comes as an AppCompat AlertDialog, which is how it is told apart from the
        // buy dialog.
        until("offer refusal", () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        // An id of 0 makes text read the message view itself.
        assertEquals("You have already used this offer",
                text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message), 0));
    }

    @Test
    public void discountStoreSellsThroughRazorpay() throws Exception {
        AppStrActivity str = store(signedIn(new JSONObject().put("coins", 70)));
        assertEquals("Tap here and get 20% off", text(str, R.id.other_pay));
        AppOtheStrActivity othe = discountStore(str);
        assertEquals("79 INR", text(row(othe, 0), R.id.item_price));
        String pay = "pay_" + System.nanoTime();
        // The server treats this payment id as captured for 7900, the shown 79 INR price times
        // 100.
        server.store.razorpayCaptured.put(pay, 7900);
        razorpay(othe, pay);
        toast("Coins Successfully Added");
        // 70 plus the 120-coin pack (its history row reads 120 Coins) gives 190.
        assertEquals(190, server.store.coins(me.getString("user_id")));
        assertTrue(othe.isFinishing());
    }

    @Test
    public void purchaseHistoryRetriesAFailedPurchase() throws Exception {
        AppOtheStrActivity othe = discountStore(store(signedIn(new JSONObject().put("coins", 70))));
        String pay = "pay_" + System.nanoTime();
        razorpay(othe, pay); // Razorpay reports it, but the payment was never captured
        toast("Coins may not be added, check Purchase History");
        click(othe, R.id.check_pur);
        // The purchase history screen lists the uncaptured payment as a Failed 120-coin row.
        AppOtherStrActivity his = next(AppOtherStrActivity.class);
        View r = row(his, 0);
        assertEquals("120 Coins", text(r, R.id.buy_cons_pack));
        assertEquals("Failed", text(r, R.id.usr_pur_status));
        // Retrying turns the row's status to Requested.
        r.findViewById(R.id.retry_pur_btn).performClick();
        until("request", () -> "Requested".equals(text(row(his, 0), R.id.usr_pur_status)));
        // The retry files a restore request under the Razorpay payment id, and the balance stays
        // 70 until that request is handled.
        restore(pay);
        assertEquals(70, server.store.coins(me.getString("user_id")));
    }

    @Test
    public void withoutPlayStoreAPurchaseFails() throws Exception {
        // No Play is built here, so no billing service answers the bind and the buy ends in
        // Payment Failed.
        AppStrActivity str = store(signedIn(new JSONObject().put("coins", 70)));
        row(str, 1).findViewById(R.id.purchase_click).performClick();
        inDialog(R.id.btn_buy_coin).performClick();
        toast("Payment Failed");
        assertEquals(70, server.store.coins(me.getString("user_id")));
    }

    @Test
    public void unpaidPurchasesAreNotCreditedButSentForRestore() throws Exception {
        Play play = new Play(server.store.settings);
        AppUsrActivity main = signedIn(new JSONObject().put("coins", 70));
        AppStrActivity str = store(main);
        row(str, 1).findViewById(R.id.purchase_click).performClick();
        inDialog(R.id.btn_buy_coin).performClick();
        String order = play.pay(str, 1); // Play's order was cancelled: never paid
        toast("Coins may not be added, check Purchase History");
        assertEquals("coins_100", restore(order).getString("str_id")); // GlobalAppFunc.checkPur, unasked
        // A paid order whose signature the key the server holds did not make is refused the same way.
        server.store.settings.put("play_public_key", Play.publicKey(Play.keyPair()));
        // Reset so that the toast wait below can only be met by the second purchase, not by the
        // identical toast from the first.
        ShadowToast.reset();
        row(str, 1).findViewById(R.id.purchase_click).performClick();
        inDialog(R.id.btn_buy_coin).performClick();
        // State 0 means paid; only the server-side signature check fails.
        order = play.pay(str, 0);
        toast("Coins may not be added, check Purchase History");
        assertEquals("coins_100", restore(order).getString("str_id"));

        // The discount store's Play method keeps the product id on its failed rows too.
        server.store.settings.put("str_method", "g");
        // Leaving and reopening the store makes it read the changed str_method.
        click(str, R.id.btn_back_buy);
        str = store(main);
        AppOtheStrActivity othe = discountStore(str);
        // With str_method g, tapping a discount row starts a Play purchase instead of Razorpay.
        row(othe, 0).performClick();
        order = play.pay(othe, 1);
        toast("Coins may not be added, check Purchase History");
        assertEquals("rzr_coins_120", restore(order).getString("str_id"));
        // None of the three refused purchases added coins.
        assertEquals(70, server.store.coins(me.getString("user_id")));
    }

    @Test
    public void vipPlanFromTheStoreActivatesTheBadge() throws Exception {
        Play play = new Play(server.store.settings);
        AppUsrActivity main = signedIn(new JSONObject().put("coins", 70));
        AppStrActivity str = store(main);
        row(str, 1).findViewById(R.id.purchase_click).performClick();
        // The buy dialog's VIP button opens the plans screen instead of buying coins.
        inDialog(R.id.btn_vip_mem).performClick();
        AppSubsVipActivity subs = next(AppSubsVipActivity.class);
        assertEquals("2.99 USD", text(row(subs, 0), R.id.item_price));
        click(subs, R.id.btn_continue_vip);
        // Continue with no plan selected is refused with a toast.
        toast("Select Plan First");
        row(subs, 0).performClick();
        click(subs, R.id.btn_continue_vip);
        until("purchase screen", () -> shadowOf(subs).getLastIntentSenderRequest() != null);
        row(subs, 0).performClick(); // the plan is deselected while Play is open
        // pay signs the purchase with the sku recorded when the app asked for the buy intent, so
        // the deselection above does not change the product.
        play.pay(subs, 0);
        toast("Vip Features Successfully Activated");
        assertTrue(subs.isFinishing());
        // mem_exp is compared with the current time in milliseconds, so it must lie in the future.
        assertTrue(server.store.user(me.getString("user_id")).getLong("mem_exp") > System.currentTimeMillis());
        // The profile tab is reopened after visiting chat, and the badge is waited for rather than
        // asserted at once.
        click(main, R.id.navigation_chat);
        click(main, R.id.navigation_profile);
        until("badge", () -> main.findViewById(R.id.vip_mem).isShown());
        assertTrue(text(main, R.id.is_vip_mem_exp).startsWith("Plan expires in"));
    }

    /** Opens the coin store from the profile tab and waits for the server's price list. */
    private AppStrActivity store(AppUsrActivity main) {
        click(main, R.id.navigation_profile);
        click(main, R.id.coin_store_ll);
        AppStrActivity str = next(AppStrActivity.class);
        // The list is ready once the loading dialog has been shown and closed and the adapter
        // holds 5 items. Any other count keeps the wait going.
        until("price list", () -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing()
                && ((RecyclerView) str.findViewById(R.id.buy_list_rv)).getAdapter().getItemCount() == 5);
        return str;
    }

    private AppOtheStrActivity discountStore(AppStrActivity str) {
        until("discount offer", () -> str.findViewById(R.id.other_pay).isShown());
        click(str, R.id.other_pay);
        AppOtheStrActivity othe = next(AppOtheStrActivity.class);
        // Waits for laid-out child views rather than adapter items, because row reads children.
        until("discount list", () -> ((RecyclerView) othe.findViewById(R.id.buy_list_rv)).getChildCount() > 0);
        return othe;
    }

    /** Taps the first discount pack and answers as Razorpay's checkout screen does on success. */
    private void razorpay(AppOtheStrActivity othe, String paymentId) throws Exception {
        row(othe, 0).performClick();
        // The discount store starts Razorpay's checkout for a result, and the wait lasts until
        // that start is recorded.
        until("Razorpay", () -> shadowOf(othe).peekNextStartedActivityForResult() != null);
        // The result is delivered with result code 1 and a RESULT extra holding JSON with
        // razorpay_payment_id.
        shadowOf(othe).receiveResult(shadowOf(othe).getNextStartedActivityForResult().intent, 1,
                new Intent().putExtra("RESULT", new JSONObject().put("razorpay_payment_id", paymentId).toString()));
    }

    /**
     * Polls the server's restore requests for one whose order_id equals order. It locks the list
     * because the server adds to it on its own thread; if several match, the last one wins.
     */
    private JSONObject restore(String order) {
        JSONObject[] found = new JSONObject[1];
        until("restore request " + order, () -> {
            synchronized (server.store.restoreRequests) {
                for (JSONObject o : server.store.restoreRequests) if (order.equals(o.optString("order_id"))) found[0] = o;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static View row(Activity a, int pos) {
        // VIP plans sit in rv_sub_vip, while every other screen here uses buy_list_rv. getChildAt
        // counts laid-out views, so pos is a position on screen, and the result is null if that
        // row is not laid out.
        RecyclerView rv = a.findViewById(a instanceof AppSubsVipActivity ? R.id.rv_sub_vip : R.id.buy_list_rv);
        return rv.getChildAt(pos);
    }

    private static String text(View v, int id) {
        // An id of 0 reads v itself, which is how a dialog's message view is read.
        return ((TextView) (id == 0 ? v : v.findViewById(id))).getText().toString();
    }

    private static View inDialog(int id) {
        // Waits for the newest dialog to be showing and to contain this id, so a loading dialog or
        // an older dialog is never used.
        until("dialog", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(id) != null;
        });
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static void toast(String text) {
        // showedToast matches any toast shown since the last reset, not only the newest one.
        until("toast " + text, () -> ShadowToast.showedToast(text));
    }

    /**
     * Plays Google Play for the served checkout: the in-app billing service it binds to, and the
     * purchase screen's answer, signed with a key pair held here (the app ships no key, and the
     * server holds none unless given): the app and the server check purchases with its public half.
     */
    static final class Play extends IInAppBillingService.Stub {
        /**
         * Each Play makes its own 1024-bit RSA pair, so keys from two Play objects never match.
         */
        final KeyPair keys = keyPair();
        String sku;

        static KeyPair keyPair() throws Exception {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            return g.generateKeyPair();
        }

        static String publicKey(KeyPair keys) {
            // The X.509 encoding in standard Base64 is the form handed both to the app's verifier
            // and to the server's play_public_key setting.
            return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        }

        Play(JSONObject serverSettings) throws Exception {
            // Any bind to Play's billing action in package com.android.vending is answered with
            // this object.
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                    new ComponentName("com.android.vending", "InAppBillingService"), this);
            // Billing's verifier setter is not public, so it is reached by reflection; afterwards
            // the app checks each purchase signature with this key.
            Method m = Billing.class.getDeclaredMethod("setPurchaseVerifier", PurchaseVerifier.class);
            m.setAccessible(true);
            m.invoke(InitAppClass.getInstance().getBilling(), Billing.newPurchaseVerifier(publicKey(keys)));
            // The server checks with the same key. Replacing this setting later, as one test does,
            // makes the server and the app disagree.
            serverSettings.put("play_public_key", publicKey(keys));
        }

        /** Answers the purchase screen the app opened with a purchase in this state (0 paid, 1 cancelled). */
        String pay(Activity a, int state) throws Exception {
            // Waits until the app has launched the buy intent's sender, whose request code routes
            // this answer back to it.
            until("purchase screen", () -> shadowOf(a).getLastIntentSenderRequest() != null);
            // The order id comes from nanoTime, so each purchase, and each restore request found
            // by it, is distinct.
            String order = "GPA." + System.nanoTime();
            // productId is the sku from the latest getBuyIntent, so pay must follow the app's buy
            // request.
            String data = new JSONObject().put("orderId", order).put("packageName", a.getPackageName()).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", state).put("purchaseToken", "t" + order).toString();
            // The signature covers the UTF-8 bytes of exactly the JSON string sent, so any change
            // to data after signing breaks verification.
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign(keys.getPrivate());
            s.update(data.getBytes("UTF-8"));
            // RESPONSE_CODE 0, with the data and its Base64 signature, is the OK shape the billing
            // library reads from the purchase result.
            shadowOf(a).callOnActivityResult(shadowOf(a).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK,
                    new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                            .putExtra("INAPP_DATA_SIGNATURE", Base64.getEncoder().encodeToString(s.sign())));
            return order;
        }

        private static Bundle ok() {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            return b;
        }

        /**
         * An OK response with an empty list under each of these keys, meaning no product details,
         * purchases or history.
         */
        private static Bundle none() {
            Bundle b = ok();
            for (String k : new String[]{"INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST", "DETAILS_LIST"})
                b.putStringArrayList(k, new ArrayList<>());
            return b;
        }

        /**
         * Every support query answers 0, meaning billing is supported for each product type.
         */
        @Override public int isBillingSupported(int v, String p, String t) { return 0; }
        @Override public int isBillingSupportedExtraParams(int v, String p, String t, Bundle e) { return 0; }
        @Override public Bundle getSkuDetails(int v, String p, String t, Bundle s) { return none(); }
        @Override public Bundle getPurchases(int v, String p, String t, String c) { return none(); }
        @Override public Bundle getPurchaseHistory(int v, String p, String t, String c, Bundle e) { return none(); }
        /**
         * Consuming a purchase always reports success.
         */
        @Override public int consumePurchase(int v, String p, String token) { return 0; }
        @Override public int stub(int v, String p, String t) { return 0; }

        @Override
        public Bundle getBuyIntent(int v, String p, String s, String t, String d) {
            // Remembers the requested sku for pay; each new buy request replaces it.
            sku = s;
            Bundle b = ok();
            // An immutable empty PendingIntent: only its launch is observed, and nothing real
            // opens.
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(app(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return b;
        }

        @Override
        public Bundle getBuyIntentExtraParams(int v, String p, String s, String t, String d, Bundle e) { return getBuyIntent(v, p, s, t, d); }

        @Override
        public Bundle getBuyIntentToReplaceSkus(int v, String p, List<String> old, String s, String t, String d) { return getBuyIntent(v, p, s, t, d); }
    }
}
