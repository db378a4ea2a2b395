/*
 * Shows an HTML message with clickable links in a dialog that has the error title and one close
 * button. The message arrives either as a string resource id or as a literal string through the
 * two factories, and build picks whichever one the arguments carry.
 */
package org.fendarel.satellite.ui.fragments.dialogs;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

import org.fendarel.satellite.R;

public class LinkDialogFragment extends BaseDialogFragment {

	public static final String MESSAGE_PARAM = "MESSAGE_PARAM";
	public static final String MESSAGE_PARAM_STRING = "MESSAGE_PARAM_STRING";

	public static LinkDialogFragment newInstance(int messageId) {
		LinkDialogFragment dialog = new LinkDialogFragment();

		Bundle args = new Bundle();
		args.putInt(MESSAGE_PARAM, messageId);
			dialog.setArguments(args);

		return dialog;
	}

    public static LinkDialogFragment newInstance(String message) {
        LinkDialogFragment dialog = new LinkDialogFragment();

        Bundle args = new Bundle();
        args.putString(MESSAGE_PARAM_STRING, message);
        dialog.setArguments(args);

        return dialog;
    }

	@Override
	protected Builder build(Builder builder) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.about_dialog, null);
		TextView tvMessage = (TextView) view.findViewById(R.id.text);
		// LinkMovementMethod makes anchors produced by Html.fromHtml open on tap; without it, the
		// link spans would render but ignore clicks.
		tvMessage.setMovementMethod(LinkMovementMethod.getInstance());

        tvMessage.setClickable(true);

		// getInt returns 0 when the key is absent, as it is for the String factory, and 0 is never
		// a valid resource id, so zero selects the string branch.
		if(getArguments().getInt(MESSAGE_PARAM) != 0) {
			tvMessage.setText(Html.fromHtml(getString(getArguments().getInt(MESSAGE_PARAM))));
		} else {
			tvMessage.setText(Html.fromHtml(getArguments().getString(MESSAGE_PARAM_STRING)));
		}

		builder.setView(view);
		builder.setTitle(R.string.error_dialog_title);
		builder.setPositiveButton(R.string.error_dialog_close_btn, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		return builder;
	}
}
