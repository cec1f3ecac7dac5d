/*
 * Shows one contact row: the constructor inflates contact_view into this frame and caches its
 * child views, and setContactInfo fills them from a contact, its last unread message, an account
 * and an unread count. Account and status are shown as image levels equal to their enum ordinals,
 * so the level drawables in the layout must order their levels to match those enums. The unread
 * badge is shown only for a positive count.
 */
package com.cylatra.views.contacts;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylatra.R;
import com.cylatra.service.contacts.ContactInfo;
import com.cylatra.service.enums.Account;
import com.cylatra.service.enums.Status;
import com.cylatra.views.AvatarView;

public class ContactView extends FrameLayout {

  private TextView contactDisplayName;
  private TextView unreadMessage;
  private AvatarView contactAvatarView;
  private ImageView accountIndicator;
  private ImageView statusStripe;
  private TextView unreadMessagesCount;

  public ContactView(Context context) {
    this(context, null, 0);
  }

  public ContactView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * Both shorter constructors delegate here, so inflation and child lookup happen once per
   * instance, before setContactInfo can be called.
   */
  public ContactView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    LayoutInflater.from(context).inflate(R.layout.contact_view, this);
    contactDisplayName = (TextView) findViewById(R.id.displayName);
    unreadMessage = (TextView) findViewById(R.id.unreadMessage);
    contactAvatarView = (AvatarView) findViewById(R.id.avatarView);
    accountIndicator = (ImageView) findViewById(R.id.accountIndicator);
    statusStripe = (ImageView) findViewById(R.id.statusStripe);
    unreadMessagesCount = (TextView) findViewById(R.id.unreadMessages);
  }

  public void setContactInfo(ContactInfo contact, String lastUnreadMessage, Account account, int unreadMessagesCount) {
    contactDisplayName.setText(contact.getDisplayName());
    contactAvatarView.setContact(contact.getId());
    unreadMessage.setText(lastUnreadMessage);
    // A null account falls back to level 0, the same level as the first Account constant.
    accountIndicator.setImageLevel(account != null ? account.ordinal() : 0);
    statusStripe.setImageLevel(contact.getStatus().ordinal());
    // Counter text is white on the offline/away badge background, black otherwise
    int fontColor = contact.getStatus().equals(Status.OFFLINE)
            || contact.getStatus().equals(Status.AWAY) ? Color.WHITE : Color.BLACK;
    if (unreadMessagesCount > 0) {
      this.unreadMessagesCount.setVisibility(View.VISIBLE);
      // Counts up to 99 show as digits, so 7 shows "7"; 100 or more, such as 150, show the
      // infinity sign instead.
      if (unreadMessagesCount <= 99) {
        this.unreadMessagesCount.setText(Integer.toString(unreadMessagesCount));
      } else {
        this.unreadMessagesCount.setText("\u221e");
      }
      this.unreadMessagesCount.getBackground().setLevel(contact.getStatus().ordinal());
      this.unreadMessagesCount.setTextColor(fontColor);
    } else {
      // A zero or negative count hides the badge with GONE, so it takes no space in the row.
      if (this.unreadMessagesCount.getVisibility() == View.VISIBLE) {
        this.unreadMessagesCount.setVisibility(View.GONE);
      }
    }
  }
}
