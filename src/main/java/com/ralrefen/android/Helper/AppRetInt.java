/*
 * Declares the app's HTTP API as Retrofit service methods, each a POST whose relative path is only
 * a query string, so it resolves against the base URL given to the Retrofit builder and picks the
 * server operation through action_type. Most calls are form-encoded, and many also take a header
 * map that Retrofit turns into request headers; the upload calls are multipart instead. Every
 * method returns an unexecuted Call<ResponseBody>, so callers run it with execute or enqueue, read
 * the raw body themselves and must close it.
 */
package com.ralrefen.android.Helper;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.HeaderMap;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

/**
 * Retrofit builds an implementation of this interface at runtime through Retrofit.create; each
 * Call it hands out can be executed only once, so a retry needs Call.clone().
 */
public interface AppRetInt {

    /**
     * Form-encoded calls send their whole payload as a single "send_data" field.
     */
    @FormUrlEncoded
    @POST("?action_type=userInfoPut")
    Call<ResponseBody> ApploginUser(@Field("send_data") String sendData);

    /**
     * The three login calls differ only in the action_type they post; none of them takes a header
     * map, so no per-call headers can be passed to them.
     */
    @FormUrlEncoded
    @POST("?action_type=userInfoPutFb")
    Call<ResponseBody> ApploginUserFb(@Field("send_data") String sendData);

    @FormUrlEncoded
    @POST("?action_type=userInfoPutGoogle")
    Call<ResponseBody> ApploginUserGoogle(@Field("send_data") String sendData);

    /**
     * Sends only the form body, with no header map, as do the three login calls, AppotherUserInfo,
     * AppgetCallRateInfo, AppgetUserLikes, checkFbAccount and checkGAccount.
     */
    @FormUrlEncoded
    @POST("?action_type=userInfoGet")
    Call<ResponseBody> AppgetUser(@Field("send_data") String sendData);


    @FormUrlEncoded
    @POST("?action_type=getRewardStatus")
    Call<ResponseBody> AppgetRewardStatus(@HeaderMap Map<String, String> headerMap, @Field("send_data") String sendData);

    @FormUrlEncoded
    @POST("?action_type=checkDailyRewards")
    Call<ResponseBody> AppcheckDailyRewards(@HeaderMap Map<String, String> headerMap, @Field("send_data") String sendData);


    @FormUrlEncoded
    @POST("?action_type=otherUserInfo")
    Call<ResponseBody> AppotherUserInfo(@Field("send_data") String sendData);

    @FormUrlEncoded
    @POST("?action_type=getCallRateInfo")
    Call<ResponseBody> AppgetCallRateInfo(@Field("send_data") String sendData);


    /**
     * The charge calls share the same header-plus-field shape and differ only in action_type, so
     * picking the wrong method sends the payload to another server operation without any
     * compile-time error.
     */
    @FormUrlEncoded
    @POST("?action_type=chargeForCall")
    Call<ResponseBody> AppchargeForCall(@HeaderMap Map<String, String> headerMap, @Field("send_data") String sendData);

    /**
     * The method name and the action string differ here: AppchargeForMatch posts randMtchCl, so
     * trace a server call by its action string rather than by the method name.
     */
    @FormUrlEncoded
    @POST("?action_type=randMtchCl")
    Call<ResponseBody> AppchargeForMatch(@HeaderMap Map<String, String> headerMap, @Field("send_data") String sendData);

    @FormUrlEncoded
    @POST("?action_type=chargeForPreCall")
    Call<ResponseBody> AppchargeForPreCall(@HeaderMap Map<String, String> headerMap, @Field("send_data") String sendData);


    @FormUrlEncoded
    @POST("?action_type=chargeForRandom")
    Call<ResponseBody> AppchargeForRand(@HeaderMap Map<String, String> headerMap, @Field("send_data") String sendData);

    @FormUrlEncoded
    @POST("?action_type=chargeForMtchCall")
    Call<ResponseBody> AppchargeForMtchCall(@HeaderMap Map<String, String> headerMap, @Field("send_data") String sendData);


    @FormUrlEncoded
    @POST("?action_type=userReport")
    Call<ResponseBody> AppuserReport(@HeaderMap Map<String, String> headerMap, @Field("send_data") String sendData);

    @FormUrlEncoded
    @POST("?action_type=userBlock")
    Call<ResponseBody> AppuserBlock(@HeaderMap Map<String, String> headerMap, @Field("send_data") String sendData);

    @FormUrlEncoded
    @POST("?action_type=blockList")
    Call<ResponseBody> AppblockList(@HeaderMap Map<String, String> headerMap, @Field("send_data") String sendData);

    @FormUrlEncoded
    @POST("?action_type=updateName")
    Call<ResponseBody> AppupdateName(@HeaderMap Map<String, String> headerMap, @Field("send_data") String sendData);

    @FormUrlEncoded
    @POST("?action_type=updateUserLike")
    Call<ResponseBody> AppupdateUserLike(@HeaderMap Map<String, String> headerMap, @Field("send_data") String sendData);

    @FormUrlEncoded
    @POST("?action_type=getUserLikes")
    Call<ResponseBody> AppgetUserLikes(@Field("send_data") String sendData);

    @FormUrlEncoded
    @POST("?action_type=chkSpclCall")
    Call<ResponseBody> AppchkSpcl(@HeaderMap Map<String, String> headerMap, @Field("send_data") String sendData);

    @FormUrlEncoded
    @POST("?action_type=spclDiscnt")
    Call<ResponseBody> AppspclDis(@HeaderMap Map<String, String> headerMap, @Field("send_data") String sendData);

    @FormUrlEncoded
    @POST("?action_type=chkSpclLmt")
    Call<ResponseBody> AppfreeLmt(@HeaderMap Map<String, String> headerMap, @Field("send_data") String sendData);

    /**
     * chkLvAlw, getLvTok and gotLvTok post chkLvAlw, getLvTkn and goUsrLv; the method names do not
     * all repeat their action strings.
     */
    @FormUrlEncoded
    @POST("?action_type=chkLvAlw")
    Call<ResponseBody> chkLvAlw(@HeaderMap Map<String, String> headerMap, @Field("send_data") String sendData);

    @FormUrlEncoded
    @POST("?action_type=getLvTkn")
    Call<ResponseBody> getLvTok(@HeaderMap Map<String, String> headerMap, @Field("send_data") String sendData);

    @FormUrlEncoded
    @POST("?action_type=goUsrLv")
    Call<ResponseBody> gotLvTok(@HeaderMap Map<String, String> headerMap, @Field("send_data") String sendData);


    /**
     * AppuserCoins posts currentPoints, while getCurCoins further down posts getCurrentCoins, a
     * separate action.
     */
    @FormUrlEncoded
    @POST("?action_type=currentPoints")
    Call<ResponseBody> AppuserCoins(@HeaderMap Map<String, String> headerMap, @Field("send_data") String sendData);

    @FormUrlEncoded
    @POST("?action_type=nwUsrs")
    Call<ResponseBody> AppCallUsers(@HeaderMap Map<String, String> headerMap, @Field("send_data") String sendData);

    @FormUrlEncoded
    @POST("?action_type=callDiscnt")
    Call<ResponseBody> AppCallDis(@HeaderMap Map<String, String> headerMap, @Field("send_data") String sendData);

    /**
     * AppCallDisMtch and AppRandCallDis both post callDiscntMtch, so the two methods reach the
     * same server operation and differ only in the name callers use.
     */
    @FormUrlEncoded
    @POST("?action_type=callDiscntMtch")
    Call<ResponseBody> AppCallDisMtch(@HeaderMap Map<String, String> headerMap, @Field("send_data") String sendData);


    @FormUrlEncoded
    @POST("?action_type=callExp")
    Call<ResponseBody> AppCallExp(@HeaderMap Map<String, String> headerMap, @Field("send_data") String sendData);

    @FormUrlEncoded
    @POST("?action_type=matchDiscnt")
    Call<ResponseBody> AppMatchDis(@HeaderMap Map<String, String> headerMap, @Field("send_data") String sendData);

    @FormUrlEncoded
    @POST("?action_type=callPreDiscnt")
    Call<ResponseBody> AppCallPreDis(@HeaderMap Map<String, String> headerMap, @Field("send_data") String sendData);

    @FormUrlEncoded
    @POST("?action_type=callDiscntMtch")
    Call<ResponseBody> AppRandCallDis(@HeaderMap Map<String, String> headerMap, @Field("send_data") String sendData);



    @Multipart
    @POST("?action_type=faceUploads")
    Call<ResponseBody> AppfaceUploads(@PartMap Map<String, RequestBody> partMap,
                                      @Part MultipartBody.Part fileUpload);

    @FormUrlEncoded
    @POST("?action_type=verifyPhone")
    Call<ResponseBody> AppverifyPhone(@HeaderMap Map<String, String> headerMap,@Field("send_data") String sendData);


    @FormUrlEncoded
    @POST("?action_type=submitReferralCode")
    Call<ResponseBody> AppsubmitReferralCode(@HeaderMap Map<String, String> headerMap,@Field("send_data") String sendData);


    @FormUrlEncoded
    @POST("?action_type=submitOtp")
    Call<ResponseBody> AppsubmitOtp(@HeaderMap Map<String, String> headerMap,@Field("send_data") String sendData);


    @FormUrlEncoded
    @POST("?action_type=vipBoxUsersNew")
    Call<ResponseBody> AppvipBoxUsers(@HeaderMap Map<String, String> headerMap,@Field("send_data") String sendData);


    @FormUrlEncoded
    @POST("?action_type=genderConnect")
    Call<ResponseBody> AppgenderConnect(@HeaderMap Map<String, String> headerMap,@Field("send_data") String sendData);

    @FormUrlEncoded
    @POST("?action_type=vrsnChk")
    Call<ResponseBody> AppvrsnChk(@HeaderMap Map<String, String> headerMap,@Field("send_data") String sendData);

    @FormUrlEncoded
    @POST("?action_type=spclLog")
    Call<ResponseBody> AppSplCalLog(@HeaderMap Map<String, String> headerMap,@Field("send_data") String sendData);


    @FormUrlEncoded
    @POST("?action_type=getLikers")
    Call<ResponseBody> AppLikesList(@HeaderMap Map<String, String> headerMap,@Field("send_data") String sendData);

    @FormUrlEncoded
    @POST("?action_type=getClTkn")
    Call<ResponseBody> AppgetCallTok(@HeaderMap Map<String, String> headerMap,@Field("send_data") String sendData);


    @FormUrlEncoded
    @POST("?action_type=setFireTok")
    Call<ResponseBody> AppsetFireTok(@HeaderMap Map<String, String> headerMap,@Field("send_data") String sendData);

    @FormUrlEncoded
    @POST("?action_type=manageFriendship")
    Call<ResponseBody> AppmanageFriendship(@HeaderMap Map<String, String> headerMap,@Field("send_data") String sendData);


    @FormUrlEncoded
    @POST("?action_type=primeTimeControl")
    Call<ResponseBody> primeTimeControl(@HeaderMap Map<String, String> headerMap,@Field("send_data") String sendData);

    @FormUrlEncoded
    @POST("?action_type=sendingGift")
    Call<ResponseBody> AppsendingGift(@HeaderMap Map<String, String> headerMap,@Field("send_data") String sendData);

    @FormUrlEncoded
    @POST("?action_type=sendingGiftMsg")
    Call<ResponseBody> AppsendingGiftMsg(@HeaderMap Map<String, String> headerMap,@Field("send_data") String sendData);

    /**
     * Same multipart shape as AppfaceUploads; only the action_type differs.
     */
    @Multipart
    @POST("?action_type=requestToVerify")
    Call<ResponseBody> ApprequestToVerify(@PartMap Map<String, RequestBody> partMap,
                                      @Part MultipartBody.Part fileUpload);


    /**
     * checkFbAccount and checkGAccount post actions separate from ApploginUserFb and
     * ApploginUserGoogle, with the same form-only shape.
     */
    @FormUrlEncoded
    @POST("?action_type=checkFbAccount")
    Call<ResponseBody> checkFbAccount(@Field("send_data") String sendData);


    @FormUrlEncoded
    @POST("?action_type=checkGAccount")
    Call<ResponseBody> checkGAccount(@Field("send_data") String sendData);



    @FormUrlEncoded
    @POST("?action_type=rankUsers")
    Call<ResponseBody> getRankUsr(@HeaderMap Map<String, String> headerMap,@Field("send_data") String sendData);

    @FormUrlEncoded
    @POST("?action_type=spclMsgLog")
    Call<ResponseBody> spclMsgLog(@HeaderMap Map<String, String> headerMap,@Field("send_data") String sendData);

    /**
     * Multipart like AppfaceUploads; any values the server needs besides the file must travel as
     * partMap entries, because there is no send_data field in this call.
     */
    @Multipart
    @POST("?action_type=uploadProfileImage")
    Call<ResponseBody> uploadFileWithPartMap(@PartMap Map<String, RequestBody> partMap,
                                             @Part MultipartBody.Part file);

    @FormUrlEncoded
    @POST("?action_type=removeUsrImg")
    Call<ResponseBody> removeUsrImg(@HeaderMap Map<String, String> headerMap,@Field("send_data") String sendData);

    @FormUrlEncoded
    @POST("?action_type=getCnctUrls")
    Call<ResponseBody> getCnctUrls(@HeaderMap Map<String, String> headerMap,@Field("send_data") String sendData);

    @FormUrlEncoded
    @POST("?action_type=getConvTxt")
    Call<ResponseBody> getConvTxt(@HeaderMap Map<String, String> headerMap,@Field("send_data") String sendData);

    @FormUrlEncoded
    @POST("?action_type=sendConvData")
    Call<ResponseBody> sendConvData(@HeaderMap Map<String, String> headerMap,@Field("send_data") String sendData);


    @Multipart
    @POST("?action_type=sendConvImg")
    Call<ResponseBody> sendConvImg(@PartMap Map<String, RequestBody> partMap,
                                   @Part MultipartBody.Part fileUpload);

    @FormUrlEncoded
    @POST("?action_type=getCurrentCoins")
    Call<ResponseBody> getCurCoins(@HeaderMap Map<String, String> headerMap,@Field("send_data") String sendData);


    /**
     * purData and purDataRzr share one shape and differ only in action_type, so the method chosen
     * decides which server operation receives the payload.
     */
    @FormUrlEncoded
    @POST("?action_type=purComplete")
    Call<ResponseBody> purData(@HeaderMap Map<String, String> headerMap,@Field("send_data") String sendData);


    @FormUrlEncoded
    @POST("?action_type=purCompleteRzr")
    Call<ResponseBody> purDataRzr(@HeaderMap Map<String, String> headerMap,@Field("send_data") String sendData);

    @FormUrlEncoded
    @POST("?action_type=getPrcLstRzr")
    Call<ResponseBody> AppOthPriceList(@HeaderMap Map<String, String> headerMap,@Field("send_data") String sendData);


    @FormUrlEncoded
    @POST("?action_type=sbmtAdVwPnt")
    Call<ResponseBody> AppVwAdsSub(@HeaderMap Map<String, String> headerMap,@Field("send_data") String sendData);

    @FormUrlEncoded
    @POST("?action_type=sbmtRstrCns")
    Call<ResponseBody> AppRstrCns(@HeaderMap Map<String, String> headerMap,@Field("send_data") String sendData);

    @FormUrlEncoded
    @POST("?action_type=getViewStatus")
    Call<ResponseBody> AppVwStat(@HeaderMap Map<String, String> headerMap,@Field("send_data") String sendData);



    @FormUrlEncoded
    @POST("?action_type=sendVbMessage")
    Call<ResponseBody> sendVbMessage(@HeaderMap Map<String, String> headerMap,@Field("send_data") String sendData);

    @FormUrlEncoded
    @POST("?action_type=matchForCall")
    Call<ResponseBody> getMatchForCall(@HeaderMap Map<String, String> headerMap,@Field("send_data") String sendData);

    @FormUrlEncoded
    @POST("?action_type=setBgStatus")
    Call<ResponseBody> setBgStatus(@HeaderMap Map<String, String> headerMap,@Field("send_data") String sendData);


    @FormUrlEncoded
    @POST("?action_type=manageFriendList")
    Call<ResponseBody> AppmanageFriendList(@HeaderMap Map<String, String> headerMap,@Field("send_data") String sendData);


    /**
     * As in every form call here, the body is URL-encoded, so send_data may hold any text such as
     * a JSON string; a value like a=1&b=2 has its & and = escaped and reaches the server as one
     * field, not two.
     */
    @FormUrlEncoded
    @POST("?action_type=convertStarsToCoins")
    Call<ResponseBody> postStToCoins(@HeaderMap Map<String, String> headerMap, @Field("send_data") String sendData);


}
