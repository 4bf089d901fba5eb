/*
 * Stand-in for the AlertDialogPro library, which no registry serves: only the builder members the
 * room dialogs call, handing on to the support library's AlertDialog.
 */
package com.alertdialogpro;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

public class AlertDialogPro {

	public static class Builder {
		private final AlertDialog.Builder mBuilder;

		public Builder(Context context) {
			mBuilder = new AlertDialog.Builder(context);
		}

		public Builder setTitle(int titleId) {
			mBuilder.setTitle(titleId);
			return this;
		}

		public Builder setView(View view) {
			mBuilder.setView(view);
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			mBuilder.setPositiveButton(textId, listener);
			return this;
		}

		public AlertDialog create() {
			return mBuilder.create();
		}
	}
}
