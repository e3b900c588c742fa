// Stand-in for the Action class of play-services-appindexing, which no registry serves. This is
// not the library's code: it is written from the app's callers only.
package com.google.android.gms.appindexing;

import android.net.Uri;

/**
 * One user action on a page of the app, such as viewing a product, described by its schema.org
 * type, a title, the page's web URL and the app's deep link for it.
 */
public final class Action {
    /** The schema.org type of viewing a page. */
    public static final String TYPE_VIEW = "http://schema.org/ViewAction";

    public final String type;
    public final String name;
    public final Uri webUrl;
    public final Uri appUri;

    private Action(String type, String name, Uri webUrl, Uri appUri) {
        this.type = type;
        this.name = name;
        this.webUrl = webUrl;
        this.appUri = appUri;
    }

    /** Describes an action of the given type on the page with the given title and addresses. */
    public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
        if (type == null) {
            throw new NullPointerException("type");
        }
        return new Action(type, name, webUrl, appUri);
    }
}
