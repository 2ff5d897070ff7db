/*
 * Title-less dialog showing a title, a text field and OK and Cancel buttons, and reporting the
 * choice to a listener. Cancel dismisses the dialog before calling onCancelClick. OK passes the
 * field's text to onOkClick but leaves the dialog open, so closing it after OK is up to the
 * caller.
 */
package com.soldaria.yogacom.pro.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.soldaria.yogacom.pro.R;

public class YogaDialog extends Dialog {

	public interface YogaDialogListener {
		public void onOkClick(String value);

		public void onCancelClick();
	}

	private TextView mDialogTitle;
	private EditText mDialogValue;
	private Button mCancelBtn;
	private Button mOkBtn;

	private YogaDialogListener mYogaListener = null;

	public YogaDialog(Context context) {
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.yoga_dialog);

		mDialogTitle = (TextView) findViewById(R.id.dialogTitle);
		mDialogValue = (EditText) findViewById(R.id.dialogValue);
		mCancelBtn = (Button) findViewById(R.id.cancelBtn);
		mOkBtn = (Button) findViewById(R.id.okBtn);

		mCancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				YogaDialog.this.dismiss();
				
				if (mYogaListener != null)
					mYogaListener.onCancelClick();
			}
		});

		mOkBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String str = mDialogValue.getText().toString();
				
				// With no listener set, OK does nothing. The text is passed on unchecked, empty
				// string included.
				if (mYogaListener != null)
					mYogaListener.onOkClick(str);
			}
		});
	}

	public void setDialogTitle(String str) {
		this.mDialogTitle.setText(str);
	}

	public void setDialogListener(YogaDialogListener listener) {
		this.mYogaListener = listener;
	}
}
