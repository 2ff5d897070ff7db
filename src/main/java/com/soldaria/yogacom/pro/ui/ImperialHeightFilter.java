/*
 * Edit filter for a feet-and-inches field: it builds the text the edit would produce and keeps the
 * edit (null) only if that text matches, otherwise it drops the edit by returning an empty string.
 */
package com.soldaria.yogacom.pro.ui;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

public class ImperialHeightFilter implements InputFilter {

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {

		String destTxt = dest.toString();
		String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);
        String sPattern = getPattern();
        if(!Pattern.matches(sPattern, resultingTxt))
           return "";
		
		return null;
	}

	private String getPattern() {
		String s = "'";
		// Digits, then nothing, a lone apostrophe, or an apostrophe with one or two digits. "5",
		// "5'" and "5'11" pass; "5'123" does not.
		return "[0-9]+([" + s + "]{1}||[" + s + "]{1}[0-9]{1,2})?";

	}
}
