/*
 * Builds a contacts dialog from a fixed layout. The email and phone text views get Linkify links,
 * so tapping them opens a mail or dialer app. Up to three text views become chat links whose text
 * and targets come from string resources. Every view lookup is null-checked, so the layout may
 * leave out any of these views without a crash, and the single positive button only dismisses the
 * dialog.
 */
package org.fendarel.satellite.ui.fragments.dialogs;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

import org.fendarel.satellite.R;
import org.fendarel.satellite.utils.Util;

public class ContactsDialogFragment extends BaseDialogFragment {

  /**
   * The first %s receives the target URL for the href and the second the visible text; addChatLink
   * passes them in that order.
   */
  public static final String LINK_FORMAT = "<u><a href=\"%s\">%s</a><u/>";

  @Override
  protected Builder build(Builder builder) {

    View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_contacts_dialog, null);
    ButterKnife.inject(this, view);
    
    TextView tvContactLinks1 = (TextView) view.findViewById(R.id.tvContactLinks1);
    TextView tvContactLinks2 = (TextView) view.findViewById(R.id.tvContactLinks2);
    TextView tvContactLinks3 = (TextView) view.findViewById(R.id.tvContactLinks3);
    
    linkifyEmail(view, R.id.tvContactEmail);
    linkifyTel(view, R.id.tvContactPhone1);
    linkifyTel(view, R.id.tvContactPhone2);
    linkifyTel(view, R.id.tvContactPhone3);
    linkifyTel(view, R.id.tvContactPhone4);
    
    // Each chat link is set only when its view exists; its displayed text and URL come from paired
    // string resources ending in the same digit.
    if (tvContactLinks1 != null){
        addChatLink(tvContactLinks1, getString(R.string.dialog_contacts_link_text1), getString(R.string.dialog_contacts_link1));
    }
    if (tvContactLinks2 != null){
        addChatLink(tvContactLinks2, getString(R.string.dialog_contacts_link_text2), getString(R.string.dialog_contacts_link2));  
    }
    if (tvContactLinks3 != null){
        addChatLink(tvContactLinks3, getString(R.string.dialog_contacts_link_text3), getString(R.string.dialog_contacts_link3));  
    }
    
    builder.setView(view);
    builder.setTitle(R.string.account_menu_contacts);
    builder.setPositiveButton(R.string.error_dialog_close_btn, new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dismiss();
      }
    });

    return builder;
  }

  private void linkifyTel(View view, int resource) {
    TextView tv = (TextView) view.findViewById(resource);
    if (tv != null) {
      Linkify.addLinks(tv, Linkify.PHONE_NUMBERS);
    }
  }

  private void linkifyEmail(View view, int resource) {
    TextView tv = (TextView) view.findViewById(resource);
    if (tv != null) {
      Linkify.addLinks(tv, Linkify.EMAIL_ADDRESSES);
    }
  }

  private void linkifyLink(View view, int resource) {
    TextView tv = (TextView) view.findViewById(resource);
    if (tv != null) {
      Linkify.addLinks(tv, Linkify.WEB_URLS);
    }
  }
  
  /**
   * Renders the link as underlined HTML anchor text, but the tap is handled by the click listener
   * below, not by the anchor, since no movement method is set on these text views.
   */
  public void addChatLink(TextView textView, String link, final String url) {
      textView.setText(Html.fromHtml(String.format(LINK_FORMAT, url, link)));
      textView.setOnClickListener(new View.OnClickListener() {   
          
          @Override
          public void onClick(View v) {
              Intent intent = new Intent(Intent.ACTION_VIEW);

              try {
                // The URL can act as a format pattern filled with the login and then the username,
                // e.g. "...?u=%s&n=%s" receives both values; a URL with no specifiers comes back
                // unchanged, because extra format arguments are ignored.
                intent.setData(Uri.parse(String.format(url, Util.getLogin(), Util.getUsername())));
              } catch (Exception e) {
                  // If formatting throws, for instance because a specifier such as %d does not
                  // match a String argument, the raw URL is opened as given.
                  intent.setData(Uri.parse(url));
              }
                 
              // An ACTION_VIEW intent lets the system pick the app that handles the URI's scheme.
              startActivity(intent);                      
          }
      });
  }

}
