/*
 * Shows one forum module's account screen as two cards: an account card with sign-in, sign-up,
 * messages, conversations, profile and sign-out rows, and a forum card with people and statistics
 * rows. onActivityCreated reads the module id, looks up the ForumModule, hides both cards and
 * starts LoadAccountTask. That task loads the config, signs in with stored credentials when there
 * is no session, and loads the user in the background; its onPostExecute then builds fresh cards
 * from that state and rebuilds the options menu. The menu offers refresh and, when allowed, a
 * search view whose submitted query opens the search screen. Every inner card and row reads the
 * shared fields moduleId, forumAccount and appContext, and each row click starts a screen with
 * ARG_MODULE_ID, while sign-out clears the user and credentials before LogoutTask ends the
 * session.
 */
package com.wellaren.statistics;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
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

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.forum.ForumModule;
import com.wellaren.fragment.BaseFragment;
import com.wellaren.thread.BackgroundTask;
import com.ashenishanka.xda.unlock.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.CardWithList.DefaultListObject;
import it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject;
import it.gmariotti.cardslib.library.prototypes.CardWithList.OnItemClickListener;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment itself is the search view's query and close listener; onCreateOptionsMenu registers
 * it only when the search item is shown.
 */
public final class ForumAccountFragment extends BaseFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {
    /**
     * Read from the ARG_MODULE_ID argument in onActivityCreated and passed on as the same extra to
     * every screen opened from here.
     */
    protected long moduleId;
    /**
     * Application context cast once in onCreate; it supplies the config manager, forum manager and
     * credential store, and it starts the activities opened from this screen.
     */
    protected ApplicationContext appContext;
    /**
     * The most recent load; the refresh item starts a new one only when this is null or finished,
     * so taps during a running load are ignored.
     */
    private LoadAccountTask loadTask;
    /**
     * The module looked up by id; LoadAccountTask fills its config and user fields, and the cards
     * read them to decide which rows to show.
     */
    private ForumModule forumAccount;

    /**
     * Card views taken from the layout; both are hidden until the first load completes.
     */
    private CardViewNative accountCard;
    private CardViewNative forumCard;

    private SearchView searchView;
    /**
     * Kept so onQueryTextSubmit can collapse the search view after a query is sent.
     */
    protected MenuItem searchMenuItem = null;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this flag onCreateOptionsMenu is never called, so neither refresh nor search
        // would appear.
        setHasOptionsMenu(true);
        appContext = (ApplicationContext)getActivity().getApplicationContext();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Theme choice: only the exact string DARK selects the dark layout and any other value
        // selects the light one; the same test picks row layouts and header title colors below.
        if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
            return inflater.inflate(R.layout.forum_account_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_account_light, null);
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getArguments must be non-null; if the key is missing, getLong returns 0 and that id is
        // looked up instead.
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        // Resolved before the task starts, because checkLogin and both cards read this module.
        forumAccount = appContext.forumManager.getForum(moduleId);

        // Found through the activity's view tree; both cards stay GONE until onPostExecute makes
        // them visible, so empty cards are never shown during the load.
        accountCard = (CardViewNative)getActivity().findViewById(R.id.card_account);
        accountCard.setVisibility(View.GONE);

        forumCard = (CardViewNative)getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);

        // The first load runs on each activity creation; refresh and request code 111 start later
        // ones.
        loadTask = new LoadAccountTask();
        loadTask.execute();
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        try {
            // Fetched before the search check so its icon can be recolored together with the
            // search icon.
            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);

            searchMenuItem = menu.findItem(R.id.menu_search);
            // Search needs guest search or a signed-in user, and also a MainActivity host; if
            // either test fails the item is hidden.
            if ((forumAccount.canGuestSearch() || forumAccount.isSignedIn()) && getActivity() instanceof MainActivity) {
                searchMenuItem.setVisible(true);
                searchView = (SearchView) searchMenuItem.getActionView();

                try {
                    // Starts collapsed to an icon and, when the search service is available, uses
                    // the activity's searchable configuration; listeners are attached afterwards
                    // in either case.
                    searchView.setIconifiedByDefault(true);
                    SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
                    if (searchManager != null) {
                        SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                        searchView.setSearchableInfo(info);
                    }

                    searchView.setOnQueryTextListener(this);
                    searchView.setOnCloseListener(this);
                } catch (Exception ex) {
                    com.wellaren.util.ExceptionLogger.log(ex);
                }

                // Icons follow the contrast with the action bar color: black by default, white
                // when getContrastColor returns white, as for a dark bar.
                int searchIcon = R.drawable.ic_search_black_24dp;
                int refreshIcon = R.drawable.ic_refresh_black_24dp;

                // Color.parseColor throws on a malformed color string; the outer catch then logs
                // it and neither icon is replaced.
                int textColor = com.wellaren.util.ColorUtils.getContrastColor(Color.parseColor(appContext.configManager.config.ActionBarBgColor));
                if (textColor == Color.WHITE) {
                    searchIcon = R.drawable.ic_search_white_24dp;
                    refreshIcon = R.drawable.ic_refresh_white_24dp;
                }
                refreshMenuItem.setIcon(refreshIcon);
                searchMenuItem.setIcon(searchIcon);
            } else {
                searchMenuItem.setVisible(false);
            }
        } catch (Exception ex) {
            com.wellaren.util.ExceptionLogger.log(ex);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_refresh:
                // The status check keeps one load at a time.
                if (loadTask == null || loadTask.status == BackgroundTask.Status.FINISHED) {
                    loadTask = new LoadAccountTask();
                    loadTask.execute();
                }
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 111 triggers a reload; any other result only goes to the superclass.
        if (requestCode == 111) {
            loadTask = new LoadAccountTask();
            loadTask.execute();
        }
    }

    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", s);
        appContext.startActivity(intent);
        searchMenuItem.collapseActionView();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        return false;
    }

    /**
     * Runs checkLogin off the UI thread, then rebuilds both cards; the progress bar is shown
     * before the work and faded out after it.
     */
    private final class LoadAccountTask extends BackgroundTask {
        @Override
        protected final void onPreExecute() {
            try {
                // getView is null if the fragment has no view yet; the catch logs that case and
                // the load goes on without the progress bar.
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                progressBar.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                com.wellaren.util.ExceptionLogger.log(ex);
            }
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // The fragment may have been detached while the task ran; views and getActivity are
            // then unusable, so the result is dropped.
            if (!isAdded()) {
                return;
            }

            // A new card is built every time so its rows are computed again from the current
            // sign-in state; setCard is used for the first display and replaceCard for later ones.
            AccountCard accountCardView = new AccountCard(appContext);
            accountCardView.init();
            if (accountCard.getCard() == null) {
                accountCard.setCard(accountCardView);
            } else {
                accountCard.replaceCard(accountCardView);
            }
            accountCard.setVisibility(View.VISIBLE);

            // Built the same way as the account card, so it also reflects a config or user that
            // was just loaded.
            ForumCard forumCardView = new ForumCard(appContext);
            forumCardView.init();
            if (forumCard.getCard() == null) {
                forumCard.setCard(forumCardView);
            } else {
                forumCard.replaceCard(forumCardView);
            }
            forumCard.setVisibility(View.VISIBLE);
            // The search item's rule reads the loaded config and user, so the menu is built anew.
            getActivity().invalidateOptionsMenu();

            try {                
                // The view can be gone even while the fragment is added, so the fade is skipped
                // then.
                if (getView() != null) {
                    ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                    Animation animFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                    // An animation does not change visibility, so without this listener the bar
                    // would show again when the fade ends.
                    animFadeOut.setAnimationListener(new HideProgressListener(progressBar));
                    progressBar.startAnimation(animFadeOut);                    
                }
            } catch (Exception e) {
                com.wellaren.util.ExceptionLogger.log(e);
            }
        }

        @Override
        protected final Object doInBackground() {
            // The Boolean goes to onPostExecute, which builds the cards whatever its value.
            return checkLogin();
        }

        /**
         * Steps run in order: config, then session, then user, and each is skipped if already
         * present. Example: config loaded, user null and no session, so it signs in with the
         * stored name and password, then loads the user. If both config and user are present, it
         * calls nothing and returns true. Any exception, including a failed sign-in, is logged and
         * gives false.
         */
        private Boolean checkLogin() {
            Boolean result = false;
            try {

                if (forumAccount.config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }
                if (forumAccount.user == null) {

                    // Stored credentials are used only without a session; the sign-out handler
                    // below sets both to null, so a later load passes null values here.
                    if (!appContext.forumManager.hasSession()) {
                        String username = appContext.credentialStore.getUserName(forumAccount);
                        String password = appContext.credentialStore.getPassword(forumAccount);
                        appContext.forumManager.signIn(username, password);
                    }

                    // Runs whether or not a sign-in was needed, since an existing session may have
                    // no user loaded.
                    appContext.forumManager.loadUser(moduleId);
                }

                // Reached only if every step above returned without throwing.
                result = true;
            } catch (Exception ex) {
                com.wellaren.util.ExceptionLogger.log(ex);
                result = false;
            }
            return result;

        }
    }

    /**
     * Hides the progress bar for good once the fade-out animation ends.
     */
    final class HideProgressListener implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public final void onAnimationStart(Animation animation) {

        }

        @Override
        public final void onAnimationRepeat(Animation animation) {

        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Forum card: a People row when allowed, followed by a Statistics row that is always added, so
     * the card is never empty.
     */
    public final class ForumCard extends CardWithList {

        private List<ListObject> items;

        public ForumCard(Context context) {
            super(context);
        }

        /**
         * The list is built anew on each call, so the rows follow the module's state at the time
         * the card is built.
         */
        protected final List<ListObject> initChildren() {
            items = new ArrayList<ListObject>();

            // Needs a loaded config, people not hidden, and either the guest flag equal to "1" or
            // a signed-in user. Inside the parentheses && binds tighter than ||, so a null guest
            // flag still passes when signed in. Example: config present, flag "0", signed out
            // gives no People row, leaving only Statistics.
            boolean showPeople = forumAccount.config != null && !forumAccount.isPeopleHidden()
                    && (forumAccount.config.guestPeopleEnabled != null && forumAccount.config.guestPeopleEnabled.equals("1") || forumAccount.isSignedIn());
            if (showPeople)
            {
                ForumRowItem item = new ForumRowItem(this);
                item.label = getString(R.string.people);
                item.key = "PEOPLE";
                item.iconRes = R.drawable.ic_group_grey600_48dp;
                items.add(item);
            }

            {
                // Added unconditionally and after People, so Statistics is always the last row.
                ForumRowItem item = new ForumRowItem(this);
                item.label = getString(R.string.statistics);
                item.key = "STATISTICS";
                item.iconRes = R.drawable.ic_view_list_grey600_18dp;
                items.add(item);
            }

            return items;
        }

        protected final void initCard() {
            // With the empty view off, the card shows just its rows.
            setUseEmptyView(false);
        }

        protected final CardHeader initCardHeader() {
            // imageUrl is left null for this header, so setupInnerViewElements hides its icon.
            ForumCardHeader header = new ForumCardHeader(mContext);
            header.mTitle = getString(R.string.forum);
            return header;
        }

        /**
         * Same DARK test as the fragment layout, so the rows match the screen theme.
         */
        public final int getChildLayoutId() {
            if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        /**
         * Binds one row view: label, value text and icon. The icon gets a fixed blue tint with
         * alpha 200 of 255 in both themes.
         */
        public final View setupChildView(ListObject cardInnerContent, View view) {

            TextView row_label = (TextView) view.findViewById(R.id.row_label);
            TextView row_value = (TextView) view.findViewById(R.id.row_value);
            ImageView icon = (ImageView)view.findViewById(R.id.icon);

            ForumRowItem item = (ForumRowItem) cardInnerContent;
            row_label.setText(item.label);
            row_value.setText(item.value);
            icon.setImageResource(item.iconRes);
            icon.setColorFilter(Color.argb(200, 60, 178, 239));

            return view;
        }

        /**
         * Header with an optional remote image and a title colored for the theme.
         */
        public final class ForumCardHeader extends CardHeader {

            public String imageUrl;

            public ForumCardHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public final void setupInnerViewElements(View view) {
                // Without a view there is nothing to bind, so it returns early.
                if (view == null) {
                    return;
                }


                SimpleDraweeView titleIcon = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                if (titleIcon != null) {
                    // A null or empty URL hides the icon view instead of leaving an empty image
                    // slot.
                    if (TextUtils.isEmpty(imageUrl)) {
                        titleIcon.setVisibility(View.GONE);
                    } else {
                        try {
                            // Passing the old controller lets Fresco reuse it; tap to retry is
                            // off, so a failed load stays blank.
                            titleIcon.setController(Fresco.newDraweeControllerBuilder()
                                    .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build()).setTapToRetryEnabled(false)
                                    .setOldController(titleIcon.getController()).build());
                        } catch (Exception ex) {
                            com.wellaren.util.ExceptionLogger.log(ex);
                        }
                    }

                }

                // The title uses mTitle as set in initCardHeader, colored from the dark or light
                // theme resource.
                TextView title = (TextView) view.findViewById(R.id.card_header_title);
                if (title != null) {
                    title.setText(mTitle);
                    if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
                        title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    } else {
                        title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }

        /**
         * key picks the screen opened on click. Every row built in initChildren sets it, so equals is never
         * called on null. value is never set, so the value text stays empty.
         */
        public final class ForumRowItem extends DefaultListObject
        {
            public String key;

            public String label;
            public String value;
            public int iconRes;

            /**
             * Each row registers its own click listener, which dispatches on the row's key.
             */
            public ForumRowItem(Card card) {
                super(card);

                //Open the screen that matches the clicked row
                setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public final void onItemClick(ListObject listObject) {
                        ForumRowItem item = (ForumRowItem) listObject;

                        // Only the two keys this card creates are handled; any other key does
                        // nothing.
                        if (item.key.equals("STATISTICS")) {
                            Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.key.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        }
                    }
                });
            }
        }
    }

    /**
     * Account card whose rows depend on sign-in state. Every row tests isSignedIn, so signed-out
     * rows (Sign In, maybe Sign Up) never mix with signed-in rows (Messages, Conversations,
     * Profile, Sign Out).
     */
    public final class AccountCard extends CardWithList {

        private List<ListObject> items;

        public AccountCard(Context context) {
            super(context);
        }

        /**
         * Rows are appended in a fixed order. Example: signed in with messages supported but no
         * conversations gives Messages, Profile, Sign Out; signed out with signUpEnabled "1" gives
         * Sign In, Sign Up.
         */
        protected final List<ListObject> initChildren() {
            items = new ArrayList<ListObject>();

            //Sign In
            if (!forumAccount.isSignedIn()) {
                AccountRowItem item = new AccountRowItem(this);
                item.label = getString(R.string.sign_in);
                item.key = "SIGNIN";
                item.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(item);
            }

            //Sign Up
            if (!forumAccount.isSignedIn() && forumAccount.config != null && forumAccount.config.signUpEnabled != null && forumAccount.config.signUpEnabled.equals("1")) {
                AccountRowItem item = new AccountRowItem(this);
                item.label = getString(R.string.sign_up);
                item.key = "SIGNUP";
                item.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(item);
            }

            //Messages
            if (forumAccount.isSignedIn() && forumAccount.supportsMessages()) {
                AccountRowItem item = new AccountRowItem(this);
                item.label = getString(R.string.messages);
                item.key = "MESSAGE";
                item.iconRes = R.drawable.ic_message_grey600_18dp;
                items.add(item);
            }

            //Conversations
            if (forumAccount.isSignedIn() && forumAccount.supportsConversations()) {
                AccountRowItem item = new AccountRowItem(this);
                item.label = getString(R.string.conversations);
                item.key = "CONVERSATION";
                item.iconRes = R.drawable.ic_message_grey600_18dp;
                items.add(item);
            }

            //Profile
            if (forumAccount.isSignedIn()) {
                AccountRowItem item = new AccountRowItem(this);
                item.label = getString(R.string.profile);
                item.key = "PROFILE";
                item.iconRes = R.drawable.ic_account_circle_grey600_48dp;
                items.add(item);
            }

            //Sign out
            if (forumAccount.isSignedIn()) {
                AccountRowItem item = new AccountRowItem(this);
                item.label = getString(R.string.sign_out);
                item.key = "SIGNOUT";
                item.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(item);
            }

            return items;
        }

        protected final void initCard() {
            setUseEmptyView(false);
        }

        /**
         * A signed-in user with a non-empty name gives a header showing that name and avatar;
         * otherwise the generic Account title and no URL, so the header shows the default avatar.
         */
        protected final CardHeader initCardHeader() {
            AccountCardHeader header = new AccountCardHeader(mContext);
            if (forumAccount.isSignedIn() && !TextUtils.isEmpty(forumAccount.user.userName)) {
                header.mTitle = forumAccount.user.userName;
                header.imageUrl = forumAccount.user.avatarUrl;
            } else {
                header.mTitle = getString(R.string.account);
            }

            return header;
        }

        /**
         * Same theme rule as the forum card's rows.
         */
        public final int getChildLayoutId() {
            if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        /**
         * Binds label, value and icon for one account row with the same fixed tint as the forum
         * rows.
         */
        public final View setupChildView(ListObject cardInnerContent, View view) {

            TextView row_label = (TextView) view.findViewById(R.id.row_label);
            TextView row_value = (TextView) view.findViewById(R.id.row_value);
            ImageView icon = (ImageView)view.findViewById(R.id.icon);

            AccountRowItem item = (AccountRowItem) cardInnerContent;
            row_label.setText(item.label);
            row_value.setText(item.value);
            icon.setImageResource(item.iconRes);
            icon.setColorFilter(Color.argb(200, 60, 178, 239));

            return view;
        }

        /**
         * Unlike the forum header, this one always shows an image: the user's avatar, or a default
         * that matches the theme.
         */
        public final class AccountCardHeader extends CardHeader {

            public String imageUrl;

            public AccountCardHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public final void setupInnerViewElements(View view) {
                if (view == null) {
                    return;
                }


                SimpleDraweeView titleIcon = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                if (titleIcon != null) {
                    try {

                        // Without an avatar URL the bundled default avatar is loaded as a local
                        // resource, dark or light to match the theme.
                        if (TextUtils.isEmpty(imageUrl)) {

                            if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {

                                titleIcon.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark)
                                        .build()).setTapToRetryEnabled(false).setOldController(titleIcon.getController()).build());

                            } else {

                                titleIcon.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light)
                                        .build()).setTapToRetryEnabled(false).setOldController(titleIcon.getController()).build());

                            }

                        } else {

                            // An avatar URL is loaded from its source, reusing the old controller.
                            titleIcon.setController(Fresco.newDraweeControllerBuilder()
                                    .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build()).setTapToRetryEnabled(false)
                                    .setOldController(titleIcon.getController()).build());
                        }
                    } catch (Exception ex) {
                        // A failed controller setup is logged and the icon keeps its previous
                        // image.
                        com.wellaren.util.ExceptionLogger.log(ex);
                    }
                }

                // Sets the user name or the Account label chosen in initCardHeader.
                TextView title = (TextView) view.findViewById(R.id.card_header_title);
                if (title != null) {
                    title.setText(mTitle);
                    if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
                        title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    } else {
                        title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }

        /**
         * Account row: key selects the action on click, label and iconRes are drawn by
         * setupChildView, and value is never assigned here.
         */
        public final class AccountRowItem extends DefaultListObject
        {
            public String key;

            public String label;
            public String value;
            public int iconRes;

            public AccountRowItem(Card card) {
                super(card);

                //Open the screen that matches the clicked row
                setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public final void onItemClick(ListObject listObject) {
                        AccountRowItem item = (AccountRowItem) listObject;


                        // Keys are compared in turn; a key that matches none of them does nothing.
                        if (item.key.equals("MESSAGE")) {
                            Intent intent = new Intent(appContext, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.key.equals("CONVERSATION")) {
                            Intent intent = new Intent(appContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.key.equals("SETTINGS")) {
                            Intent intent = new Intent(appContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.key.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.key.equals("PROFILE")) {
                            // Checked again at click time because the sign-in state may have
                            // changed since the card was built.
                            if (forumAccount.isSignedIn()) {
                                Intent intent = new Intent(appContext, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                intent.putExtra("ARG_USER_NAME", forumAccount.user.userName);
                                intent.putExtra("ARG_USER_ID", forumAccount.user.userId);
                                appContext.startActivity(intent);
                            }
                        } else if (item.key.equals("SIGNIN")) {
                            // Started through the host activity with request code 3 (7 for
                            // sign-up), so the result is delivered to that activity.
                            Intent intent = new Intent(appContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 3);
                        } else if (item.key.equals("SIGNUP")) {
                            Intent intent = new Intent(appContext, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 7);
                        } else if (item.key.equals("SIGNOUT")) {

                            // Sign-out asks for confirmation first; the No button has no listener,
                            // so it only closes the dialog.
                            new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // The local user and stored credentials are cleared
                                            // before the task starts, so a later checkLogin
                                            // without a session signs in with null credentials;
                                            // MainActivity is then refreshed.
                                            forumAccount.user = null;
                                            appContext.credentialStore.setUserName(forumAccount, null);
                                            appContext.credentialStore.setPassword(forumAccount, null);
                                            new LogoutTask().execute();
                                            ((MainActivity)(getActivity())).refresh();
                                        }

                                    }).setNegativeButton(getString(R.string.no), null).show();

                        }
                    }
                });
            }
        }
    }

    /**
     * Ends the server session in the background; it has no pre or post work of its own.
     */
    private final class LogoutTask extends BackgroundTask {

        private boolean signedOut;

        @Override
        protected final Object doInBackground() {
            // Cookie and token are cleared whatever signOut returns, so the local session is
            // dropped even when the server call reports failure.
            signedOut = appContext.forumManager.signOut(moduleId);
            appContext.forumManager.sessionCookie = null;
            appContext.forumManager.sessionToken = null;
            return null;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {

            try {
                isAdded();
            } catch (Exception ex) {
                com.wellaren.util.ExceptionLogger.log(ex);
            }
        }

        @Override
        protected final void onPreExecute() {

        }
    }
}
