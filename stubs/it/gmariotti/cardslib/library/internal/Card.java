// Stand-in for the card library's card.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

public class Card {
    protected final Context mContext;

    public Card(Context context) {
        mContext = context;
    }
}
