// Stand-in for the social network SDK's sign-in dialog error (the Facebook stand-in never raises it).
package com.facebook.android;

public class DialogError extends Throwable {
}
