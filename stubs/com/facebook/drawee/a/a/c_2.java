// Stand-in for the image library's controller and its builder, under the short name the app's code
// calls: it holds the request that the image view shows.
package com.facebook.drawee.a.a;

import com.facebook.imagepipeline.l.b_2;

public class c_2 {
    public b_2 request;

    public c_2 a(b_2 request) {
        this.request = request;
        return this;
    }

    /** Tap to retry: a still image here has nothing to retry, so this changes nothing. */
    public c_2 a(boolean tapToRetry) {
        return this;
    }

    /** The view's old controller: each load here is made anew, so nothing is reused. */
    public c_2 a(c_2 oldController) {
        return this;
    }

    /** Builds the controller. */
    public c_2 c() {
        return this;
    }
}
