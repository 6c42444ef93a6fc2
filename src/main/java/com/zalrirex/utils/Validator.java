/*
 * Returns true only for non-null text that matches Android's built-in email address pattern.
 */
package com.zalrirex.utils;

import android.util.Patterns;

public class Validator {

	public static boolean isValidEmail(CharSequence target) {
		return target == null ? false : Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
}
