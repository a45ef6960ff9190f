/*
 * Turns a one-choice list dialog into an Observable: subscribing shows a titled, non-cancelable
 * dialog listing items, and tapping row i emits values[i]. items and values are parallel arrays
 * matched by index, so values needs at least as many entries as items. Each row shows a letter
 * tile made from its text, the text itself, and a divider on every row but the first. Rows are
 * recycled through a view holder kept in the row's tag.
 */
package com.sylemex.shadow.common.observables;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.sylemex.shadow.R;
import com.sylemex.shadow.common.lettertile.LetterTileDrawable;

public class ItemPickerObservable<T> implements ObservableOnSubscribe<T> {
  private Context context;
  private CharSequence title;
  private CharSequence[] items;
  private T[] values;

  public ItemPickerObservable(Context context, CharSequence title, CharSequence[] items, T[] values) {
    this.context = context;
    this.title = title;
    this.items = items;
    this.values = values;
  }

  @Override
  public void subscribe(ObservableEmitter<T> e) throws Exception {
    // which is the tapped row's adapter position, the same index as in items because they are
    // added in order.
    final DialogInterface.OnClickListener onClickListener = (dialog, which) -> e.onNext(values[which]);

    final ArrayAdapter<CharSequence> dialogAdapter = new DialogAdapter(context);
    for (CharSequence item : items) {
      dialogAdapter.add(item);
    }

    // Shows UI, so subscribe has to run on the main thread; with cancel disabled, the dialog
    // closes only through a row tap.
    new AlertDialog.Builder(context)
        .setTitle(title)
        .setCancelable(false)
        .setAdapter(dialogAdapter, onClickListener)
        .show();
  }

  static class DialogAdapter extends ArrayAdapter<CharSequence> {
    private final LayoutInflater inflater;

    DialogAdapter(Context context) {
      // Resource 0 is never inflated, because getView inflates its own layout.
      super(context, 0);
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.item_rx_dialog_picker, parent, false);
        // The holder is built once per inflated row and stored in the tag, so recycled rows skip
        // the view lookups.
        convertView.setTag(R.id.holder, new ViewHolder(convertView));
      }

      ViewHolder holder = (ViewHolder) convertView.getTag(R.id.holder);

      CharSequence item = getItem(position);

      // Builds a new tile on each bind; its color and letter follow the item's text, so equal
      // texts get equal tiles.
      holder.image.setImageDrawable(LetterTileDrawable.create(getContext(), String.valueOf(item)));

      holder.text.setText(item);
      holder.divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

      return convertView;
    }

    static class ViewHolder {
      @BindView(R.id.item_rx_dialog_image) ImageView image;
      @BindView(R.id.item_rx_dialog_text) TextView text;
      @BindView(R.id.item_rx_dialog_divider) View divider;

      private ViewHolder(View view) {
        ButterKnife.bind(this, view);
      }
    }
  }
}
