// Stand-in for com.facebook.appevents.AppEventsConstants of the Facebook SDK (left out: no Facebook
// service is reachable here): the event parameter names the project's code uses.
package com.facebook.appevents;

public class AppEventsConstants {
    public static final String EVENT_PARAM_CONTENT = "fb_content";
    public static final String EVENT_PARAM_CONTENT_TYPE = "fb_content_type";
    public static final String EVENT_PARAM_CONTENT_ID = "fb_content_id";
}
