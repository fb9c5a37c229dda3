/*
 * Shows one forum module's statistics in a themed card. onActivityCreated reads the module id from
 * the arguments, looks up the module and hides both the card and the empty view, then starts a
 * StatisticsTask. The task shows a progress bar and fetches the statistics, loading the module
 * config first if it is absent. It then turns each non-null count into a LabelValue row of a
 * StatisticsCard, or shows the empty view and an optional toast, and fades the progress bar out.
 * The refresh menu item and an activity result with request code 111 start new tasks, and config
 * PrimaryBgColor picks dark or light layouts throughout.
 */
package com.wellaren.statistics;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wellaren.api.forum.ApiResult;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.forum.ForumModule;
import com.wellaren.model.LabelValue;
import com.wellaren.model.forum.ForumStatistics;
import com.wellaren.thread.BackgroundTask;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ExceptionLogger;
import com.ashenishanka.xda.unlock.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class StatisticsFragment extends Fragment
{
    private TextView emptyView;
    private CardViewNative statisticsCard;
    /**
     * Holds the most recently started task; the refresh handler reads its status to avoid starting
     * a second load while one is running.
     */
    private StatisticsTask statisticsTask;

    /**
     * Assigned in onCreate and read by every later callback and by the inner classes, so nothing
     * here may run before onCreate.
     */
    protected ApplicationContext appContext;
    protected long moduleId;
    /**
     * Resolved from moduleId in onActivityCreated; loadStatistics reads its config field, and a
     * null module there ends in a caught exception and a null result.
     */
    private ForumModule forumModule;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this call the fragment manager would not invoke onCreateOptionsMenu, and the
        // refresh item would never appear.
        setHasOptionsMenu(true);
        // The cast requires the application object to be an ApplicationContext; any other class
        // throws ClassCastException here.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Only the exact, case-sensitive string "DARK" selects the dark layout; any other value
        // falls back to the light one.
        return appContext.configManager.config.PrimaryBgColor.equals("DARK") ? inflater.inflate(R.layout.forum_statistics_dark, null) : inflater.inflate(R.layout.forum_statistics_light, null);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // getArguments() must be non-null here; a bundle without the key yields 0 as the module
        // id.
        this.moduleId = getArguments().getLong("ARG_MODULE_ID");
        forumModule = appContext.forumManager.getForum(moduleId);

        // Looked up through the activity rather than getView(); this works because the fragment's
        // view is already attached by onActivityCreated.
        statisticsCard = (CardViewNative) getActivity().findViewById(R.id.card_statistics_stats);
        // Both views stay hidden until onPostExecute decides which one to show.
        statisticsCard.setVisibility(View.GONE);

        emptyView = (TextView) getActivity().findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);

        // Unlike the refresh handler, this starts a task without checking for one already running.
        statisticsTask = new StatisticsTask();
        statisticsTask.execute();
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.forum_statistics_option_menu, menu);

        try
        {
            MenuItem refresh = menu.findItem(R.id.menu_refresh);

            // parseColor throws on a malformed colour string; the catch below only logs it, so the
            // menu keeps whatever icon the menu resource declares.
            int iconColor = ColorUtils.getContrastColor(Color.parseColor(appContext.configManager.config.ActionBarBgColor));
            // A white contrast colour means a dark action bar, so the white icon is chosen; any
            // other contrast colour gets the black icon.
            if (iconColor == Color.WHITE)
            {
                refresh.setIcon(R.drawable.ic_refresh_white_24dp);
            }
            else
            {
                refresh.setIcon(R.drawable.ic_refresh_black_24dp);
            }
        }
        catch (Exception ex)
        {
            ExceptionLogger.log(ex);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_refresh:
                // Repeated taps while a load is still in progress are ignored, so tasks do not
                // pile up.
                if (statisticsTask == null || statisticsTask.status == BackgroundTask.Status.FINISHED)
                {
                    statisticsTask = new StatisticsTask();
                    statisticsTask.execute();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads whenever the request code is 111, whatever the resultCode, without checking
        // whether a task is already running.
        if (requestCode == 111)
        {
            statisticsTask = new StatisticsTask();
            statisticsTask.execute();
        }
    }

    /**
     * Async Task for getting the forum stats
     */
    private final class StatisticsTask extends BackgroundTask
    {
        @Override
        protected final void onPreExecute()
        {
            try
            {
                // getView() can be null if the view is gone; the resulting exception is only
                // logged and loading continues without a visible progress bar.
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                progressBar.setVisibility(View.VISIBLE);
            }
            catch (Exception ex)
            {
                ExceptionLogger.log(ex);
            }
        }

        @Override
        protected final Object doInBackground()
        {
            // Returns null when loadStatistics caught an exception; onPostExecute treats that as a
            // failure.
            return loadStatistics();
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            @SuppressWarnings("unchecked")
            ApiResult<ForumStatistics> statsResult = (ApiResult<ForumStatistics>)result;

            // If the fragment is no longer attached, every UI update is skipped, including the
            // progress fade-out.
            if (isAdded())
            {
                if (statsResult != null && statsResult.success && statsResult.data != null)
                {
                    // Uses the default locale's number pattern, so in an English locale 1234567
                    // becomes "1,234,567".
                    DecimalFormat form = new DecimalFormat();
                    List<LabelValue> items = new ArrayList<>();
                    // Each count becomes a row only when non-null, always in this order: threads,
                    // posts, members, active, online, guests. For example, data with just
                    // totalPosts and totalOnline gives two rows.
                    if (statsResult.data.totalThreads != null)
                    {
                        LabelValue item = new LabelValue();
                        item.label = getString(R.string.total_threads);
                        item.value = form.format(statsResult.data.totalThreads);
                        items.add(item);
                    }
                    if (statsResult.data.totalPosts != null)
                    {
                        LabelValue item = new LabelValue();
                        item.label = getString(R.string.total_posts);
                        item.value = form.format(statsResult.data.totalPosts);
                        items.add(item);
                    }
                    if (statsResult.data.totalMembers != null)
                    {
                        LabelValue item = new LabelValue();
                        item.label = getString(R.string.total_members);
                        item.value = form.format(statsResult.data.totalMembers);
                        items.add(item);
                    }
                    if (statsResult.data.activeMembers != null)
                    {
                        LabelValue item = new LabelValue();
                        item.label = getString(R.string.active_members);
                        item.value = form.format(statsResult.data.activeMembers);
                        items.add(item);
                    }
                    if (statsResult.data.totalOnline != null)
                    {
                        LabelValue item = new LabelValue();
                        item.label = getString(R.string.total_online);
                        item.value = form.format(statsResult.data.totalOnline);
                        items.add(item);
                    }
                    if (statsResult.data.guestOnline != null)
                    {
                        LabelValue item = new LabelValue();
                        item.label = getString(R.string.guest_online);
                        item.value = form.format(statsResult.data.guestOnline);
                        items.add(item);
                    }

                    // A successful result whose six counts are all null still ends in the empty
                    // view.
                    if (items.size() > 0)
                    {
                        // items must be assigned before init(), because initChildren reads it to
                        // build the rows.
                        StatisticsCard statsCard = new StatisticsCard(appContext);
                        statsCard.items = items;
                        statsCard.init();

                        // The first load attaches a card; later loads replace the existing one.
                        if (statisticsCard.getCard() == null)
                        {
                            statisticsCard.setCard(statsCard);
                        }
                        else
                        {
                            statisticsCard.replaceCard(statsCard);
                        }

                        statisticsCard.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }
                    else
                    {
                        statisticsCard.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Reached for a null result, an unsuccessful one, or a successful one without
                    // data.
                    statisticsCard.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);

                    // The toast appears only for a non-empty server message; a null result from a
                    // caught exception shows just the empty view.
                    if (statsResult != null && statsResult.message != null && statsResult.message.length() > 0)
                    {
                        // Show error
                        String error = statsResult.message;
                        Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                    }
                }

                try
                {
                    if (getView() != null)
                    {
                        final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                        Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                        // The listener hides the bar when the animation ends; the fade alone would
                        // leave it visible again afterwards, because the view returns to its
                        // normal state.
                        fadeOut.setAnimationListener(new FadeOutListener(progressBar));
                        progressBar.startAnimation(fadeOut);
                    }
                }
                catch (Exception ex)
                {
                    ExceptionLogger.log(ex);
                }
            }
        }

        @Override
        protected final void onCancelled()
        {

        }

        private ApiResult<ForumStatistics> loadStatistics()
        {
            ApiResult<ForumStatistics> result = null;
            try
            {
                // The config is loaded on demand, only when the module has none yet, before the
                // statistics request.
                if (forumModule.config == null)
                {
                    appContext.forumManager.loadConfig(moduleId);
                }

                result = appContext.forumManager.getForumStatistics(moduleId);
            }
            catch (Exception ex)
            {
                // Any failure, including a null forumModule, is logged and turns into a null
                // result rather than propagating.
                ExceptionLogger.log(ex);
            }
            return result;
        }
    }

    /**
     * Custom card stats
     */
    public final class StatisticsCard extends CardWithList
    {
        /**
         * Rebuilt from scratch on every initChildren call.
         */
        private List<CardWithList.ListObject> rows;
        /**
         * Left package-private so the task can fill it before calling init().
         */
        List<LabelValue> items;

        public StatisticsCard(Context context)
        {
            super(context);
        }

        @Override
        protected final CardHeader initCardHeader()
        {
            HeaderCard header = new HeaderCard(mContext);
            // No imageUrl is assigned here, so setupInnerViewElements hides the header icon.
            header.mTitle = getString(R.string.statistics);
            return header;
        }

        @Override
        protected final void initCard()
        {
            // Emptiness is handled by the fragment's own emptyView, and a card is only built when
            // there is at least one row.
            setUseEmptyView(false);
        }

        @Override
        protected final List<CardWithList.ListObject> initChildren()
        {
            rows = new ArrayList<>();

            for (LabelValue item : items)
            {
                // Every row gets the same list icon; only the label and value differ.
                ListRow row = new ListRow(this);
                row.label = item.label;
                row.value = item.value;
                row.iconRes = R.drawable.ic_view_list_grey600_18dp;
                rows.add(row);
            }

            return rows;
        }

        @Override
        public final View setupChildView(CardWithList.ListObject card, View view)
        {
            TextView label = (TextView) view.findViewById(R.id.row_label);
            TextView value = (TextView) view.findViewById(R.id.row_value);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);

            // Every row built by initChildren is a ListRow, so this cast holds for rows of this card.
            ListRow row = (ListRow) card;
            label.setText(row.label);
            // Values longer than 20 characters keep their first 19 characters plus "...". For
            // example, a 25-character value is shown as 22 characters; the full text stays
            // reachable through the row's click toast.
            if (row.value.length() > 20)
            {
                value.setText(row.value.substring(0, 20 - 1) + "...");
            }
            else
            {
                value.setText(row.value);
            }

            icon.setImageResource(row.iconRes);
            // Tints the icon with alpha 200 of 255 over RGB (60, 178, 239), whatever colours the
            // drawable itself has.
            icon.setColorFilter(Color.argb(0xc8, 60, 178, 239));

            return view;
        }

        @Override
        public final int getChildLayoutId()
        {
            // Uses the same exact "DARK" test as onCreateView, so the rows match the fragment's
            // theme.
            return appContext.configManager.config.PrimaryBgColor.equals("DARK") ? R.layout.forum_statistics_cardwithlist_item_dark
                    : R.layout.forum_statistics_cardwithlist_item_light;
        }

        /**
         * custom header
         */
        public final class HeaderCard extends CardHeader
        {
            public String imageUrl;

            public HeaderCard(Context context)
            {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public final void setupInnerViewElements(View view)
            {
                if (view != null)
                {

                    SimpleDraweeView imageView = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (imageView != null)
                    {
                        // Covers both a null and an empty URL by hiding the icon instead of
                        // issuing an image request.
                        if (TextUtils.isEmpty(imageUrl))
                        {
                            imageView.setVisibility(View.GONE);
                        }
                        else
                        {
                            try
                            {
                                PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder().setImageRequest(
                                        ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build());
                                controllerBuilder.setTapToRetryEnabled(false);
                                // Passing the previous controller lets Fresco reuse it rather than
                                // building a fresh one for each bind.
                                controllerBuilder.setOldController(imageView.getController());
                                imageView.setController(controllerBuilder.build());
                            }
                            catch (Exception ex)
                            {
                                ExceptionLogger.log(ex);
                            }
                        }
                    }

                    TextView txtHeader = (TextView) view.findViewById(R.id.card_header_title);
                    if (txtHeader != null)
                    {
                        txtHeader.setText(mTitle);
                        // The title colour follows the same "DARK" theme test used for the
                        // layouts.
                        if (appContext.configManager.config.PrimaryBgColor.equals("DARK"))
                        {
                            txtHeader.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                        else
                        {
                            txtHeader.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        /**
         * Simple Row custom
         */
        public final class ListRow extends CardWithList.DefaultListObject
        {
            public String label;
            public String value;
            public int iconRes;

            public ListRow(Card parent)
            {
                super(parent);
                // Clicking a row shows its full value, which matters when setupChildView has
                // truncated it.
                setOnItemClickListener(new CardWithList.OnItemClickListener()
                {
                    @Override
                    public final void onItemClick(CardWithList.ListObject card)
                    {
                        // The cast holds because this listener is only installed on ListRow
                        // instances.
                        ListRow listRow = (ListRow) card;
                        Toast.makeText(appContext, listRow.value, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Fade out listner
     */
    final class FadeOutListener implements Animation.AnimationListener
    {
        /**
         * The bar captured when the fade started; it is hidden once the animation finishes.
         */
        private ProgressBar progressBar;

        public FadeOutListener(ProgressBar progressBar)
        {
            this.progressBar = progressBar;
        }

        @Override
        public final void onAnimationStart(Animation animation)
        {

        }

        @Override
        public final void onAnimationRepeat(Animation animation)
        {

        }

        @Override
        public final void onAnimationEnd(Animation animation)
        {
            progressBar.setVisibility(View.GONE);
        }
    }
}
