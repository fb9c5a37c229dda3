// Stand-in for the card library's card header, under the short name the app's code calls.
package it.gmariotti.cardslib.library.a;

import android.content.Context;
import android.view.View;

public class i {
    /** The title. */
    public String A;
    public final int layout;

    public i(Context context, int layout) {
        this.layout = layout;
    }

    /** Fills the header's inflated layout. */
    public void a(View view) {
    }
}
