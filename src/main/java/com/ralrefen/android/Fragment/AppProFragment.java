/*
 * Shows the signed-in user's profile, built from values stored through UtilSh and flags held in
 * static fields of GlobalAppFunc, and sends each tap to another screen or action. onViewCreated
 * finds the views, sets listeners and sets the first switch and visibility state once. Each
 * onResume calls updateView, which reloads the text, picture, membership line and
 * verification-dependent rows, then setUpdateState syncs the two switches with the shared flags.
 * Switch changes write those same static flags and call the host activity, so the host must be an
 * AppUsrActivity. Taps are routed by view id in onClick.
 */
package com.ralrefen.android.Fragment;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.ralrefen.android.Activity.AppEditUsrProActivity;
import com.ralrefen.android.Activity.AppFreeCreditsActivity;
import com.ralrefen.android.Activity.AppLoginAcivity;
import com.ralrefen.android.Activity.AppSettingsActivity;
import com.ralrefen.android.Activity.AppStrActivity;
import com.ralrefen.android.Activity.AppUserLikesActivity;
import com.ralrefen.android.Activity.AppUsrActivity;
import com.ralrefen.android.Activity.AppUsrFriendsActivity;
import com.ralrefen.android.Activity.AppWebActivity;
import com.ralrefen.android.Helper.AppReqEncrypt;
import com.ralrefen.android.Helper.AppRetClnt;
import com.ralrefen.android.Helper.AppRetInt;
import com.ralrefen.android.Helper.GlobalAppFunc;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.android.Helper.WebCallService;
import com.ralrefen.android.R;
import com.bumptech.glide.Glide;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppProFragment extends Fragment implements View.OnClickListener {

    TextView profile_name,user_age,profile_id,tvcoin,is_vip_mem_exp;
    LinearLayout is_vip,support_app,daily_reward,faq_app,is_vip_mem_ll,free_call_rec_ll,do_not_dis_ll,online_new_usr,coin_store_ll,liked_user;
    View do_not_dis_rec;
    View is_vip_vw;
    Switch free_call_swt,do_not_dis_swt;
    String username;
    ProgressDialog pd;
    /**
     * Copies of GlobalAppFunc.IsVeri and GenVeri, refreshed on each updateView and read only
     * there.
     */
    int is_verified = 0, gender_fully_verified = 0;
    /**
     * Read once in onViewCreated and then reused by updateView, so a gender change stored later
     * shows only after the view is created again; "1" selects the girl drawables and "0" the
     * daily-reward layout.
     */
    String gender = "0";
    private Uri mInvitationUrl = null;
    int has_vip_mem=0;
    /**
     * Expiry value from SUB_STATE "mem_exp", kept only to build the "Plan expires in" text.
     */
    Long mem_ep_time = 0L;
    ImageView btn_open_settings;
    ImageView vip_mem,user_type_image,edit_profile;
    ImageView profile_picture;
    LinearLayout logout;



    /**
     * Static, so it is shared by every instance: true from onAttach until onDetach, letting other
     * code check whether this fragment is attached.
     */
    public static boolean isLoaded = false;

    public AppProFragment() {
        
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        isLoaded = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isLoaded = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_app_pro_new, container, false);
    }

    /**
     * Splits the input into whole sixties and the remainder, padding the remainder to two digits:
     * 125 gives 125/60 = 2 and 125%60 = 5, so "2:05"; 59 gives "0:59".
     */
    private String getDuration(int seconds) {

        int duration = seconds;
        int hours = duration / 60;
        int minutes = duration % 60;

        return hours + ":" + String.format("%02d", minutes);
    }

    private ClipData myClip;
    private ClipboardManager myClipboard;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // One dialog is made here and reused by every daily-reward request, which shows it before
        // the call and dismisses it on each reply path.
        pd = new ProgressDialog(getContext());
        pd.setMessage("Please Wait ..");
        myClipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

        // Defaults to an empty string, which matches neither "0" nor "1", so every gender branch
        // below falls to its else side.
        gender = UtilSh.getString("gender","");
        btn_open_settings = view.findViewById(R.id.btn_open_settings);
        btn_open_settings.setOnClickListener(this);

        profile_name = view.findViewById(R.id.profile_name);
        user_age = view.findViewById(R.id.user_age);
        profile_id = view.findViewById(R.id.profile_id);
        tvcoin = view.findViewById(R.id.tvcoin);
        vip_mem = view.findViewById(R.id.vip_mem);
        is_vip_mem_exp = view.findViewById(R.id.is_vip_mem_exp);
        is_vip_mem_ll = view.findViewById(R.id.is_vip_mem_ll);
        profile_picture = view.findViewById(R.id.profile_picture);
        user_type_image = view.findViewById(R.id.user_type_image);

        is_vip = view.findViewById(R.id.is_vip);
        coin_store_ll = view.findViewById(R.id.coin_store_ll);
        coin_store_ll.setOnClickListener(this);
        liked_user = view.findViewById(R.id.liked_user);
        liked_user.setOnClickListener(this);
        view.findViewById(R.id.friend_list).setOnClickListener(this);



        logout = view.findViewById(R.id.logout);
        logout.setOnClickListener(this);
        // Seeds the id and coin count from stored values; updateView refreshes the coins again on
        // every resume.
        profile_id.setText(UtilSh.getString("username",""));
        tvcoin.setText(UtilSh.getInt("coins",0)+"");

        free_call_rec_ll = view.findViewById(R.id.free_call_rec_ll);
        free_call_swt = view.findViewById(R.id.free_call_swt);

        // Set before the listener is attached, so this first check state does not call the host
        // activity.
        if(GlobalAppFunc.IsFrCl == 1){
            free_call_swt.setChecked(true);
        }else{
            free_call_swt.setChecked(false);
        }

        // Writes the choice to GlobalAppFunc.IsFrCl and tells the host activity; the cast fails if
        // the fragment sits in any other activity.
        free_call_swt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked == true ){
                    GlobalAppFunc.IsFrCl = 1;
                    ((AppUsrActivity)getContext()).wantRecCall(1);
                }else{
                    GlobalAppFunc.IsFrCl = 0;
                    ((AppUsrActivity)getContext()).wantRecCall(0);
                }
            }
        });





        daily_reward = view.findViewById(R.id.daily_reward);
        // Gender "0" gets the daily-reward row and never the free-call row; any other value hides
        // the reward row and shows the free-call row only when IsSplUsr is 1.
        if(gender.equals("0")){
            view.findViewById(R.id.daily_reward_sep).setVisibility(View.VISIBLE);
            view.findViewById(R.id.free_call_rec).setVisibility(View.GONE);
            daily_reward.setVisibility(View.VISIBLE);
            daily_reward.setOnClickListener(this);
            free_call_rec_ll.setVisibility(View.GONE);
        }else{
            view.findViewById(R.id.daily_reward_sep).setVisibility(View.GONE);
            daily_reward.setVisibility(View.GONE);

            // free call rec
            if(GlobalAppFunc.IsSplUsr == 1){
                view.findViewById(R.id.free_call_rec).setVisibility(View.VISIBLE);
                free_call_rec_ll.setVisibility(View.VISIBLE);
            }else{
                view.findViewById(R.id.free_call_rec).setVisibility(View.GONE);
                free_call_rec_ll.setVisibility(View.GONE);
            }
        }

        edit_profile = view.findViewById(R.id.edit_profile);
        edit_profile.setOnClickListener(this);

        is_vip.setOnClickListener(this);

        support_app = view.findViewById(R.id.support_app);
        support_app.setOnClickListener(this);


        do_not_dis_ll = view.findViewById(R.id.do_not_dis_ll);
        do_not_dis_swt = view.findViewById(R.id.do_not_dis_swt);
        do_not_dis_rec = view.findViewById(R.id.do_not_dis_rec);
        is_vip_vw = view.findViewById(R.id.is_vip_vw);

        // Registered after the free-call listener, so the free_call_swt.setChecked(false) call
        // inside it reaches that listener.
        do_not_dis_swt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked == true ){
                    // The warning toast appears only for users whose IsVeri is not 1; for IsVeri 1
                    // updateView hides this whole row anyway.
                    if(GlobalAppFunc.IsVeri != 1){
                        Toast.makeText(getContext(), "You will not receive any calls", Toast.LENGTH_LONG).show();
                    }
                    GlobalAppFunc.IsDoDis = 1;
                    ((AppUsrActivity)getContext()).doNotDis(1);
                    // Turning do-not-disturb on also forces free calls off; if the free-call
                    // switch was checked, setChecked(false) fires its listener, which sets IsFrCl
                    // to 0 again and calls wantRecCall(0).
                    GlobalAppFunc.IsFrCl = 0;
                    free_call_swt.setChecked(false);
                }else{
                    GlobalAppFunc.IsDoDis = 0;
                    // Turning do-not-disturb off also resets CntNotRec to 0 before the host is
                    // told.
                    GlobalAppFunc.CntNotRec = 0;
                    ((AppUsrActivity)getContext()).doNotDis(0);
                }
            }
        });

        // Only the is_vip_mem_ll row is set here; updateView handles vip_mem and the expiry text.
        // A missing "has_mem" or "mem_exp" throws JSONException and leaves the views as they were.
        JSONObject subst = GlobalAppFunc.SUB_STATE;
        try {
            has_vip_mem = subst.getInt("has_mem");

            if(has_vip_mem == 1){
                is_vip_mem_ll.setVisibility(View.VISIBLE);

                mem_ep_time = subst.getLong("mem_exp");
                // The expiry value and a pattern string are handed to GlobalAppFunc.getDate, and
                // the result is appended to the label.
                is_vip_mem_exp.setText("Plan expires in "+GlobalAppFunc.getDate(mem_ep_time,"EEE, d MMMM yy"));
            }else{
                is_vip_mem_ll.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Syncs both switches with the shared flags. Listeners are already attached when this runs, so
     * any change of check state calls the host activity as if the user had tapped. Needs the views
     * from onViewCreated, so it must not run before that.
     */
    public void setUpdateState(){

        // The do-not-disturb switch is only synced for users whose IsVeri is not 1, the same users
        // for whom updateView shows its row.
        if(GlobalAppFunc.IsVeri != 1){

            if(GlobalAppFunc.IsDoDis == 0){
                do_not_dis_swt.setChecked(false);
            }else{
                do_not_dis_swt.setChecked(true);
            }
        }


        // Free calls show as on only when both IsFrCl and IsSplUsr are 1; for example IsFrCl 1
        // with IsSplUsr 0 unchecks the switch, which through its listener resets IsFrCl to 0.
        if(GlobalAppFunc.IsFrCl == 1 && GlobalAppFunc.IsSplUsr == 1){
            free_call_swt.setChecked(true);
        }else{
            free_call_swt.setChecked(false);
        }

    }


    /**
     * Called on every resume: it rereads the flags and stored profile values, redraws the view,
     * then ends with setUpdateState.
     */
    private void updateView() {
        is_verified = GlobalAppFunc.IsVeri;
        gender_fully_verified = GlobalAppFunc.GenVeri;
        // The earnings row shows only when either verification flag is 1 and gender is "1"; every
        // other combination hides both the row and its separator view.
        if(is_verified == 1 || gender_fully_verified == 1){
            if(gender.equals("1")){
                is_vip.setVisibility(View.VISIBLE);
                is_vip_vw.setVisibility(View.VISIBLE);
            }else{
                is_vip.setVisibility(View.GONE);
                is_vip_vw.setVisibility(View.GONE);
            }
        }else{
            is_vip.setVisibility(View.GONE);
            is_vip_vw.setVisibility(View.GONE);
        }

        username = UtilSh.getString("username","");
        String name = UtilSh.getString("name","");
        int coins = UtilSh.getInt("coins",0);
        String email = UtilSh.getString("email","");
        String birthday = UtilSh.getString("birthday","");
        // Age falls back to 18 when nothing is stored.
        int age = UtilSh.getInt("age",18);

        String image_urls = UtilSh.getString("image_urls","");



        tvcoin.setText(String.valueOf(coins));
        profile_name.setText(name);

        if(gender.equals("1")){
            user_type_image.setImageResource(R.drawable.ic_female_outline);
        }else{
            user_type_image.setImageResource(R.drawable.ic_male_outline);
        }
        user_age.setText(String.valueOf(age));

        /*
         *     BELOW CODE : FOR CHECK PROFILE PICTURE
         * */

        String profile_pic_link = "";
        // "image_urls" holds a JSON array, and only the "url" of its first element is used. An
        // empty array, bad JSON or a missing "url" key all leave the link empty, so the default
        // drawable is loaded.
        if(!image_urls.equals("")){
            try {
                JSONArray arr = new JSONArray(image_urls);
                if(arr.length() > 0){
                    JSONObject obj = arr.getJSONObject(0);
                    profile_pic_link = obj.getString("url");
                }
            } catch (JSONException ex) {
                profile_pic_link = "";
            }
        }

        // With no link the gender drawable itself is shown; with a link the same drawable is used
        // as a placeholder while Glide loads, and both paths crop to a circle.
        if(profile_pic_link.equals("")){
            if(gender.equals("1")){
                Glide.with(this).load(R.drawable.ic_girl).circleCrop().into(profile_picture);
            }else{
                Glide.with(this).load(R.drawable.ic_boy).circleCrop().into(profile_picture);
            }
        }else{
            if(gender.equals("1")){
                Glide.with(this).load(profile_pic_link).placeholder(R.drawable.ic_girl).circleCrop().into(profile_picture);
            }else{
                Glide.with(this).load(profile_pic_link).placeholder(R.drawable.ic_boy).circleCrop().into(profile_picture);
            }
        }

        profile_picture.setOnClickListener(this);



        /*
         *  CHECK FOR MEMBERSHIP UPDATE
         */
        JSONObject subst = GlobalAppFunc.SUB_STATE;
        try {
            has_vip_mem = subst.getInt("has_mem");

            // Members see the badge and the expiry text; others have both hidden. A JSONException
            // skips both, leaving their last state.
            if(has_vip_mem == 1){
                vip_mem.setVisibility(View.VISIBLE);
                is_vip_mem_exp.setVisibility(View.VISIBLE);
                mem_ep_time = subst.getLong("mem_exp");
                is_vip_mem_exp.setText("Plan expires in "+GlobalAppFunc.getDate(mem_ep_time,"EEE, d MMMM yy"));
            }else{
                vip_mem.setVisibility(View.GONE);
                is_vip_mem_exp.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Verified users (IsVeri 1) never see the do-not-disturb row or its separator view.
        if(is_verified == 1){
            do_not_dis_ll.setVisibility(View.GONE);
            do_not_dis_rec.setVisibility(View.GONE);
        }else{
            do_not_dis_ll.setVisibility(View.VISIBLE);
            do_not_dis_rec.setVisibility(View.VISIBLE);
        }

        setUpdateState();
    }



    /**
     * Returns true when any running service reported by ActivityManager has the same class name as
     * the given class; the search is capped at Integer.MAX_VALUE entries.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Logout asks first; the dialog cannot be dismissed by tapping outside, so only its two
        // buttons close it.
        if(id == R.id.logout){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Are you sure?");
            builder.setMessage("All your data will be deleted");

            builder.setCancelable(false);
            builder.setPositiveButton("Logout", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // keep the last username after clearing stored data
                    String prev_usrnm = UtilSh.getString("username","");
                    UtilSh.clear();
                    UtilSh.save();
                    if(!prev_usrnm.equals("")){
                        UtilSh.putValue("prev_username",prev_usrnm);
                        UtilSh.save();
                    }
                    // The call service is stopped only if found running, then the login screen
                    // opens and the host activity finishes, so Back cannot return to the cleared
                    // session.
                    if (isMyServiceRunning(WebCallService.class)) {
                        getActivity().stopService(new Intent(getActivity(), WebCallService.class));
                    }
                    Intent intent = new Intent(getActivity(), AppLoginAcivity.class);
                    startActivity(intent);
                    getActivity().finish();
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();

        }else if(id == R.id.edit_profile){
            Intent intent = new Intent(getActivity(), AppEditUsrProActivity.class);
            startActivity(intent);
        }else if(id == R.id.daily_reward){

            // The progress dialog stays up until one of the reply paths below dismisses it.
            pd.show();
            AppRetInt service = AppRetClnt.getClient().create(AppRetInt.class);
            // The user id is added to AppReqEncrypt's list before GetData builds the request body,
            // so this call must come first.
            AppReqEncrypt.AddToList("user_id",UtilSh.getString("username",""));
            retrofit2.Call<ResponseBody> call2 = service.AppVwStat(GlobalAppFunc.createToken("getViewStatus"),AppReqEncrypt.GetData());
            call2.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if(response.isSuccessful()){

                        try {
                            String res = response.body().string();
                            // The reply body is decrypted before it is parsed as JSON. Any error
                            // here, including a missing key in the reply, falls to the catch below
                            // and shows the generic toast.
                            res = GlobalAppFunc.decryptReply(res);
                            JSONObject vinfo = new JSONObject(res);
                            if(vinfo.getInt("status") == 1){

                                pd.dismiss();

                                // A status of 1 stores the new token for "getViewStatus" and
                                // copies the reward limits, star counts and conversion ratio into
                                // shared fields and storage before the credits screen reads them.
                                GlobalAppFunc.setValTok("getViewStatus",vinfo.getString("token"));

                                GlobalAppFunc.daily_lmt_ads = vinfo.getInt("remain_vws");
                                GlobalAppFunc.daily_ref_on = vinfo.getInt("ref_on");
                                GlobalAppFunc.daily_ref_join = vinfo.getInt("ref_join");
                                GlobalAppFunc.daily_ref_pur = vinfo.getInt("ref_buy");
                                UtilSh.putValue("stars",vinfo.getInt("stars"));
                                UtilSh.save();


                                GlobalAppFunc.min_star_req = vinfo.getInt("min_stars");
                                GlobalAppFunc.vdo_star_credit = vinfo.getInt("vdo_stars");
                                GlobalAppFunc.star_conv_ratio = vinfo.getDouble("conv_ratio");

                                // A reply that comes after the user has left opens nothing.
                                if (isAdded()) {
                                    Intent intent = new Intent(getActivity(), AppFreeCreditsActivity.class);
                                    startActivity(intent);
                                }

                            }else{
                                pd.dismiss();
                                if (isAdded()) Toast.makeText(getContext(),"Something Went to Wrong",Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            pd.dismiss();
                            if (isAdded()) Toast.makeText(getContext(),"Something Went to Wrong",Toast.LENGTH_LONG).show();
                        }

                    }
                    else{
                        // A reply with a non-success HTTP code is passed to
                        // GlobalAppFunc.retrofitErrorHandel along with the code, but only while
                        // the fragment is still attached.
                        pd.dismiss();
                        if (isAdded()) GlobalAppFunc.retrofitErrorHandel(getContext(),response.code());
                    }

                }
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Network errors dismiss the dialog and show a toast only when the fragment is
                    // still added.
                    pd.dismiss();
                    if (isAdded()) Toast.makeText(getContext(),"Network Failure",Toast.LENGTH_LONG).show();
                }
            });

        }else if(id == R.id.profile_picture){
            Intent intent = new Intent(getActivity(), AppEditUsrProActivity.class);
            startActivity(intent);
        }else if(id == R.id.is_vip){
            // Opens the earnings dashboard page from GlobalAppFunc.veri_url in the in-app web
            // screen.
            String veri_link = GlobalAppFunc.veri_url;
            startActivity(AppWebActivity.start(getActivity(),veri_link,"Earning Dashboard"));
        }
        else if(id == R.id.coin_store_ll){
            startActivity(new Intent(getActivity(), AppStrActivity.class));
        }
        else if(id == R.id.liked_user){
            startActivity(new Intent(getActivity(), AppUserLikesActivity.class));
        }
        else if(id == R.id.friend_list){
            startActivity(new Intent(getActivity(), AppUsrFriendsActivity.class));
        }
        else if(id == R.id.btn_open_settings){
            Intent intent = new Intent(getActivity(), AppSettingsActivity.class);
            startActivity(intent);
        }
        else if(id == R.id.support_app){
            // The support link is opened with ACTION_VIEW, so whichever app handles that URI shows
            // it.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalAppFunc.support_link)));
        }
    }

    /**
     * Refreshes only the coin text from storage; the view must already exist, because tvcoin is
     * null before onViewCreated.
     */
    public void setUpdateCoinsPro(){
        int coins = UtilSh.getInt("coins",0);
        tvcoin.setText(String.valueOf(coins));
    }
    

    @Override
    public void onResume() {
        super.onResume();
        // Running updateView here means changes made on other screens, such as profile edits or
        // coin purchases, show when the user comes back.
        updateView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


}
