// Stand-in for the card library's card view: shows the header, then one row per item, a tap on a
// row calling the row's listener.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.prototypes.CardWithList;

public class CardViewNative extends LinearLayout {
    private Card card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
        removeAllViews();
        // A card that is not a CardWithList fails this cast, whereas the library's view can show
        // any Card.
        CardWithList list = (CardWithList) card;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View header = inflater.inflate(list.header.layout, this, false);
        list.header.setupInnerViewElements(header);
        addView(header);
        for (final CardWithList.ListObject row : list.rows) {
            View view = list.setupChildView(row, inflater.inflate(list.getChildLayoutId(), this, false));
            final CardWithList.OnItemClickListener listener = ((CardWithList.DefaultListObject) row).listener;
            if (listener != null) {
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(row);
                    }
                });
            }
            addView(view);
        }
    }

    /** Shows a new card in this view. */
    public void replaceCard(Card card) {
        setCard(card);
    }
}
