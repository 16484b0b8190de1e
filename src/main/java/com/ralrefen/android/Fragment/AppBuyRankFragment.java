/*
 * Shows a paged user ranking: the first three users of the first page stand on a podium with
 * photo, country flag, name and points, and the rest fill a RecyclerView list. onViewCreated fills
 * the current user's header from stored preferences, sets up the list and requests page one.
 * Scrolling to the end requests the next page through loadVipUsers, guarded by isLoading and
 * isLastPage. Each non-empty page for list type "1" or "0" is also added to a per-type cache,
 * which preLoadedData copies to rebuild the podium and list without a network call. Podium taps
 * open a profile screen, except on the slot holding the current user, whose rank goes into the
 * header instead.
 */
package com.ralrefen.android.Fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrefen.android.Activity.AppRankUsrActivity;
import com.ralrefen.android.Activity.AppUsrProfileActivity;
import com.ralrefen.android.Adapter.AppRankRichAdapter;
import com.ralrefen.android.Helper.AppReqEncrypt;
import com.ralrefen.android.Helper.AppRetClnt;
import com.ralrefen.android.Helper.AppRetInt;
import com.ralrefen.android.Helper.GlobalAppFunc;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.android.Helper.rankPosInterface;
import com.ralrefen.android.R;
import com.bumptech.glide.Glide;

import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The adapter is handed this fragment as its rankPosInterface, and updatePosRank writes whatever
 * position arrives into the header's position text.
 */
public class AppBuyRankFragment extends Fragment implements rankPosInterface {

    /**
     * Stops the scroll listener from firing a second request while one is in flight. The listener
     * sets it, and both Retrofit callbacks clear it.
     */
    private boolean isLoading = false;
    /**
     * Set once a successful response carries an empty users array. Nothing shown here resets it,
     * so after that, scrolling never fetches again.
     */
    private boolean isLastPage = false;
    /**
     * Backs the adapter and holds only users below the podium. Pages are appended to it, and
     * preLoadedData replaces it with a copy of a cache.
     */
    JSONArray jsonArrayPrev = new JSONArray();
    /**
     * Filled by loadVipUsers only for list type "1" and read by preLoadedData for gender "1". Page
     * one resets it, so it never mixes two first pages.
     */
    JSONArray jsonArrayGirlPrev = new JSONArray();
    /**
     * Same as the cache above, for list type "0" and gender "0".
     */
    JSONArray jsonArrayBoyPrev = new JSONArray();
    /**
     * Next page number to request, sent as "last_value". It starts at 1 and rises by one after
     * each non-empty successful page.
     */
    public int last_page_id = 1;
    RecyclerView rvCharm;
    AppRankRichAdapter adapter;
    /**
     * Read from the fragment arguments in onCreateView and passed as list_type on every request
     * this fragment makes.
     */
    String rankType;

    ImageView imgRank1, imgRank2, imgRank3, cur_user_img;
    TextView imgRank1Name, imgRank1Points, imgRank1Lavel;
    TextView imgRank2Name, imgRank2Points, imgRank2Lavel;
    TextView imgRank3Lavel, imgRank3Name, imgRank3Points;

    TextView cur_user_name, cur_user_points, cur_user_pos;

    // Regional indicator symbol 'A'; shifting a country code letter by this gives its flag emoji part
    int flagOffset = 0x1F1E6;
    /**
     * Code point of 'A'. Subtracting it turns an uppercase letter into its index, e.g. 'U' 0x55 -
     * 0x41 = 20.
     */
    int asciiOffset = 0x41;

    /**
     * Shown at the start of every loadVipUsers and dismissed in both callbacks. Because it is not
     * cancelable, the user waits for each request to finish.
     */
    ProgressDialog pd;

    /**
     * Only delegates to the superclass; no context is kept.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment must be created with an arguments bundle, since getArguments() returns null
        // otherwise and this line would throw.
        rankType = getArguments().getString("rank_type");
        return inflater.inflate(R.layout.fragment_app_rank, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The dialog is created before the first loadVipUsers call below, which shows it straight
        // away.
        pd = new ProgressDialog(getContext());
        pd.setMessage("Loading ..");
        pd.setCancelable(false);

        rvCharm = view.findViewById(R.id.rv_rank);

        cur_user_img = view.findViewById(R.id.cur_user_img);
        cur_user_name = view.findViewById(R.id.cur_user_name);
        cur_user_points = view.findViewById(R.id.cur_user_points);
        cur_user_pos = view.findViewById(R.id.cur_user_pos);
        // Makes the podium visible; its three slots stay empty until page one or preLoadedData
        // fills them.
        view.findViewById(R.id.rank_podium).setVisibility(View.VISIBLE);
        imgRank1 = view.findViewById(R.id.img_rank1);
        imgRank1Name = view.findViewById(R.id.img_rank1_name);
        imgRank1Points = view.findViewById(R.id.img_rank1_points);
        imgRank1Lavel = view.findViewById(R.id.img_rank1_lavel);
        imgRank2 = view.findViewById(R.id.img_rank2);
        imgRank2Name = view.findViewById(R.id.img_rank2_name);
        imgRank2Points = view.findViewById(R.id.img_rank2_points);
        imgRank2Lavel = view.findViewById(R.id.img_rank2_lavel);
        imgRank3 = view.findViewById(R.id.img_rank3);
        imgRank3Name = view.findViewById(R.id.img_rank3_name);
        imgRank3Points = view.findViewById(R.id.img_rank3_points);
        imgRank3Lavel = view.findViewById(R.id.img_rank3_lavel);

        // The header's name and coin count come from stored values, with an empty name or 0 coins
        // when nothing is stored.
        cur_user_name.setText(UtilSh.getString("name",""));
        cur_user_points.setText(""+ UtilSh.getInt("coins",0));

        // "image_urls" is stored as a JSON array string, and only its first object's "url" is
        // used. An empty string, an empty array or malformed JSON leaves userImg empty, and a
        // gender drawable is shown instead.
        String images = UtilSh.getString("image_urls","");
        String userImg = "";
        if(!images.equals("")){
            try {
                JSONArray jsonArr = new JSONArray(images);
                if(jsonArr.length() > 0){
                    JSONObject jo = jsonArr.getJSONObject(0);
                    userImg = jo.getString("url");
                }
            } catch (JSONException e) {
                userImg = "";
            }
        }

        // Gender "1" selects ic_girl and any other value, including empty, selects ic_boy. When a
        // URL exists, that drawable is only the placeholder while loading.
        String user_gender = UtilSh.getString("gender","");
        if(userImg.equals("")){
            if(user_gender.equals("1")) {
                Glide.with(getContext()).load(R.drawable.ic_girl).circleCrop().into(cur_user_img);
            }
            else{
                Glide.with(getContext()).load(R.drawable.ic_boy).circleCrop().into(cur_user_img);
            }
        }else{
            if(user_gender.equals("1")) {
                Glide.with(getContext()).load(userImg).placeholder(R.drawable.ic_girl).circleCrop().into(cur_user_img);
            }else {
                Glide.with(getContext()).load(userImg).placeholder(R.drawable.ic_boy).circleCrop().into(cur_user_img);
            }
        }

        // Declared final because the scroll listener below reads its counts on every scroll.
        final LinearLayoutManager lm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL,false);
        rvCharm.setLayoutManager(lm);
        // The adapter starts on the still-empty jsonArrayPrev, so the list is blank until the
        // first response.
        adapter  = new AppRankRichAdapter(getContext(), jsonArrayPrev, this);
        rvCharm.setAdapter(adapter);

        rvCharm.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The three counts decide whether the last item is on screen.
                int visibleItemCount = lm.getChildCount();
                int totalItemCount = lm.getItemCount();
                int firstVisibleItemPosition = lm.findFirstVisibleItemPosition();

                if (!isLoading && !isLastPage) {
                    // Loads when the visible rows reach the end of the list. For example, 10
                    // visible rows starting at position 40 of 50 gives 10 + 40 >= 50. The position
                    // check drops NO_POSITION (-1), returned when nothing is laid out.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount && firstVisibleItemPosition >= 0) {
                        loadVipUsers(last_page_id, rankType);
                        // Set after the call is queued. The response arrives later through the
                        // callback, so the flag is still in place before the next scroll event.
                        isLoading = true;
                    }
                }
            }
        });

        // First request, for page 1. Scrolling can only ask for later pages after this one has
        // raised last_page_id.
        loadVipUsers(last_page_id, rankType);

    }

    /**
     * Rebuilds the podium and list from a cache without a network call. Gender "1" reads the "1"
     * cache and "0" the "0" cache. Any other gender leaves jsn empty, so getJSONObject(0) throws,
     * the catch swallows it, and nothing on screen changes. The chosen cache needs at least three
     * users for the same reason.
     */
    public void preLoadedData(String gender, AppRankUsrActivity appRankUsrActivity){

        JSONArray jsn = new JSONArray();

        try {
            // The string round trip makes jsn a separate array, so the three remove(0) calls below
            // do not shrink the cache.
            if(gender.equals("1"))
                jsn = new JSONArray(jsonArrayGirlPrev.toString());
            else if(gender.equals("0"))
                jsn = new JSONArray(jsonArrayBoyPrev.toString());

            String cp_user1 = jsn.getJSONObject(0).getString("user_id");
            String cp_user2 = jsn.getJSONObject(1).getString("user_id");
            String cp_user3 = jsn.getJSONObject(2).getString("user_id");

            // Only the first match among the top three sets the user's position, and that podium
            // slot gets no click listener, so tapping your own entry opens nothing. The slot is
            // cleared again after the listeners further down are set.
            if(cp_user1.equals(UtilSh.getString("username",""))){
                updateRank(1);
                imgRank1.setOnClickListener(null);
            }else if(cp_user2.equals(UtilSh.getString("username",""))){
                updateRank(2);
                imgRank2.setOnClickListener(null);
            }else if(cp_user3.equals(UtilSh.getString("username",""))){
                updateRank(3);
                imgRank3.setOnClickListener(null);
            }

            // Here the podium images get the vip_back placeholder, which the page-one path in
            // loadVipUsers does not set.
            Glide.with(getContext()).load(jsn.getJSONObject(0).getString("profile_image")).placeholder(R.drawable.vip_back).circleCrop().into(imgRank1);

            // "location" is treated as an ISO country code. It feeds both flagOf and Locale, whose
            // getDisplayCountry gives the name in the device's default language, e.g. "US" becomes
            // "United States" in English.
            String flag1 = flagOf(jsn.getJSONObject(0).getString("location"));

            String country1 = flag1 + " " + new Locale("", jsn.getJSONObject(0).getString("location")).getDisplayCountry();

            imgRank1Lavel.setText(country1);
            imgRank1Name.setText(jsn.getJSONObject(0).getString("name"));
            imgRank1Points.setText(jsn.getJSONObject(0).getString("points"));

            Glide.with(getContext()).load(jsn.getJSONObject(1).getString("profile_image")).placeholder(R.drawable.vip_back).circleCrop().into(imgRank2);

            String flag2 = flagOf(jsn.getJSONObject(1).getString("location"));

            String country2 = flag2 + " " + new Locale("", jsn.getJSONObject(1).getString("location")).getDisplayCountry();

            imgRank2Lavel.setText(country2);
            imgRank2Name.setText(jsn.getJSONObject(1).getString("name"));
            imgRank2Points.setText(jsn.getJSONObject(1).getString("points"));

            Glide.with(getContext()).load(jsn.getJSONObject(2).getString("profile_image")).placeholder(R.drawable.vip_back).circleCrop().into(imgRank3);

            String flag3 = flagOf(jsn.getJSONObject(2).getString("location"));

            String country3 = flag3 + " " + new Locale("", jsn.getJSONObject(2).getString("location")).getDisplayCountry();
            imgRank3Lavel.setText(country3);
            imgRank3Name.setText(jsn.getJSONObject(2).getString("name"));
            imgRank3Points.setText(jsn.getJSONObject(2).getString("points"));

            // Copied into final locals so each click listener keeps this user's values even after
            // jsn is trimmed below.
            final String dlg_UserID1 = jsn.getJSONObject(0).getString("user_id");
            final String dlg_UserName1 = jsn.getJSONObject(0).getString("name");
            final String dlg_UserLocation1 = jsn.getJSONObject(0).getString("location");
            final String dlg_UserGender1 = jsn.getJSONObject(0).getString("gender");
            final String dlg_UserAge1 = jsn.getJSONObject(0).getString("age");
            final String dlg_UserImg1 = jsn.getJSONObject(0).getString("profile_image");

            imgRank1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), AppUsrProfileActivity.class);
                    intent.putExtra("user_id", dlg_UserID1);
                    intent.putExtra("name", dlg_UserName1);
                    // Age and gender are parsed only when the slot is tapped, outside the try, so
                    // both strings must hold whole numbers.
                    intent.putExtra("age", Integer.parseInt(dlg_UserAge1));
                    intent.putExtra("gender", Integer.parseInt(dlg_UserGender1));
                    intent.putExtra("location", dlg_UserLocation1);
                    intent.putExtra("image", dlg_UserImg1);
                    // Every podium profile is opened with is_verified set to 1, whatever the user
                    // data holds.
                    intent.putExtra("is_verified", 1);
                    startActivity(intent);
                }
            });

            final String dlg_UserID2 = jsn.getJSONObject(1).getString("user_id");
            final String dlg_UserName2 = jsn.getJSONObject(1).getString("name");
            final String dlg_UserLocation2 = jsn.getJSONObject(1).getString("location");
            final String dlg_UserGender2 = jsn.getJSONObject(1).getString("gender");
            final String dlg_UserAge2 = jsn.getJSONObject(1).getString("age");
            final String dlg_UserImg2 = jsn.getJSONObject(1).getString("profile_image");

            imgRank2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), AppUsrProfileActivity.class);
                    intent.putExtra("user_id", dlg_UserID2);
                    intent.putExtra("name", dlg_UserName2);
                    intent.putExtra("age", Integer.parseInt(dlg_UserAge2));
                    intent.putExtra("gender", Integer.parseInt(dlg_UserGender2));
                    intent.putExtra("location", dlg_UserLocation2);
                    intent.putExtra("image", dlg_UserImg2);
                    intent.putExtra("is_verified", 1);
                    startActivity(intent);
                }
            });

            final String dlg_UserID3 = jsn.getJSONObject(2).getString("user_id");
            final String dlg_UserName3 = jsn.getJSONObject(2).getString("name");
            final String dlg_UserLocation3 = jsn.getJSONObject(2).getString("location");
            final String dlg_UserGender3 = jsn.getJSONObject(2).getString("gender");
            final String dlg_UserAge3 = jsn.getJSONObject(2).getString("age");
            final String dlg_UserImg3 = jsn.getJSONObject(2).getString("profile_image");

            imgRank3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), AppUsrProfileActivity.class);
                    intent.putExtra("user_id", dlg_UserID3);
                    intent.putExtra("name", dlg_UserName3);
                    intent.putExtra("age", Integer.parseInt(dlg_UserAge3));
                    intent.putExtra("gender", Integer.parseInt(dlg_UserGender3));
                    intent.putExtra("location", dlg_UserLocation3);
                    intent.putExtra("image", dlg_UserImg3);
                    intent.putExtra("is_verified", 1);
                    startActivity(intent);
                }
            });

            // Repeats the check from above because the three listeners just set would otherwise
            // make the current user's own slot tappable again.
            if(cp_user1.equals(UtilSh.getString("username",""))) imgRank1.setOnClickListener(null);
            else if(cp_user2.equals(UtilSh.getString("username",""))) imgRank2.setOnClickListener(null);
            else if(cp_user3.equals(UtilSh.getString("username",""))) imgRank3.setOnClickListener(null);

            // Each remove(0) shifts the rest down, so three calls drop the podium users and the
            // list starts at the fourth user.
            jsn.remove(0);
            jsn.remove(0);
            jsn.remove(0);

            // The list switches to a fresh adapter built with the activity as context.
            // last_page_id is unchanged, so later scroll loads append to this copied list.
            jsonArrayPrev = new JSONArray(jsn.toString());
            adapter  = new AppRankRichAdapter(appRankUsrActivity, jsonArrayPrev, this);
            rvCharm.setAdapter(adapter);

        } catch (JSONException e) {

        }
    }

    /**
     * Callback from rankPosInterface; it only forwards to updateRank.
     */
    @Override
    public void updatePosRank(int position) {
        updateRank(position);
    }

    /**
     * Writes the number as-is. The podium paths pass 1 to 3, and the interface callback passes
     * whatever it is given.
     */
    public void updateRank(int position){
        cur_user_pos.setText(String.valueOf(position));
    }

    /**
     * Fetches one page of rankings for list_type and shows a blocking dialog until the call ends.
     * On success the first page's top three fill the podium and the rest go to the list. l_page is sent
     * as "last_value" for paging.
     */
    public void loadVipUsers(int l_page, String list_type){
        // Shown even for scroll-triggered pages, so each page fetch blocks the screen until its
        // callback runs.
        pd.show();
        final AppRetInt apiService = AppRetClnt.getClient().create(AppRetInt.class);
        // The three parameters go through static AddToList calls and are read back by GetData in
        // the same call. The user id sent is the stored "username" value.
        AppReqEncrypt.AddToList("user_id", UtilSh.getString("username", ""));
        AppReqEncrypt.AddToList("rank_type", list_type);
        AppReqEncrypt.AddToList("last_value", String.valueOf(l_page));
        // A token is made for the "rankUsers" key. On status 1 the reply's token is stored back
        // under the same key before the users are handled.
        apiService.getRankUsr(GlobalAppFunc.createToken("rankUsers"), AppReqEncrypt.GetData()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Cleared before the status check so an error response does not leave scrolling
                // blocked.
                isLoading = false;
                if (!response.isSuccessful()) {
                    pd.dismiss();
                    // A non-2xx code goes to the shared error handler, and no paging state
                    // changes.
                    GlobalAppFunc.retrofitErrorHandel(getContext(), response.code());
                    return;
                }
                pd.dismiss();
                try {
                    // The body is passed through decryptReply before it is parsed as JSON. A null
                    // body, a decryption failure or bad JSON ends in the silent catch below.
                    String rs = response.body().string();
                    JSONObject jsono = new JSONObject(GlobalAppFunc.decryptReply(rs));

                    int status = jsono.getInt("status");
                    // Any status other than 1 is ignored, with no message and no change to the
                    // list or page count.
                    if (status == 1) {
                        GlobalAppFunc.setValTok("rankUsers", jsono.getString("token"));

                        JSONArray users = jsono.getJSONArray("users");


                        // An empty page marks the end. A non-empty one updates the caches, the
                        // podium if it is page one, and the list.
                        if(users.length() > 0){

                            // Only the "1" and "0" list types are cached, and each cache holds the
                            // pages fetched so far including the top three, in the form preLoadedData
                            // expects.
                            if(list_type.equals("1")) {
                                if (l_page == 1) jsonArrayGirlPrev = new JSONArray();
                                for (int i = 0; i < users.length(); i++) jsonArrayGirlPrev.put(users.get(i));
                            }else if(list_type.equals("0")) {
                                if (l_page == 1) jsonArrayBoyPrev = new JSONArray();
                                for (int i = 0; i < users.length(); i++) jsonArrayBoyPrev.put(users.get(i));
                            }

                            // The first page's top three stand on the podium; later pages only
                            // extend the list. A first page of fewer than three users throws, the
                            // catch below swallows the error, and neither last_page_id nor the list
                            // is updated.
                            if (l_page == 1) {
                            // Compared with the stored "username", the same value sent as user_id
                            // in the request.
                            String cp_user1 = users.getJSONObject(0).getString("user_id");
                            String cp_user2 = users.getJSONObject(1).getString("user_id");
                            String cp_user3 = users.getJSONObject(2).getString("user_id");

                            if(cp_user1.equals(UtilSh.getString("username",""))){
                                updateRank(1);
                                imgRank1.setOnClickListener(null);
                            }else if(cp_user2.equals(UtilSh.getString("username",""))){
                                updateRank(2);
                                imgRank2.setOnClickListener(null);
                            }else if(cp_user3.equals(UtilSh.getString("username",""))){
                                updateRank(3);
                                imgRank3.setOnClickListener(null);
                            }

                            // No placeholder here, so a podium image stays blank until its URL
                            // loads.
                            Glide.with(getContext()).load(users.getJSONObject(0).getString("profile_image")).circleCrop().into(imgRank1);
                            String flag1 = flagOf(users.getJSONObject(0).getString("location"));

                            String country1 = flag1 + " " + new Locale("", users.getJSONObject(0).getString("location")).getDisplayCountry();
                            imgRank1Lavel.setText(country1);
                            imgRank1Name.setText(users.getJSONObject(0).getString("name"));
                            imgRank1Points.setText(users.getJSONObject(0).getString("points"));

                            Glide.with(getContext()).load(users.getJSONObject(1).getString("profile_image")).circleCrop().into(imgRank2);

                            String flag2 = flagOf(users.getJSONObject(1).getString("location"));

                            String country2 = flag2 + " " + new Locale("", users.getJSONObject(1).getString("location")).getDisplayCountry();
                            imgRank2Lavel.setText(country2);
                            imgRank2Name.setText(users.getJSONObject(1).getString("name"));
                            imgRank2Points.setText(users.getJSONObject(1).getString("points"));

                            Glide.with(getContext()).load(users.getJSONObject(2).getString("profile_image")).circleCrop().into(imgRank3);

                            String flag3 = flagOf(users.getJSONObject(2).getString("location"));

                            String country3 = flag3 + " " + new Locale("", users.getJSONObject(2).getString("location")).getDisplayCountry();
                            imgRank3Lavel.setText(country3);
                            imgRank3Name.setText(users.getJSONObject(2).getString("name"));
                            imgRank3Points.setText(users.getJSONObject(2).getString("points"));

                            // Final copies for the listeners, the same as in preLoadedData.
                            final String dlg_UserID1 = users.getJSONObject(0).getString("user_id");
                            final String dlg_UserName1 = users.getJSONObject(0).getString("name");
                            final String dlg_UserLocation1 = users.getJSONObject(0).getString("location");
                            final String dlg_UserGender1 = users.getJSONObject(0).getString("gender");
                            final String dlg_UserAge1 = users.getJSONObject(0).getString("age");
                            final String dlg_UserImg1 = users.getJSONObject(0).getString("profile_image");

                            imgRank1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(getContext(), AppUsrProfileActivity.class);
                                    intent.putExtra("user_id", dlg_UserID1);
                                    intent.putExtra("name", dlg_UserName1);
                                    intent.putExtra("age", Integer.parseInt(dlg_UserAge1));
                                    intent.putExtra("gender", Integer.parseInt(dlg_UserGender1));
                                    intent.putExtra("location", dlg_UserLocation1);
                                    intent.putExtra("image", dlg_UserImg1);
                                    intent.putExtra("is_verified", 1);
                                    startActivity(intent);
                                }
                            });

                            final String dlg_UserID2 = users.getJSONObject(1).getString("user_id");
                            final String dlg_UserName2 = users.getJSONObject(1).getString("name");
                            final String dlg_UserLocation2 = users.getJSONObject(1).getString("location");
                            final String dlg_UserGender2 = users.getJSONObject(1).getString("gender");
                            final String dlg_UserAge2 = users.getJSONObject(1).getString("age");
                            final String dlg_UserImg2 = users.getJSONObject(1).getString("profile_image");

                            imgRank2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(getContext(), AppUsrProfileActivity.class);
                                    intent.putExtra("user_id", dlg_UserID2);
                                    intent.putExtra("name", dlg_UserName2);
                                    intent.putExtra("age", Integer.parseInt(dlg_UserAge2));
                                    intent.putExtra("gender", Integer.parseInt(dlg_UserGender2));
                                    intent.putExtra("location", dlg_UserLocation2);
                                    intent.putExtra("image", dlg_UserImg2);
                                    intent.putExtra("is_verified", 1);
                                    startActivity(intent);
                                }
                            });

                            final String dlg_UserID3 = users.getJSONObject(2).getString("user_id");
                            final String dlg_UserName3 = users.getJSONObject(2).getString("name");
                            final String dlg_UserLocation3 = users.getJSONObject(2).getString("location");
                            final String dlg_UserGender3 = users.getJSONObject(2).getString("gender");
                            final String dlg_UserAge3 = users.getJSONObject(2).getString("age");
                            final String dlg_UserImg3 = users.getJSONObject(2).getString("profile_image");

                            imgRank3.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(getContext(), AppUsrProfileActivity.class);
                                    intent.putExtra("user_id", dlg_UserID3);
                                    intent.putExtra("name", dlg_UserName3);
                                    intent.putExtra("age", Integer.parseInt(dlg_UserAge3));
                                    intent.putExtra("gender", Integer.parseInt(dlg_UserGender3));
                                    intent.putExtra("location", dlg_UserLocation3);
                                    intent.putExtra("image", dlg_UserImg3);
                                    intent.putExtra("is_verified", 1);
                                    startActivity(intent);
                                }
                            });

                            // Clears again the slot that one of the three listeners above has just
                            // re-armed, when the current user is on the podium.
                            if(cp_user1.equals(UtilSh.getString("username",""))) imgRank1.setOnClickListener(null);
                            else if(cp_user2.equals(UtilSh.getString("username",""))) imgRank2.setOnClickListener(null);
                            else if(cp_user3.equals(UtilSh.getString("username",""))) imgRank3.setOnClickListener(null);

                            // Drops the podium users so only users from the fourth on are appended
                            // to the list.
                            users.remove(0);
                            users.remove(0);
                            users.remove(0);
                            }

                            // Page 1 done becomes 2, which the next scroll load sends as
                            // "last_value".
                            last_page_id++;

                            // Each page is appended after the previous ones.
                            for (int i = 0; i < users.length(); i++) jsonArrayPrev.put(users.get(i));
                            // The adapter gets the whole accumulated array, not just the new page.
                            adapter.updateItems(jsonArrayPrev);
                        }else{
                            // Set only on a successful, status 1 response with no users. Errors
                            // and failures leave paging open.
                            isLastPage = true;
                        }

                    }

                }catch (Exception ex){
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                isLoading = false;
                pd.dismiss();
            }
        });

    }

    // Each letter of the two-letter location code becomes a regional indicator symbol. For "US",
    // 'U' (0x55) - 0x41 + 0x1F1E6 = 0x1F1FA, and the pair of symbols renders as one flag; each
    // half is above 0xFFFF, so toChars gives a surrogate pair. A shorter code gets no flag.
    private String flagOf(String c) {
        // A null code would throw here. preLoadedData's catch does not cover that, since it only
        // catches JSONException.
        if (c.length() < 2) return "";
        // Expects uppercase letters. A lowercase 'u' (0x75) gives 0x1F21A, outside the regional
        // indicator range 0x1F1E6 to 0x1F1FF, so it does not form a flag.
        return new String(Character.toChars(Character.codePointAt(c, 0) - asciiOffset + flagOffset))
                + new String(Character.toChars(Character.codePointAt(c, 1) - asciiOffset + flagOffset));
    }
}
