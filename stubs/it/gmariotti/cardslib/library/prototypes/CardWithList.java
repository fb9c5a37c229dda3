// Stand-in for the card library's card with a list of rows.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

public abstract class CardWithList extends Card {
    public CardHeader header;
    public List<ListObject> rows;

    public CardWithList(Context context) {
        super(context);
    }

    protected abstract CardHeader initCardHeader();

    /** Sets the card's options. */
    protected abstract void initCard();

    /** Builds the rows. */
    protected abstract List<ListObject> initChildren();

    /** The layout of one row. */
    public abstract int getChildLayoutId();

    /** Fills a row's inflated layout. */
    public abstract View setupChildView(ListObject row, View view);

    /** Whether an empty card shows an empty view: this card view shows none either way. */
    protected void setUseEmptyView(boolean useEmptyView) {
    }

    /** Builds header, options and rows. */
    public void init() {
        header = initCardHeader();
        initCard();
        rows = initChildren();
    }

    /** A row of the card. */
    public interface ListObject {
    }

    /** Called with the row that was tapped. */
    public interface OnItemClickListener {
        /**
         * Only the row is passed here, whereas the library's listener also receives the list view,
         * the row's view and its position.
         */
        void onItemClick(ListObject row);
    }

    public static class DefaultListObject implements ListObject {
        public OnItemClickListener listener;

        public DefaultListObject(Card card) {
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }
    }
}
