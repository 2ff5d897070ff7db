/*
 * Row view that inflates list_row with a title and a value text, configured from the
 * YogaListButton styleable. The fieldTitle attribute sets the title when present, and isPassword
 * masks the value. setValue and getValue write and read the value text directly.
 */
package com.soldaria.yogacom.pro.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldaria.yogacom.pro.R;

public class YogaListButton extends LinearLayout {

	private TextView mFieldTitle;
	private TextView mFieldValue;
	private String fieldTitle;
	private String fieldValue;

	public YogaListButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.list_row, this);
		mFieldTitle = (TextView) v.findViewById(R.id.fieldTitle);
		mFieldValue = (TextView) v.findViewById(R.id.fieldValue);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.com_soldaria_yogacom_pro_ui_YogaListButton);
		// The styleable's fieldValue attribute is not read here.
		CharSequence title = a.getString(R.styleable.com_soldaria_yogacom_pro_ui_YogaListButton_fieldTitle);
		// Both flags default to false when the attribute is absent.
		Boolean isRequired = a.getBoolean(R.styleable.com_soldaria_yogacom_pro_ui_YogaListButton_isRequired, false);
		Boolean isPass = a.getBoolean(R.styleable.com_soldaria_yogacom_pro_ui_YogaListButton_isPassword, false);

		if(title!=null) mFieldTitle.setText(title);
		if(isPass) mFieldValue.setTransformationMethod(new PasswordTransformationMethod());
		
		// Every attribute read must come before recycle, which returns the TypedArray for reuse.
		a.recycle();
	}

	public void init(){}

	public void setValue(String value) {
		this.mFieldValue.setText(value);
	}

	/**
	 * The password transformation only changes how the text is shown, so this returns the text as
	 * set, not the mask characters.
	 */
	public String getValue() {
		return this.mFieldValue.getText().toString();
	}
}
