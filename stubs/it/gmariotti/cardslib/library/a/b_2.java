// Stand-in for the card library's card, under the short name the app's code calls.
package it.gmariotti.cardslib.library.a;

import android.content.Context;

public class b_2 {
    protected final Context v;

    public b_2(Context context) {
        v = context;
    }
}
