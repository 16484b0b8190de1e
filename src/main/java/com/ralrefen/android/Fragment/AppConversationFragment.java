/*
 * Shows the user's conversations from the local database helper as a paged list, inside a
 * NestedScrollView. onViewCreated builds the helper and starts the refresh spinner, then calls
 * initLoad. initLoad sets up the adapter, pull-to-refresh and a scroll listener, and both of these
 * feed showList. showList reads the page in currentPage and hands the conversation ids to the host
 * activity. It then appends one row per conversation, plus a trailing loading row for full pages.
 * The paging fields are shared state between the listeners and showList. checkStat passes ids to
 * the adapter's updateJob.
 */
package com.ralrefen.android.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralrefen.android.Activity.AppUsrActivity;
import com.ralrefen.android.Adapter.UserAdapterChat;
import com.ralrefen.android.Helper.AppDataHelp;
import com.ralrefen.android.Model.UserRank;
import com.ralrefen.android.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConversationFragment extends Fragment {


    RecyclerView rvList;
    UserAdapterChat userAdapter;
    SwipeRefreshLayout swipe_refresh_layout;
    /**
     * Static, so one flag is shared by all instances; it is true from onAttach until onDetach.
     */
    public static boolean isLoaded=false;
    public AppDataHelp db;
    JSONObject conversations=new JSONObject();
    AlertDialog alertDialog;
    NestedScrollView nestedScrollView;

    boolean isLoading = false;
    /**
     * Page number passed to getAllConversations; it starts at 1, is reset by pull-to-refresh and
     * is raised by the scroll listener.
     */
    private int currentPage = 1;
    /**
     * Once true, the scroll listener stops calling showList until pull-to-refresh clears it.
     */
    private boolean isLastPage = false;
    int itemCount = 0;
    public int pageNo;
    LinearLayoutManager mLayoutManager;

    public AppConversationFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        isLoaded=true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isLoaded=false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resets paging so a newly created fragment always loads from page 1.
        isLoading = false;
        currentPage = 1;
        isLastPage = false;
        itemCount = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_app_conversation, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // Block screenshots and screen recording of the conversation list
        requireActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);


        db=new AppDataHelp(requireActivity());
        rvList=view.findViewById(R.id.rv_list);
        nestedScrollView=view.findViewById(R.id.nestedScrollView);
        swipe_refresh_layout=view.findViewById(R.id.swipe_refresh_layout);
        // The spinner shows during the first load; showList turns it off after a non-empty page or
        // an empty result.
        swipe_refresh_layout.setRefreshing(true);
        initLoad();
    }
    public void initLoad(){
        // Nested scrolling is disabled so the enclosing NestedScrollView does the scrolling that
        // setScroll watches.
        rvList.setNestedScrollingEnabled(false);
        mLayoutManager = new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false);
        rvList.setLayoutManager(mLayoutManager);
        userAdapter=new UserAdapterChat(requireActivity(),new ArrayList<>());
        rvList.setAdapter(userAdapter);

        // The adapter is cleared and paging is reset before page 1 is read again, so old rows are
        // not shown twice.
        swipe_refresh_layout.setOnRefreshListener(() ->{

            itemCount=0;
            currentPage=1;
            isLastPage=false;
            isLoading=false;
            userAdapter.clear();
            showList();
        });

        showList();
        setScroll();

    }

    private void setScroll(){
        nestedScrollView.setOnScrollChangeListener((NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) -> {
                    // The last child holds the content, and diff is the gap between its bottom and
                    // the bottom of the viewport. For example, a bottom of 2000 with a height of
                    // 800 and scrollY of 1200 gives 0, so the end has been reached.
                    View view = nestedScrollView.getChildAt(nestedScrollView.getChildCount() - 1);

                    int diff = (view.getBottom() - (nestedScrollView.getHeight() + nestedScrollView
                            .getScrollY()));

                    if (diff == 0) {

                        int visibleItemCount = mLayoutManager.getChildCount();
                        int totalItemCount = mLayoutManager.getItemCount();
                        int pastItems = mLayoutManager.findFirstVisibleItemPosition();

                        // With 5 visible rows starting at position 15 of 20, 5 + 15 >= 20, so the
                        // last row is on screen.
                        if ((visibleItemCount + pastItems) >= totalItemCount) {
                            // findFirstVisibleItemPosition returns -1 when no row is visible;
                            // totalItemCount >= 1 skips an empty list.
                            if (pastItems >= 0 && totalItemCount >= 1) {
                                isLoading = true;
                                currentPage++;

                                if (!isLastPage) {
                                    showList();
                                }
                            }
                        }
                    }
        });
    }

    private void showList(){
        try{

            // Expects a "conv" array of row objects and a "convId" array. A missing key or field
            // throws, and the catch below logs it with the paging state left as it was.
            conversations=db.getAllConversations(currentPage);

            if(conversations.has("conv")&&conversations.getJSONArray("conv").length()>0){

                ((AppUsrActivity)requireContext()).checkUsrId(conversations.getJSONArray("convId"));

                ArrayList<UserRank> userRanks=new ArrayList<>();

                JSONArray array=conversations.getJSONArray("conv");
                for(int i=0;i<array.length();i++){
                    itemCount++;
                    JSONObject conversation=array.getJSONObject(i);
                    userRanks.add(new UserRank(conversation.getString("user_id"),conversation.getString("name"),conversation.getString("image"),conversation.getString("age")
                            ,conversation.getString("location"),conversation.getInt("is_on"),conversation.getInt("is_verified")
                            ,conversation.getInt("read_status"),conversation.getInt("message_type"),conversation.getString("real_message_or_path")
                            ,conversation.getInt("created"),conversation.getString("gender"),conversation.getInt("unread_count")));
                }

                if(userRanks.size()>0){
                    // Later pages first remove the loading row left at the end of the previous
                    // page.
                    if (currentPage != 1) userAdapter.removeLoading();
                    userAdapter.addItems(userRanks);

                    // Only a page of 10 or more rows gets a trailing loading row; a page of 7
                    // leaves none.
                    if(userRanks.size()>=10)
                        userAdapter.addLoading();

                    isLoading = false;
                    swipe_refresh_layout.setRefreshing(false);

                }else{
                    isLastPage=true;
                    userAdapter.removeLoading();
                    Toast.makeText(requireContext(),"That's all",Toast.LENGTH_SHORT).show();
                }

            }else{
                // A missing or empty "conv" ends paging and stops the spinner.
                swipe_refresh_layout.setRefreshing(false);
                isLastPage=true;
                userAdapter.removeLoading();
                Toast.makeText(requireContext(),"No Conversation",Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Each element is read as a string and given to updateJob; an unreadable element is logged and
     * the rest are still processed.
     */
    public void checkStat(JSONArray array){
        for(int i=0;i<array.length();i++){
            try{
                userAdapter.updateJob(array.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
