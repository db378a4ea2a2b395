/*
 * Binds account rows from a cursor into list items: the base adapter fills the mapped views first,
 * then the balance and type text are overwritten. Each row's pay button carries its account code
 * as a tag, and a click hands that code to the registered OnPayAccountListener.
 */
package org.fendarel.satellite.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.DecimalFormat;

import org.fendarel.satellite.R;

public class AccountsAdapter extends SimpleCursorAdapter implements View.OnClickListener {


  /**
   * These are indices into the from/to arrays given to the constructor, so they must follow that
   * order. AccountsFragment passes code, type title, balance and server title, matching 0 to 3.
   */
  private static final int CODE = 0;
  private static final int TYPE = 1;

  private static final int BALANCE = 2;
  private static final int TITLE = 3;

  private static final String BALANCE_FORMAT = "###,##0.00";

  private static final String INSTANT_TYPE = "MT4-Instant";
  private static final String MARKET_TYPE = "MT4-Market";

  private static final String BALANCE_PATTERN = "$ %s";

  public interface OnPayAccountListener {
    void onPay(long accountCode);
  }

  private DecimalFormat balanceFormat = new DecimalFormat(BALANCE_FORMAT);
  private OnPayAccountListener onPayAccountListener;
  private Context context;

  public AccountsAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
    super(context, layout, c, from, to);
    this.context = context;
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    super.bindView(view, context, cursor);
    TextView tvBalance = (TextView) view.findViewById(mTo[BALANCE]);
    TextView tvType = (TextView) view.findViewById(mTo[TYPE]);
    TextView tvServer = (TextView) view.findViewById(mTo[TITLE]);
    Button btnRegAccount = (Button) view.findViewById(R.id.btnRegisterAccount);

    // A balance of -1.0 shows an error string with no span. Otherwise 1234.5 formats as "1,234.50"
    // and becomes "$ 1,234.50", and its first character, the dollar sign, is drawn at 70% size.
    double balance = cursor.getDouble(mFrom[BALANCE]);
    String balanceText;
    if (balance == -1.0d) {
      balanceText = this.context.getString(R.string.balance_amount_error);
    } else {
      balanceText = String.format(BALANCE_PATTERN, balanceFormat.format(balance));
    }
    Spannable spannable = new SpannableString(balanceText);
    if (balance != -1.0d) {
      spannable.setSpan(new RelativeSizeSpan(0.7f), 0, 1,
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    tvBalance.setText(spannable);
    String text;
    // Only an exact "MT4-Instant" value gets the instant label; any other value, null included,
    // shows the market label.
    if (INSTANT_TYPE.equals(cursor.getString(mFrom[TYPE]))) {
      text = context.getString(R.string.account_type_instant);
    } else {
      text = context.getString(R.string.account_type_market);
    }
    tvType.setText(text);

    // Set on every bind because rows are recycled, so the tag always holds the account of the row
    // now shown.
    btnRegAccount.setTag(cursor.getLong(mFrom[CODE]));
    btnRegAccount.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    if (onPayAccountListener != null) {
      // Unboxes the Long stored by bindView; clicks are ignored while no listener is set.
      long accountCode = (Long) v.getTag();
      onPayAccountListener.onPay(accountCode);
    }
  }

  public void setOnPayAccountListener(
      OnPayAccountListener onPayAccountListener) {
    this.onPayAccountListener = onPayAccountListener;
  }
}
