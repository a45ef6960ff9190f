/*
 * Binds a dialog row's ViewHolder to its views. The constructor finds the image, text and divider
 * by id in the given row and fails if any is missing or of the wrong type. unbind clears those
 * fields and may run only once: a second call throws.
 */
package com.sylemex.shadow.common.observables;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.sylemex.shadow.R;

public class ItemPickerObservable$DialogAdapter$ViewHolder_ViewBinding implements Unbinder {
  private ItemPickerObservable.DialogAdapter.ViewHolder target;

  public ItemPickerObservable$DialogAdapter$ViewHolder_ViewBinding(ItemPickerObservable.DialogAdapter.ViewHolder target,
                                                                   View source) {
    this.target = target;

    target.image = Utils.findRequiredViewAsType(source, R.id.item_rx_dialog_image, "field 'image'", ImageView.class);
    target.text = Utils.findRequiredViewAsType(source, R.id.item_rx_dialog_text, "field 'text'", TextView.class);
    target.divider = Utils.findRequiredView(source, R.id.item_rx_dialog_divider, "field 'divider'");
  }

  @Override public void unbind() {
    ItemPickerObservable.DialogAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.image = null;
    target.text = null;
    target.divider = null;
  }
}
