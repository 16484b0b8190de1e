/*
 * Shows a paged ranking list of users next to a header with the current user's name, coin count,
 * avatar and rank position, all read through UtilSh. onViewCreated fills that header, binds an
 * AppRankAdapter over jsonArrayPrev and requests the first page. A scroll listener requests each
 * further page once the end of the list is reached. loadVipUsers sends user id, rank type and page
 * number through AppReqEncrypt, decrypts the reply, and appends the users both to jsonArrayPrev
 * and to a per-gender cache that preLoadedData can later swap in. isLoading and isLastPage gate
 * the scroll-triggered requests, and the adapter reports the user's position back through
 * updatePosRank.
 */
package com.ralrefen.android.Fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrefen.android.Activity.AppRankUsrActivity;
import com.ralrefen.android.Adapter.AppRankAdapter;
import com.ralrefen.android.Helper.AppReqEncrypt;
import com.ralrefen.android.Helper.AppRetClnt;
import com.ralrefen.android.Helper.AppRetInt;
import com.ralrefen.android.Helper.GlobalAppFunc;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.android.Helper.rankPosInterface;
import com.ralrefen.android.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppRankFragment extends Fragment implements rankPosInterface {

    /**
     * Raised by the scroll listener when it starts a request and cleared in both the response and
     * failure callbacks, so scrolling starts at most one page request at a time.
     */
    private boolean isLoading = false;
    /**
     * Set once a page comes back with no users; after that, scrolling no longer requests pages.
     */
    private boolean isLastPage = false;
    RecyclerView rvCharm;
    AppRankAdapter adapter;
    ProgressDialog pd;
    /**
     * Rows shown by the adapter; each loaded page is appended here, and preLoadedData replaces it
     * with a copy of one gender cache.
     */
    JSONArray jsonArrayPrev = new JSONArray();
    /**
     * Accumulated pages for rank type "1"; emptied when page 1 of that type arrives.
     */
    JSONArray jsonArrayGirlPrev = new JSONArray();
    /**
     * Accumulated pages for rank type "0"; emptied when page 1 of that type arrives.
     */
    JSONArray jsonArrayBoyPrev = new JSONArray();
    /**
     * Next page number to request; it starts at 1 and grows by one after each non-empty page, e.g.
     * after two pages with users it is 3.
     */
    public int last_page_id = 1;
    ImageView cur_user_img;
    TextView cur_user_name;
    TextView cur_user_points;
    TextView cur_user_pos;
    int flagOffset = 0x1F1E6;
    int asciiOffset = 0x41;
    /**
     * Sent as rank_type with each request and also used to pick which gender cache receives the
     * results.
     */
    String rankType;
    TextView imgRank1Name, imgRank1Points, imgRank1Lavel;
    ImageView imgRank1;
    TextView imgRank2Name, imgRank2Points, imgRank2Lavel;
    ImageView imgRank2;
    TextView imgRank3Name, imgRank3Points, imgRank3Lavel;
    ImageView imgRank3;

    public AppRankFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires the fragment to have been created with arguments; rank_type is read before the
        // view exists.
        rankType = getArguments().getString("rank_type");
        return inflater.inflate(R.layout.fragment_app_rank, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // One non-cancelable dialog is reused for every page request: loadVipUsers shows it and
        // each callback dismisses it.
        pd = new ProgressDialog(getContext());
        pd.setMessage("Loading ..");
        pd.setCancelable(false);
        rvCharm = view.findViewById(R.id.rv_rank);
        cur_user_img = view.findViewById(R.id.cur_user_img);
        cur_user_name = view.findViewById(R.id.cur_user_name);
        cur_user_points = view.findViewById(R.id.cur_user_points);
        cur_user_pos = view.findViewById(R.id.cur_user_pos);
        cur_user_name.setText(UtilSh.getString("name", ""));
        cur_user_points.setText(UtilSh.getInt("coins", 0) + "");
        // image_urls holds a JSON array of objects; only the url of the first entry is used as the
        // avatar, and empty or unparsable data falls back to an empty string.
        String image = UtilSh.getString("image_urls", "");
        String profile_image = "";
        if (!image.equals("")) {
            try {
                JSONArray images = new JSONArray(image);
                if (images.length() > 0) {
                    JSONObject item = images.getJSONObject(0);
                    profile_image = item.getString("url");
                }

            } catch (JSONException e) {
                profile_image = "";
            }
        }
        // Gender "1" selects the girl drawable and any other value the boy drawable; it is shown
        // alone when there is no avatar URL and as the placeholder while a URL loads.
        String gender = UtilSh.getString("gender", "");
        if (profile_image.equals("")) {
            if (gender.equals("1")) {
                Glide.with(getContext()).load(R.drawable.ic_girl).circleCrop().into(cur_user_img);
            } else {
                Glide.with(getContext()).load(R.drawable.ic_boy).circleCrop().into(cur_user_img);
            }
        } else {
            if (gender.equals("1")) {
                Glide.with(getContext()).load(profile_image).placeholder(R.drawable.ic_girl).circleCrop().into(cur_user_img);
            } else {
                Glide.with(getContext()).load(profile_image).placeholder(R.drawable.ic_boy).circleCrop().into(cur_user_img);
            }
        }
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

        rvCharm.setLayoutManager(linearLayoutManager);
        // The adapter receives this fragment as rankPosInterface, through which updatePosRank sets
        // the position label.
        adapter = new AppRankAdapter(getContext(), jsonArrayPrev, this);
        rvCharm.setAdapter(adapter);
        rvCharm.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = linearLayoutManager.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                // Load the next page once the end of the list is reached
                if (!isLoading && !isLastPage) {
                    // Fires when the last item is visible, e.g. 5 visible rows starting at index
                    // 15 with 20 items gives 20 >= 20; findFirstVisibleItemPosition returns -1
                    // when nothing is laid out, and the second check excludes that case.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                            && firstVisibleItemPosition >= 0) {
                        loadVipUsers(last_page_id, rankType);
                        // Raised right after the asynchronous call is enqueued; the response or
                        // failure callback lowers it again.
                        isLoading = true;
                    }
                }
            }
        });

        // Requests the page held in last_page_id, which is 1 when the fragment is first created.
        loadVipUsers(last_page_id, rankType);
    }

    /**
     * Swaps the list to the cached pages for gender "1" or "0". Any other value shows an empty
     * list. A new adapter is bound using the given activity as context.
     */
    public void preLoadedData(String gender, AppRankUsrActivity activity) {
        JSONArray jsonArray = new JSONArray();
        try {
            if (gender.equals("1")) {
                jsonArray = new JSONArray(jsonArrayGirlPrev.toString());
            } else if (gender.equals("0")) {
                jsonArray = new JSONArray(jsonArrayBoyPrev.toString());
            }
            // Round-tripping through toString builds a separate array, so pages later appended to
            // jsonArrayPrev do not change the gender caches.
            jsonArrayPrev = new JSONArray(jsonArray.toString());
            adapter = new AppRankAdapter(activity, jsonArrayPrev, this);
            rvCharm.setAdapter(adapter);

        } catch (JSONException e) {

        }
    }

    @Override
    public void updatePosRank(int pos) {
        // Called by the adapter through rankPosInterface; it only forwards to updateRank.
        updateRank(pos);

    }

    public void updateRank(int pos) {
        cur_user_pos.setText(String.valueOf(pos));
    }

    /**
     * Requests page last_value of ranking list_type. Parameters are collected through
     * AppReqEncrypt's static AddToList and sent via GetData with a token for "rankUsers". A
     * successful reply is decrypted, and when its status is 1 the token it returns is stored
     * through setValTok for the next call.
     */
    public void loadVipUsers(int last_value, String list_type) {
        pd.show();
        AppRetInt apiService = AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("user_id", UtilSh.getString("username", ""));
        AppReqEncrypt.AddToList("rank_type", list_type);
        AppReqEncrypt.AddToList("last_value", String.valueOf(last_value));
        Call<ResponseBody> call = apiService.getRankUsr(
                GlobalAppFunc.createToken("rankUsers"),
                AppReqEncrypt.GetData());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Cleared before the outcome is checked, so any reply, successful or not, allows
                // the next scroll-triggered load.
                isLoading = false;
                if (response.isSuccessful()) {
                    pd.dismiss();
                    try {
                        String json = response.body().string();
                        JSONObject res = new JSONObject(GlobalAppFunc.decryptReply(json));
                        // A status other than 1 leaves the lists, the page number and the token
                        // unchanged and shows no message.
                        if (res.getInt("status") == 1) {
                            GlobalAppFunc.setValTok("rankUsers", res.getString("token"));
                            JSONArray users = res.getJSONArray("users");
                            if (users.length() > 0) {
                                if (list_type.equals("1")) {
                                    // Page 1 starts the cache for that rank type over, so
                                    // reloading from the first page does not duplicate entries;
                                    // e.g. a 20-user page 1 leaves exactly 20 cached users.
                                    if (last_value == 1) jsonArrayGirlPrev = new JSONArray();
                                    for (int i = 0; i < users.length(); i++) jsonArrayGirlPrev.put(users.get(i));
                                } else if (list_type.equals("0")) {
                                    if (last_value == 1) jsonArrayBoyPrev = new JSONArray();
                                    for (int i = 0; i < users.length(); i++) jsonArrayBoyPrev.put(users.get(i));
                                }

                                // Incremented only for non-empty pages; an empty reply instead
                                // sets isLastPage, leaving the page number where it is.
                                last_page_id += 1;
                                // Each page is appended after the previous ones.
                                for (int i = 0; i < users.length(); i++) jsonArrayPrev.put(users.get(i));
                                adapter.updateItems(jsonArrayPrev);


                            } else {
                                isLastPage = true;
                            }

                        }
                    } catch (Exception e) {
                        // Any failure reading, decrypting or parsing the body ends up here; the
                        // dialog has already been dismissed above.
                        Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    pd.dismiss();
                    // Non-2xx HTTP codes are passed on to GlobalAppFunc.retrofitErrorHandel.
                    GlobalAppFunc.retrofitErrorHandel(getContext(), response.code());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network or conversion failure: the loading flag and the dialog are reset without
                // a message, so further scrolling can request the same page again.
                isLoading = false;
                pd.dismiss();
            }
        });

    }
}
