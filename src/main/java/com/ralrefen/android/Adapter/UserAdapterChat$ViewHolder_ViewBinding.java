/*
 * Binds and releases the seven view fields of UserAdapterChat.ViewHolder under ButterKnife's
 * Unbinder contract. The constructor looks up each field by id in the source view and casts it to
 * the field's declared type. unbind sets every field back to null and may run only once.
 */
package com.ralrefen.android.Adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralrefen.android.R;

public class UserAdapterChat$ViewHolder_ViewBinding implements Unbinder {
  private UserAdapterChat.ViewHolder target;

  public UserAdapterChat$ViewHolder_ViewBinding(UserAdapterChat.ViewHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is missing or the view has another type, and the
    // description string names the field in that message. This means list_item_chat must contain
    // all seven ids with these view types.
    target.chat_profile_image = Utils.findRequiredViewAsType(source, R.id.chat_profile_image, "field 'chat_profile_image'", ImageView.class);
    target.conv_user_status = Utils.findRequiredViewAsType(source, R.id.conv_user_status, "field 'conv_user_status'", ImageView.class);
    target.conversation_opener = Utils.findRequiredViewAsType(source, R.id.conversation_opener, "field 'conversation_opener'", RelativeLayout.class);
    target.chat_name = Utils.findRequiredViewAsType(source, R.id.chat_name, "field 'chat_name'", TextView.class);
    target.last_message = Utils.findRequiredViewAsType(source, R.id.last_message, "field 'last_message'", TextView.class);
    target.last_message_time = Utils.findRequiredViewAsType(source, R.id.last_message_time, "field 'last_message_time'", TextView.class);
    target.unread_message_count = Utils.findRequiredViewAsType(source, R.id.unread_message_count, "field 'unread_message_count'", TextView.class);
  }

  @Override
  public void unbind() {
    UserAdapterChat.ViewHolder target = this.target;
    // A second unbind call finds target already null and throws, so each binding must be unbound
    // exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields means any later call fails at the guard above.
    this.target = null;

    target.chat_profile_image = null;
    target.conv_user_status = null;
    target.conversation_opener = null;
    target.chat_name = null;
    target.last_message = null;
    target.last_message_time = null;
    target.unread_message_count = null;
  }
}
