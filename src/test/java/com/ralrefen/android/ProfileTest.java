/*
 * Robolectric tests drive the signed-in profile tab, the edit-profile screen, settings and the
 * block list against the test server inherited from AppTest. They assert on views, started
 * intents, the server's copy of the user in `me` and values the app keeps through UtilSh. Each
 * test signs in through signedIn or editProfile, taps views by id, and waits with until for
 * asynchronous server replies before asserting. Helpers turn system steps into test steps: started
 * polls the application's started-activity queue, addPhoto answers the picker and runs the real
 * crop activity, and glideModel reads Glide's request by reflection. editProfile keeps the main
 * activity in mainScreen so a test can return to it after finishing the edit screen.
 */
package com.ralrefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrefen.android.Activity.AppBlockUsrListActivity;
import com.ralrefen.android.Activity.AppEditUsrProActivity;
import com.ralrefen.android.Activity.AppFreeCreditsActivity;
import com.ralrefen.android.Activity.AppOtherStrActivity;
import com.ralrefen.android.Activity.AppSettingsActivity;
import com.ralrefen.android.Activity.AppStrActivity;
import com.ralrefen.android.Activity.AppUsrActivity;
import com.ralrefen.android.Activity.AppWebActivity;
import com.ralrefen.android.Helper.UtilSh;
import com.yalantis.ucrop.UCropActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;

/** My profile tab, edit profile, settings, blacklist. */
public class ProfileTest extends AppTest {

    @Test
    public void profileTabShowsMeAndOpensEachEntry() throws Exception {
        // mem_exp lies a week ahead in milliseconds (7 × 86,400,000 = 604,800,000 ms past now), so
        // the membership counts as running and the expiry line starts with "Plan expires in".
        AppUsrActivity main = signedIn(new JSONObject().put("name", "Mira").put("coins", 70).put("gender", 1)
                .put("is_verified", 1).put("mem_exp", System.currentTimeMillis() + 7 * 86400000L));
        click(main, R.id.navigation_profile);
        assertEquals("Mira", text(main, R.id.profile_name));
        assertEquals("70", text(main, R.id.tvcoin));
        assertTrue(main.findViewById(R.id.vip_mem).isShown());
        assertTrue(text(main, R.id.is_vip_mem_exp).startsWith("Plan expires in"));
        // With gender 1 the daily reward entry stays hidden; the next test shows it for gender 0.
        assertFalse(main.findViewById(R.id.daily_reward).isShown());
        click(main, R.id.edit_profile);
        // started only matches the intent and never creates the activity, so main stays in front
        // and the following clicks still reach its views.
        started(AppEditUsrProActivity.class);
        click(main, R.id.btn_open_settings);
        started(AppSettingsActivity.class);
        click(main, R.id.coin_store_ll);
        started(AppStrActivity.class);
        click(main, R.id.is_vip);
        // The help page opens in the in-app web screen, which receives the page through its "url"
        // extra.
        assertTrue(started(AppWebActivity.class).getStringExtra("url").endsWith("/pages/help.html"));
        click(main, R.id.support_app);
        // The support link is an implicit ACTION_VIEW intent with no component, which started
        // would skip, so the queue is read directly.
        Intent support = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        assertTrue(support.getDataString().endsWith("/pages/support.html"));
    }

    @Test
    public void freeCreditsEntryIsForMenAndOpensAfterTheServerAnswers() throws Exception {
        // Gender 0 and no mem_exp: both membership views hide and the daily reward entry shows.
        AppUsrActivity main = signedIn(new JSONObject().put("name", "Tom").put("gender", 0).put("is_verified", 1));
        click(main, R.id.navigation_profile);
        assertFalse(main.findViewById(R.id.is_vip).isShown());
        assertFalse(main.findViewById(R.id.vip_mem).isShown());
        // The first tap gets its reply while main is alive, so the free-credits screen starts.
        click(main, R.id.daily_reward);
        started(AppFreeCreditsActivity.class);
        // Left before the next reply comes: the reply is kept and opens nothing.
        String token = UtilSh.getString("tok_getViewStatus", "");
        // The second tap is sent after token is read; the wait below ends once the stored token
        // differs, which shows the reply was handled.
        main.findViewById(R.id.daily_reward).performClick();
        // main finishes before the reply arrives.
        closed(main);
        until("reply", () -> !token.equals(UtilSh.getString("tok_getViewStatus", "")));
        // Nothing was started after the activity closed, so the late reply opened no screen.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void nicknameIsSavedAndMyIdCopied() throws Exception {
        AppEditUsrProActivity edit = editProfile(new JSONObject().put("name", "Mira"));
        // Leading and trailing spaces are typed on purpose: the saved name is the trimmed text.
        type(edit, R.id.profile_name, " Mira Rose ");
        click(edit, R.id.btn_save_info);
        // The server copy and the locally stored name update separately, so each is awaited.
        until("name saved", () -> "Mira Rose".equals(me.optString("name")));
        until("name stored", () -> "Mira Rose".equals(UtilSh.getString("name", "")));
        // Tapping the id text copies the user id to the system clipboard.
        click(edit, R.id.user_id_txt);
        ClipboardManager cb = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(me.getString("user_id"), cb.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void nicknameMustHave3To15Characters() throws Exception {
        AppEditUsrProActivity edit = editProfile(new JSONObject().put("name", "Mira"));
        // "Mi " is three characters but only two once trimmed, and it is refused, so the length
        // rule applies to the trimmed name.
        type(edit, R.id.profile_name, "Mi ");
        click(edit, R.id.btn_save_info);
        assertEquals("Nickname must have at-lease 3 characters", ShadowToast.getTextOfLatestToast());
        // 4 + 1 + 4 + 1 + 6 = 16 characters, one over the limit.
        type(edit, R.id.profile_name, "Mira Rose Garden");
        click(edit, R.id.btn_save_info);
        assertEquals("Nickname max 15 characters", ShadowToast.getTextOfLatestToast());
        // After both refusals the server still holds the old name.
        assertEquals("Mira", me.getString("name"));
        // 4 + 1 + 4 + 1 + 5 = 15 characters, exactly the limit, so this one is saved.
        type(edit, R.id.profile_name, "Mira Rose Garde");
        click(edit, R.id.btn_save_info);
        until("15 characters saved", () -> "Mira Rose Garde".equals(me.optString("name")));
    }

    @Test
    public void photoIsPickedCroppedUploadedShownAndRemoved() throws Exception {
        AppEditUsrProActivity edit = editProfile(new JSONObject().put("name", "Mira"));
        // Slots 0 and 1 are filled in order; each addPhoto waits until the upload is on the server
        // and in local storage.
        addPhoto(edit, 0);
        addPhoto(edit, 1);
        String second = me.getJSONArray("image_urls").getJSONObject(1).getString("url");
        // Fetching the URL shows the server kept the uploaded bytes.
        assertTrue(new URL(second).openStream().readAllBytes().length > 0);
        // Tapping a filled slot opens an options list instead of the picker.
        slot(edit, 1).performClick();
        androidx.appcompat.app.AlertDialog options = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        options.getListView().performItemClick(null, 1, 1); // Remove Photo
        // Removal is done only when the server list has one entry and the local list no longer
        // holds the removed URL.
        until("photo removed", () -> me.optJSONArray("image_urls").length() == 1
                && !storedPhotos().contains(second));
        // My profile tab shows the first photo.
        edit.finish();
        // editProfile saved this activity; it is in front again after the edit screen finishes.
        AppUsrActivity main = mainScreen;
        // Switching to another tab and back shows the profile tab again after the edit.
        click(main, R.id.navigation_chat);
        click(main, R.id.navigation_profile);
        ImageView pic = main.findViewById(R.id.profile_picture);
        String first = me.getJSONArray("image_urls").getJSONObject(0).getString("url");
        // The model check proves which URL was requested; the BitmapDrawable check shows the load
        // finished.
        until("photo shown", () -> first.equals(glideModel(pic)) && pic.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void verificationVideoIsRecordedAndSent() throws Exception {
        UtilSh.putValue("device_id", "5f2b9c0d7e1a4b36"); // kept by sign-in on this device
        AppEditUsrProActivity edit = editProfile(new JSONObject().put("name", "Mira").put("gender", 1));
        // The upload button opens a dialog whose positive button records a video.
        click(edit, R.id.upload_video);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick(); // Record
        // Idling the main looper runs the work posted by the dialog click, which starts the camera
        // intent.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult capture = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
        // A 4 KB file in the cache directory is returned as the camera's recording.
        File video = new File(app().getCacheDir(), "capture.mp4");
        try (OutputStream o = new FileOutputStream(video)) {
            o.write(new byte[4096]);
        }
        // The result goes back to the request that asked for it, as the camera would answer.
        shadowOf(edit).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        until("verification pending", () -> text(edit, R.id.upload_video_status).equals("Verification Pending")
                && edit.findViewById(R.id.upload_video_status).isShown());
        // On the server is_verified 2 matches the "Verification Pending" status shown on screen.
        assertEquals(2, me.getInt("is_verified"));
        // The server keeps the video under its /files/ path.
        assertTrue(me.getString("verify_video").contains("/files/"));
    }

    @Test
    public void settingsOpenBlacklistPagesAndPurchaseHistory() throws Exception {
        AppUsrActivity main = signedIn(new JSONObject().put("name", "Mira"));
        click(main, R.id.navigation_profile);
        click(main, R.id.btn_open_settings);
        // Unlike started, next opens the activity so its views can be clicked.
        AppSettingsActivity settings = next(AppSettingsActivity.class);
        click(settings, R.id.privacy_app);
        AppWebActivity web = next(AppWebActivity.class);
        assertEquals("Privacy Policy", text(web, R.id.mr_web_tt));
        // The shadow WebView reports the URL it was told to load; the page itself is then fetched
        // from the test server.
        String url = shadowOf((android.webkit.WebView) web.findViewById(R.id.mr_web_view)).getLastLoadedUrl();
        assertTrue(new String(new URL(url).openStream().readAllBytes()).contains("<h1>Privacy Policy</h1>"));
        // The settings screen is still clickable after the web screen was created.
        click(settings, R.id.terms_app);
        assertTrue(started(AppWebActivity.class).getStringExtra("url").endsWith("/pages/terms.html"));
        // Purchase history opens AppOtherStrActivity.
        click(settings, R.id.pur_his);
        started(AppOtherStrActivity.class);
        click(settings, R.id.blacklist);
        started(AppBlockUsrListActivity.class);
    }

    @Test
    public void blacklistListsWhomIBlockedAndUnblocks() throws Exception {
        // The other user is created directly in the server's store.
        JSONObject other = server.store.newUser(new JSONObject().put("name", "Zoe").put("location", "DE"));
        AppUsrActivity main = signedIn(new JSONObject().put("name", "Mira"));
        // Server-side blocks are kept as "blocker id|blocked id"; this one records that the
        // signed-in user blocked the other.
        String block = me.getString("user_id") + "|" + other.getString("user_id");
        // Adding the block on the server directly means the app learns of it only by loading the
        // list.
        server.store.blocks.add(block);
        click(main, R.id.navigation_profile);
        click(main, R.id.btn_open_settings);
        click(next(AppSettingsActivity.class), R.id.blacklist);
        AppBlockUsrListActivity list = next(AppBlockUsrListActivity.class);
        RecyclerView rv = list.findViewById(R.id.blacklist_rec);
        // The list fills asynchronously after the server replies.
        until("blocked user listed", () -> rv.getChildCount() == 1);
        assertEquals("Zoe", ((TextView) rv.getChildAt(0).findViewById(R.id.friend_name)).getText().toString());
        // Tapping a row asks for confirmation first.
        rv.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick(); // CONFIRM
        // Unblocking must both remove the server entry and empty the adapter.
        until("unblocked", () -> !server.store.blocks.contains(block) && rv.getAdapter().getItemCount() == 0);
    }

    // ---- helpers

    private AppUsrActivity mainScreen;

    /** Waits for the app to start an activity of this class; returns its intent without opening it. */
    static Intent started(Class<?> cls) {
        // A one-element array lets the lambda store its match. Each poll takes one intent off the
        // queue, so intents of other classes started earlier are consumed and lost.
        Intent[] found = new Intent[1];
        until("start of " + cls.getSimpleName(), () -> {
            Intent i = shadowOf(app()).getNextStartedActivity();
            // Implicit intents have no component and are discarded here.
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Signs in, keeps the main activity for later, and opens the edit screen from the profile tab.
     */
    private AppEditUsrProActivity editProfile(JSONObject profile) throws Exception {
        AppUsrActivity main = signedIn(profile);
        mainScreen = main;
        click(main, R.id.navigation_profile);
        click(main, R.id.edit_profile);
        return next(AppEditUsrProActivity.class);
    }

    /**
     * Waits until the grid has laid out a view holder at pos, then returns the image view of that
     * slot.
     */
    private View slot(AppEditUsrProActivity edit, int pos) {
        RecyclerView grid = edit.findViewById(R.id.grid_add_image);
        until("photo grid", () -> grid.findViewHolderForAdapterPosition(pos) != null);
        return grid.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.profile_image_item);
    }

    /** Taps an empty slot, answers the system picker with a red picture, runs the crop screen. */
    private void addPhoto(AppEditUsrProActivity edit, int pos) throws Exception {
        // before is both the expected count minus one and the index of the new photo: the first
        // call sees 0 and waits for 1 entry at index 0.
        int before = me.getJSONArray("image_urls").length();
        // An empty slot starts the system picker for a result.
        slot(edit, pos).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // A 300×400 bitmap is written as PNG into the cache directory and returned to the picker
        // request as a file URI.
        Bitmap b = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        File f = new File(app().getCacheDir(), "photo" + pos + ".png");
        try (OutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        // Accepting the picked image starts the crop screen for a result.
        ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        // The real uCrop activity is built from that intent; setup runs its lifecycle, and its
        // result code and intent are then relayed to the edit screen.
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        shadowOf(edit).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        until("photo uploaded", () -> me.optJSONArray("image_urls").length() == before + 1);
        // The new photo sits at index before in the server list.
        String url = me.getJSONArray("image_urls").getJSONObject(before).getString("url");
        until("photo in the grid", () -> storedPhotos().contains(url));
    }

    /** The first TextView under root showing this text, or null. */
    static TextView find(View root, String text) {
        // Depth-first, parent before children; the whole text must match exactly, and root itself
        // can be the match.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        // For a view that is not a ViewGroup the loop runs zero times and null is returned.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView t = find(((ViewGroup) root).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /** Taps the text as a user would: the nearest view around it that handles clicks. */
    static void clickText(View root, String text) {
        // Starts from the matched text and walks up through parents until a view with a click
        // listener is found.
        View v = find(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // Idling runs work the click posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The photo list the app keeps (JSON text, slashes unescaped). */
    private static String storedPhotos() {
        return UtilSh.getString("image_urls", "").replace("\\/", "/");
    }

    /** What Glide was last asked to show in the view (its request keeps no public accessor for it). */
    private static Object glideModel(ImageView v) {
        try {
            // Glide keeps the view's current request under this tag id.
            Object request = v.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
            // The request's private field "model" holds what was passed to load, here the URL
            // string.
            java.lang.reflect.Field model = request.getClass().getDeclaredField("model");
            model.setAccessible(true);
            return model.get(request);
        } catch (Exception e) {
            // With no tag yet the request is null and the call throws; returning null lets until
            // keep polling.
            return null;
        }
    }
}
