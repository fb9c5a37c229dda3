// Stand-in for the card library's card with a list of rows, under the short names the app's code calls.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.a.b_2;
import it.gmariotti.cardslib.library.a.i;

import java.util.List;

public abstract class a_2 extends b_2 {
    public i header;
    public List<c_2> rows;

    public a_2(Context context) {
        super(context);
    }

    /** Builds the header. */
    protected abstract i a();

    /** Sets the card's options. */
    protected abstract void b();

    /** Builds the rows. */
    protected abstract List<c_2> c();

    /** The layout of one row. */
    public abstract int d();

    /** Fills a row's inflated layout. */
    public abstract View a(c_2 row, View view);

    /** Whether an empty card shows an empty view: this card view shows none either way. */
    protected void a(boolean useEmptyView) {
    }

    /** Builds header, options and rows. */
    public void w() {
        header = a();
        b();
        rows = c();
    }

    /** A row of the card. */
    public interface c_2 {
    }

    /** Called with the row that was tapped. */
    public interface d_2 {
        void a(c_2 row);
    }

    public static class a_3 implements c_2 {
        public d_2 listener;

        public a_3(b_2 card) {
        }

        public void a(d_2 listener) {
            this.listener = listener;
        }
    }
}
