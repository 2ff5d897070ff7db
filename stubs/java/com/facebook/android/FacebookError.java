// Stand-in for the social network SDK's API error (the Facebook stand-in never raises it).
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
