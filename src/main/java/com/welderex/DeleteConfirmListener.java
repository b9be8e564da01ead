/*
 * Dialog positive-button handler that deletes the long-pressed template through the adapter and
 * the template held by the TemplateLongClickListener that created it.
 */
package com.welderex;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
	final TemplateLongClickListener longClickListener;

	DeleteConfirmListener(TemplateLongClickListener longClickListener) {
		this.longClickListener = longClickListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		longClickListener.adapter
				.deleteTemplate(longClickListener.template);
	}
}
