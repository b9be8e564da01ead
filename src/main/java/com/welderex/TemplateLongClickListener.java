/*
 * Long-press handler for a template item. It sets the shared pressed flag, then shows a yes/no
 * dialog whose yes button deletes the template through DeleteConfirmListener. Returning false
 * leaves the long click unconsumed, so the view may still deliver a normal click when the finger
 * lifts.
 */
package com.welderex;

import android.app.AlertDialog;
import android.view.View;

import com.welderex.model.EventsDataDTO;
import com.live.hootout.R;

class TemplateLongClickListener implements View.OnLongClickListener {
	/**
	 * A one-element array, so the flag written here is seen by every holder of the same array.
	 */
	final boolean[] pressed;
	final EventsDataDTO template;
	final CreatorActivity.TemplateAdapter adapter;

	@Override
	public boolean onLongClick(View v) {
		pressed[0] = true;

		AlertDialog.Builder alert = new AlertDialog.Builder(adapter.creatorActivity);
		alert.setTitle(adapter.creatorActivity.hostActivity.getResources()
				.getString(R.string.delete_template));
		alert.setMessage(adapter.creatorActivity.hostActivity.getResources()
				.getString(R.string.do_you_want_to_delete_template));
		alert.setIcon(android.R.drawable.ic_dialog_alert);
		alert.setPositiveButton(android.R.string.yes, new DeleteConfirmListener(this));
		alert.setNegativeButton(android.R.string.no, null);
		alert.show();
		return false;
	}

	TemplateLongClickListener(CreatorActivity.TemplateAdapter adapter, boolean[] pressed,
			EventsDataDTO template) {
		this.adapter = adapter;
		this.pressed = pressed;
		this.template = template;
	}
}
