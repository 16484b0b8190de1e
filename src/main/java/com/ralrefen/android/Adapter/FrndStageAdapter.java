/*
 * Builds a fixed menu of conversation actions and shows each one as a clickable row, with an icon
 * to the left of its label. The constructor fills a JSONArray with Block and Report entries, and
 * adds Delete only when isFriend is true, so the list holds two or three rows. onBindViewHolder
 * reads icon, name and type back from that array. A tap hands the row position and its type string
 * to the ItemListener supplied by the caller.
 */
package com.ralrefen.android.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrefen.android.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class FrndStageAdapter extends RecyclerView.Adapter<FrndStageAdapter.ViewHolder> {

    /**
     * Callback for a tapped row. action is the entry's type string, which is block, report or
     * delete.
     */
    public interface ItemListener {
        void onItemClick(int pos,String action);
    }

    private Context mContext;
    private FrndStageAdapter.ItemListener mListener;
    /**
     * Menu entries in display order. Each holds a drawable resource id under icon, a label under
     * name and an action key under type. getItemCount returns its length.
     */
    private JSONArray items = new JSONArray();

    public FrndStageAdapter(Context context, FrndStageAdapter.ItemListener itemListener,boolean isFriend) {
        mContext = context;
        mListener = itemListener;

        try{
            JSONObject obj1 = new JSONObject();
            obj1.put("icon",R.drawable.ic_slash);
            obj1.put("name","Block");
            obj1.put("type","block");
            items.put(obj1);

            JSONObject obj2 = new JSONObject();
            obj2.put("icon",R.drawable.ic_alert_triangle);
            obj2.put("name","Report");
            obj2.put("type","report");
            items.put(obj2);

            // Delete is appended last, so with isFriend true it sits at position 2. Block and
            // Report keep positions 0 and 1 in both cases.
            if(isFriend){
                JSONObject obj3 = new JSONObject();
                obj3.put("icon",R.drawable.ic_trash_bin_outline);
                obj3.put("name","Delete");
                obj3.put("type","delete");
                items.put(obj3);
            }
        }catch (Exception e){}

    }

    @Override
    public FrndStageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.chat_op_item, parent, false);
        return new FrndStageAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FrndStageAdapter.ViewHolder holder, final int position) {
        try{
            final int icon = items.getJSONObject(position).getInt("icon");
            final String name = items.getJSONObject(position).getString("name");
            final String type = items.getJSONObject(position).getString("type");

            holder.option_name.setText(name);
            // Puts the icon at the start edge of the label; the three zeros leave the top, end and
            // bottom edges without a drawable.
            holder.option_name.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);

            holder.conversation_option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the value captured at bind time. items is only filled in the
                    // constructor and never changes afterwards, so that position still names the
                    // tapped entry.
                    mListener.onItemClick(position,type);
                }
            });
        }catch (Exception er){}
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        LinearLayout conversation_option;
        TextView option_name;

        public ViewHolder(View itemView) {
            super(itemView);
            conversation_option = itemView.findViewById(R.id.conversation_option);
            option_name = itemView.findViewById(R.id.option_name);
        }
    }
}
