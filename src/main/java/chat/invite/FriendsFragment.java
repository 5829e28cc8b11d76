/*
 * Lists users who are present in one shared multi-user chat room in a first tab, and users who
 * invited this one in a second tab. It uses short coded messages sent through a ChatHandler to
 * pair two of them into a game. onResume starts a connect loader that logs in, joins the room and
 * registers this fragment as a listener. Presence callbacks then add or remove online rows, and
 * taps and incoming messages move usernames between invitees, inviters and pendingRequests. When
 * two requests are pending on the side that sent the invitation, createGame sends the game
 * message, and the receipt for it starts the game. onPause unregisters the listeners and schedules
 * a disconnect, and unless the activity is changing configuration it leaves the room and clears
 * the lists.
 */
package chat.invite;

import adapters.BaseAdapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.fragments.ImageCropFragment;
import app.fragments.ModeLoaderCallbacks;

import chat.ChatHandler;
import chat.ChatHandlerImpl;

import com.imdev.balda.MainActivity;

import data.store.AuthorizationStore;
import data.store.GameRecordStore;
import data.store.AvatarCache;

import dialogs.InviteDialogFragment;
import dialogs.UserProfileDialog;

import game.model.GameRecord;
import game.model.GameSummary;
import game.model.PlayerProfile;
import game.model.Rect;

import gameplay.GameType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import launch.ConnectionErrorHandler;
import launch.ErrorClassifier;
import launch.GameStartCallback;

import loaders.BaseLoaderCallbacks;
import loaders.LoaderBase;

import listener.GameEventListener;
import messaging.InviteResultListener;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.PresenceListener;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smackx.muc.MucEnterConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

import res.ColorIds;
import res.DrawableIds;
import res.LayoutIds;
import res.MenuIds;
import res.StringIds;
import res.ViewIds;

import xmpp.ConnectionHolder;

/**
 * The fragment is its own tab content factory, row and retry click handler, room presence
 * listener, chat message and receipt listener, invite dialog listener and photo picker listener,
 * so all of these callbacks share the fields below.
 */
public class FriendsFragment extends Fragment implements TabHost.TabContentFactory, PresenceListener, View.OnClickListener, InviteDialogFragment.InviteDialogListener, InviteDialogFragment.InviteDialogCallback, RecyclerView.OnChildAttachStateChangeListener, GameEventListener, InviteResultListener, PhotoPicker.PickerListener {
    /**
     * Static, so it is shared by every instance. Presence and message callbacks arrive on the
     * connection's threads and are posted here before they touch views. onResume removes
     * everything still queued on it, which also cancels a disconnect posted by an earlier pause.
     */
    private static Handler mainHandler = new Handler();
    /**
     * Game built by createGame; onReceiptReceived starts it once the receipt for its request
     * arrives.
     */
    private GameRecord invitation;
    /**
     * Disconnects the session and drops multiUserChat; onPause posts it with a delay. joinCallback
     * sets it to null before a game starts, so pauses after that point post nothing.
     */
    private Runnable cleanupTask;
    private MainActivity activity;
    private AvatarCache contactCache;
    private ConnectionHolder xmppSession;
    private PhotoPicker pickerHelper;
    private InviteDialogFragment inviteDialog;
    private LoaderManager loaderManager;
    private StatusLoader statusLoader;
    private MultiUserChat multiUserChat;
    private AuthorizationStore accountStore;
    private ProfileLoaderCallbacks profileLoader;
    /**
     * A single worker thread, so room leaves run one at a time in submit order. leaveTask holds
     * the latest one so the connect loader can wait for it before joining again.
     */
    private ExecutorService leaveExecutor = Executors.newSingleThreadExecutor();
    private Future leaveTask;
    private boolean configChanged;
    private AvatarCache avatarCache = AvatarCache.getInstance();
    /**
     * Nulling cleanupTask first keeps the pause that follows the game screen from scheduling a
     * disconnect of the connection the game needs.
     */
    private GameStartCallback joinCallback = new GameStartCallback() {
        @Override
        public void startGame(MainActivity activity, GameRecord invitation) {
            FriendsFragment.this.cleanupTask = null;
            super.startGame(activity, invitation);
        }
    };
    private GameRecordStore gameRecordStore;
    /**
     * Users this one has sent "l_p" to from the online tab; their rows get the highlight color.
     */
    private List invitees = new ArrayList<>();
    /**
     * Id returned by the last chatHandler.send. Only the latest send is kept, so a receipt for any
     * earlier message is ignored.
     */
    private String pendingRequestId;
    /**
     * Data handed to the online list's adapter; saved in and restored from the instance state.
     */
    private List onlineUsers = new ArrayList<>();
    /**
     * Filled in asynchronously by the word loader and copied into the GameRecord that createGame
     * builds.
     */
    private String startWord;
    private FriendsFragmentComponent component;
    /**
     * Users who sent "l_p" to this one; backs the inviters tab and its counter.
     */
    private List inviters = new ArrayList<>();
    /**
     * True once the room has been joined. A failed connect and a pause that is not a configuration
     * change reset it, and it survives recreation through the saved state.
     */
    private boolean joinedRoom;
    /**
     * Usernames that have sent "r" in the current dialog, plus this user's own token after
     * onInviteSent. createGame only acts when it holds exactly two entries.
     */
    private List pendingRequests = new ArrayList<>();
    private int highlightColor;
    /**
     * Tags of the online and invites tabs. addTab and createTabContent compare the tag they
     * receive with these fields to tell the two tabs apart.
     */
    private String friendsTabTag = "0";
    private String invitesTabTag = "1";
    private ChatHandler chatHandler;

    /**
     * Tapping the account name opens the account menu.
     */
    private void setupTitle() {
        // Underlined, so the title looks like a link.
        this.component.titleView.setPaintFlags(this.component.titleView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        this.component.titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FriendsFragment.this.showTitleMenu();
            }
        });
    }

    /**
     * Offers gallery and camera picks through PhotoPicker and an avatar reset. Any other item is
     * still reported as handled.
     */
    private void showAttachMenu(View anchor) {
        PopupMenu popup = new PopupMenu(this.activity, anchor);
        popup.inflate(MenuIds.avatar_menu);
        configureMenu(popup);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == ViewIds.menu_gallery) {
                    FriendsFragment.this.pickerHelper.pick(PhotoPicker.PickerSource.GALLERY);
                    return true;
                } else if (itemId == ViewIds.menu_camera) {
                    FriendsFragment.this.pickerHelper.pick(PhotoPicker.PickerSource.CAMERA);
                    return true;
                } else if (itemId == ViewIds.menu_remove_avatar) {
                    FriendsFragment.this.startAvatarReset();
                    return true;
                } else {
                    return true;
                }
            }
        });
        popup.show();
    }

    /**
     * Logout clears the stored token and secret, disconnects and leaves the screen. Leave runs the
     * leave loader, which pops back only on success.
     */
    private void showTitleMenu() {
        PopupMenu popup = new PopupMenu(this.activity, this.component.titleView);
        popup.inflate(MenuIds.account_menu);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == ViewIds.menu_logout) {
                    // With the token gone, a later connect load sees a null token and pops this
                    // screen instead of logging in.
                    FriendsFragment.this.accountStore.setToken(null);
                    FriendsFragment.this.accountStore.setSecret(null);
                    FriendsFragment.this.xmppSession.disconnect();
                    FriendsFragment.this.popBack();
                    return true;
                } else if (itemId == ViewIds.menu_leave) {
                    FriendsFragment.this.startLeaveRequest();
                    return true;
                } else {
                    return true;
                }
            }
        });
        popup.show();
    }

    /**
     * The remove-avatar item is shown only when the cached profile of the logged-in user has an
     * avatar bitmap.
     */
    private void configureMenu(PopupMenu popup) {
        PlayerProfile profile = this.contactCache.getProfile(this.accountStore.getToken());
        android.view.Menu menu = popup.getMenu();
        menu.findItem(ViewIds.menu_remove_avatar).setVisible(profile.getAvatar() != null);
    }

    /**
     * Each tab takes its content from createTabContent through this fragment and keeps its counter
     * view in component. The online counter shows a placeholder until the connect load sets the
     * real count. The inviters counter shows the size of the restored inviters list at once.
     */
    private void addTab(String tag, int labelResId) {
        TabHost.TabSpec spec = this.component.tabHost.newTabSpec(tag);
        View v = createTabIndicator(labelResId);
        spec.setIndicator(v);
        spec.setContent(this);
        this.component.tabHost.addTab(spec);
        TextView counterView = (TextView) v.findViewById(ViewIds.tab_counter);
        // The first tab added becomes current right away, so onlineList is built by now.
        // inviterList can stay null until the second tab's content is created, which the null
        // checks elsewhere allow for.
        if (tag == this.friendsTabTag) {
            this.component.onlineCountView = counterView;
            counterView.setText(StringIds.counter_placeholder);
            return;
        }
        this.component.inviterCountView = counterView;
        updateInviterCount();
    }

    /**
     * Removes every cached profile except the user's own and, when a game record exists, its two
     * players. With no record, only the own profile survives.
     */
    private void dropStaleProfiles() {
        GameRecord record = this.gameRecordStore.getRecord();
        String myName = this.accountStore.getToken();
        // Iterates over a copy, so removeProfile can change the cache while the loop runs.
        Iterator it = new ArrayList<>(this.contactCache.getCachedUsers()).iterator();
        while (it.hasNext()) {
            String username = (String) it.next();
            if (!username.equals(myName)) {
                if (record == null) {
                    this.contactCache.removeProfile(username);
                } else if (!record.getPlayerOne().equals(username) && !record.getOpponent().equals(username)) {
                    this.contactCache.removeProfile(username);
                }
            }
        }
    }

    /**
     * Inflated with no parent because TabHost attaches the indicator itself.
     */
    private View createTabIndicator(int labelResId) {
        View view = LayoutInflater.from(this.activity).inflate(LayoutIds.tab_indicator, null);
        ((TextView) view.findViewById(ViewIds.tab_title)).setText(labelResId);
        return view;
    }

    /**
     * Runs the leave request under loader id 3 while pickerProgress is visible. On success the
     * screen is popped, and on failure a toast is shown and the screen stays.
     */
    private void startLeaveRequest() {
        this.component.pickerProgress.setVisibility(View.VISIBLE);
        LeaveLoader loader = new LeaveLoader(this.activity) {
            @Override
            public void onLoadFinished(Loader loader, Object result) {
                handleLeaveResult(loader, (Boolean) result);
            }

            public void handleLeaveResult(Loader loader, Boolean success) {
                // Destroying the finished loader keeps LoaderManager from delivering the same
                // result again when the fragment restarts.
                FriendsFragment.this.loaderManager.destroyLoader(loader.getId());
                FriendsFragment.this.component.pickerProgress.setVisibility(View.GONE);
                if (success.booleanValue()) {
                    FriendsFragment.this.popBack();
                } else {
                    Toast.makeText(FriendsFragment.this.activity, StringIds.leave_failed, Toast.LENGTH_SHORT).show();
                }
            }
        };
        // restartLoader throws away any earlier loader with id 3, so a repeated tap starts a fresh
        // request.
        this.loaderManager.restartLoader(3, null, loader);
    }

    /**
     * Same pattern as the leave request, under loader id 5. Success swaps in the default avatar
     * image, and failure leaves the current image and shows a toast.
     */
    private void startAvatarReset() {
        this.component.loadingIndicator.setVisibility(View.VISIBLE);
        AvatarLoader loader = new AvatarLoader(this.activity) {
            @Override
            public void onLoadFinished(Loader loader, Object result) {
                handleResetResult(loader, (Boolean) result);
            }

            public void handleResetResult(Loader loader, Boolean success) {
                FriendsFragment.this.loaderManager.destroyLoader(loader.getId());
                FriendsFragment.this.component.loadingIndicator.setVisibility(View.GONE);
                if (success.booleanValue()) {
                    FriendsFragment.this.component.avatarView.setImageResource(DrawableIds.default_avatar);
                } else {
                    Toast.makeText(FriendsFragment.this.activity, StringIds.avatar_reset_failed, Toast.LENGTH_SHORT).show();
                }
            }
        };
        this.loaderManager.restartLoader(5, null, loader);
    }

    /**
     * Created only when onViewCreated finds a cached avatar. A false status reverts the avatar
     * view to the default image and reports the failed upload; a true status only hides the
     * spinner.
     */
    private void initStatusLoader() {
        this.statusLoader = new StatusLoader(this.activity) {
            @Override
            public void onLoadFinished(Loader l, Object status) {
                handleStatus(l, (Boolean) status);
            }

            public void handleStatus(Loader l, Boolean status) {
                FriendsFragment.this.loaderManager.destroyLoader(l.getId());
                FriendsFragment.this.component.loadingIndicator.setVisibility(View.GONE);
                if (!status.booleanValue()) {
                    FriendsFragment.this.component.avatarView.setImageResource(DrawableIds.default_avatar);
                    Toast.makeText(FriendsFragment.this.activity, StringIds.avatar_upload_failed, Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Bound only after the user's own profile has loaded, so configureMenu can read that profile
     * when the menu opens.
     */
    private void bindAvatarClick() {
        this.component.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FriendsFragment.this.showAttachMenu(v);
            }
        });
    }

    /**
     * The counter shows inviters.size() as text, for example "2" with two inviters.
     */
    private void updateInviterCount() {
        this.component.inviterCountView.setText(inviters.size() + "");
    }

    /**
     * One instance serves every profile load. The logged-in user's profile fills the header, and
     * any other profile updates the count in that user's row if the row is on screen.
     */
    private class ProfileLoaderCallbacks extends BaseLoaderCallbacks {
        @Override
        public void onLoadFinished(Loader loader, Object result) {
            onProfileLoaded(loader, (PlayerProfile) result);
        }

        public void onProfileLoaded(Loader loader, PlayerProfile profile) {
            FriendsFragment.this.loaderManager.destroyLoader(loader.getId());
            String name = profile.getName();
            // A profile whose name equals the stored token is the user's own; loadUserInfo
            // requests it under id 1 after a successful connect.
            if (name.equals(FriendsFragment.this.accountStore.getToken())) {
                FriendsFragment.this.bindAvatarClick();
                updateProfile(profile);
                return;
            }
            // Both lists are searched because the same user can appear in either one. inviterList
            // is skipped while its tab has no content yet.
            List<RecyclerView> lists = new ArrayList<>();
            lists.add(FriendsFragment.this.component.onlineList);
            if (FriendsFragment.this.component.inviterList != null) {
                lists.add(FriendsFragment.this.component.inviterList);
            }
            for (RecyclerView recyclerView : lists) {
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                BaseAdapter adapter = (UserAdapter) recyclerView.getAdapter();
                // Only visible rows have view holders, so the search runs from the first to the
                // last visible position; findFirstVisibleItemPosition returns -1 when nothing is shown, and the loop then
                // does nothing.
                int p = lm.findFirstVisibleItemPosition();
                while (p != -1 && p <= lm.findLastVisibleItemPosition()) {
                    if (name.equals(adapter.getItem(p))) {
                        Rect bounds = profile.getBounds();
                        UserViewHolder holder = (UserViewHolder) recyclerView.findViewHolderForAdapterPosition(p);
                        // A row shows the left value of the profile's bounds; rows scrolled off
                        // screen are not updated here and load again when they are bound.
                        holder.countView.setText(bounds.getLeft() + "");
                        break;
                    }
                    p++;
                }
            }
        }

        /**
         * The four bound values go to the header text views. The avatar from the profile is used
         * only while no avatar is cached locally, so an avatar shown from the cache in
         * onViewCreated is not replaced.
         */
        private void updateProfile(PlayerProfile profile) {
            Rect bounds = profile.getBounds();
            FriendsFragment.this.component.leftView.setText(bounds.getLeft() + "");
            FriendsFragment.this.component.topView.setText(bounds.getTop() + "");
            FriendsFragment.this.component.rightView.setText(bounds.getRight() + "");
            FriendsFragment.this.component.bottomView.setText(bounds.getBottom() + "");
            Bitmap avatar = profile.getAvatar();
            if (avatar != null && FriendsFragment.this.avatarCache.getAvatar() == null) {
                FriendsFragment.this.component.avatarView.setImageBitmap(avatar);
            }
        }

        @Override
        public Loader onCreateLoader(int id, Bundle args) {
            // The username comes from the "u_l" argument set by loadUserInfo, and the lookup in
            // contactCache runs on the loader's background thread.
            final String username = args.getString("u_l");
            return new LoaderBase(FriendsFragment.this.activity) {
                @Override
                public PlayerProfile loadInBackground() {
                    return FriendsFragment.this.contactCache.getProfile(username);
                }
            };
        }
    }

    /**
     * Re-applies the invitee highlight to every visible online row after invitees changes, reading
     * each user from the tag bindItem stored on the row.
     */
    private void refreshVisibleRows() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) this.component.onlineList.getLayoutManager();
        // Assumes every position in the visible range has an attached holder; findViewHolderForAdapterPosition returns null for a
        // position without one.
        for (int index = layoutManager.findFirstVisibleItemPosition(); index <= layoutManager.findLastVisibleItemPosition(); index++) {
            View rowView = this.component.onlineList.findViewHolderForAdapterPosition(index).itemView;
            String userId = (String) rowView.getTag(ViewIds.user_tag);
            updateRowHighlight(rowView, userId);
        }
    }

    @Override
    public void onChildViewAttachedToWindow(View v) {
        String userId = (String) v.getTag(ViewIds.user_tag);
        updateRowHighlight(v, userId);
    }

    /**
     * The first child of the row is tinted with the highlight color while the user is in the
     * invitee list, and cleared to transparent otherwise.
     */
    private void updateRowHighlight(View row, String userId) {
        int color;
        if (this.invitees.contains(userId)) {
            color = this.highlightColor;
        } else {
            color = Color.TRANSPARENT;
        }
        ((ViewGroup) row).getChildAt(0).setBackgroundColor(color);
    }

    /**
     * Fetches the start word under loader id 2, passing 5 under "w_l"; the result is only stored,
     * and nothing waits for it.
     */
    private void requestStartWord() {
        ModeLoaderCallbacks wordLoader = new ModeLoaderCallbacks(this.activity) {
            @Override
            public void onLoadFinished(Loader loader, Object result) {
                handleStartWord(loader, (String) result);
            }

            public void handleStartWord(Loader loader, String word) {
                FriendsFragment.this.loaderManager.destroyLoader(loader.getId());
                FriendsFragment.this.startWord = word;
            }
        };
        Bundle args = new Bundle();
        args.putInt("w_l", 5);
        this.loaderManager.restartLoader(2, args, wordLoader);
    }

    /**
     * Loader id 4 reuses the statusLoader built in initStatusLoader, so it must not run before
     * that call.
     */
    private void loadStatus() {
        this.component.loadingIndicator.setVisibility(View.VISIBLE);
        this.loaderManager.restartLoader(4, null, this.statusLoader);
    }

    /**
     * Loader id 0 performs the login and room join. It runs from onResume and from the retry
     * button with a fresh callbacks object each time.
     */
    private void loadUsers() {
        ConnectLoaderCallbacks callback = new ConnectLoaderCallbacks();
        this.loaderManager.restartLoader(0, null, callback);
    }

    /**
     * Every profile load shares profileLoader. Reusing an id restarts that slot, so rebinding a
     * row cancels the older load for the same position. Fixed ids 0 to 5 serve the other loaders,
     * and rows use negative ids.
     */
    private void loadUserInfo(int id, String username) {
        Bundle args = new Bundle();
        args.putString("u_l", username);
        this.loaderManager.restartLoader(id, args, this.profileLoader);
    }

    private void popBack() {
        getParentFragmentManager().popBackStack();
    }

    /**
     * Logs in and joins the room off the main thread, then decides on the main thread whether to
     * show the list, the empty state or leave the screen.
     */
    private class ConnectLoaderCallbacks extends BaseLoaderCallbacks {
        /**
         * The cast requires the main thread's uncaught exception handler to be a
         * ConnectionErrorHandler. If it is not, the exception is caught in loadInBackground and
         * handled like any failed connect.
         */
        private void registerConnection(AbstractXMPPConnection connection) {
            ((ConnectionErrorHandler) Looper.getMainLooper().getThread().getUncaughtExceptionHandler()).attach(connection);
        }

        @Override
        public void onLoadFinished(Loader l, Object param) {
            onConnectFinished(l, (Void) param);
        }

        /**
         * A null token means the credentials were cleared, for example after a SASL failure, so
         * the screen is popped. Otherwise joinedRoom decides between showing the user count plus
         * the own profile load, and the empty state with its retry button.
         */
        public void onConnectFinished(Loader l, Void v) {
            FriendsFragment.this.loaderManager.destroyLoader(l.getId());
            if (FriendsFragment.this.accountStore.getToken() == null) {
                FriendsFragment.this.popBack();
                return;
            }
            FriendsFragment.this.component.progressBar.setVisibility(View.GONE);
            if (FriendsFragment.this.joinedRoom) {
                RecyclerView.Adapter adapter = FriendsFragment.this.component.onlineList.getAdapter();
                FriendsFragment.this.component.onlineCountView.setText(adapter.getItemCount() + "");
                FriendsFragment.this.loadUserInfo(1, FriendsFragment.this.accountStore.getToken());
                return;
            }
            FriendsFragment.this.component.emptyState.setVisibility(View.VISIBLE);
        }

        @Override
        public Loader onCreateLoader(int id, Bundle args) {
            return new LoaderBase(FriendsFragment.this.activity) {
                @Override
                public Void loadInBackground() {
                    // The session is fetched again on each load, so the rest of the fragment uses
                    // the holder current at that time.
                    FriendsFragment.this.xmppSession = ConnectionHolder.getInstance();
                    try {
                        String username = FriendsFragment.this.accountStore.getToken();
                        AbstractXMPPConnection connection = FriendsFragment.this.xmppSession.getConnection();
                        // Without a connection nothing is joined; onConnectFinished then shows the
                        // empty state unless joinedRoom is already true.
                        if (connection == null) {
                            return null;
                        }
                        if (!connection.isAuthenticated()) {
                            connection.login(username, FriendsFragment.this.accountStore.getSecret());
                        }
                        registerConnection(connection);
                        // A leave queued by the last pause goes out before the room is joined again.
                        if (FriendsFragment.this.leaveTask != null) {
                            // get() blocks this background thread until the earlier leave has run,
                            // so the leave cannot follow the new join. The leave runnable catches
                            // its own exceptions.
                            FriendsFragment.this.leaveTask.get();
                        }
                        // The room object and chat handler are built together for the current
                        // connection. cleanupTask nulls multiUserChat after a disconnect, so the
                        // next load builds both again for the new connection.
                        if (FriendsFragment.this.multiUserChat == null) {
                            MultiUserChatManager manager = MultiUserChatManager.getInstanceFor(connection);
                            FriendsFragment.this.multiUserChat = manager.getMultiUserChat(JidCreate.entityBareFrom("invitations@conference.xmpp.example"));
                            FriendsFragment.this.chatHandler = new ChatHandlerImpl(connection);
                        }
                        // Listeners are registered on every load because onPause removes them.
                        FriendsFragment.this.multiUserChat.addParticipantListener(FriendsFragment.this);
                        FriendsFragment.this.chatHandler.addListener(FriendsFragment.this);
                        FriendsFragment.this.chatHandler.setResultListener(FriendsFragment.this);
                        // The join is skipped when the room is still joined, as after a
                        // configuration change where onPause did not leave.
                        if (!FriendsFragment.this.joinedRoom) {
                            MucEnterConfiguration.Builder builder = FriendsFragment.this.multiUserChat.getEnterConfigurationBuilder(Resourcepart.from(username));
                            // No earlier room messages are requested on join.
                            builder.requestNoHistory();
                            FriendsFragment.this.multiUserChat.join(builder.build());
                            FriendsFragment.this.joinedRoom = true;
                        }
                        return null;
                    } catch (Exception ex) {
                        // Any failure, including the cast in registerConnection, marks the room as
                        // not joined and disconnects. A SASL error also clears the credentials so
                        // onConnectFinished pops the screen, and an error the classifier counts as
                        // an auth error opens the profile dialog.
                        FriendsFragment.this.joinedRoom = false;
                        FriendsFragment.this.xmppSession.disconnect();
                        if (ex instanceof SASLErrorException) {
                            FriendsFragment.this.accountStore.setToken(null);
                            FriendsFragment.this.accountStore.setSecret(null);
                        }
                        ErrorClassifier classifier = new ErrorClassifier();
                        if (classifier.isAuthError(ex)) {
                            FriendsFragment.this.showUserDialog();
                        }
                        return null;
                    }
                }
            };
        }
    }

    /**
     * Called from the loader's background thread, so the dialog is shown through mainHandler.
     * onResume cancels it if it is still queued then.
     */
    private void showUserDialog() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                UserProfileDialog userProfile = new UserProfileDialog();
                Bundle args = new Bundle();
                args.putString("u_l", FriendsFragment.this.accountStore.getToken());
                userProfile.setArguments(args);
                userProfile.show(FriendsFragment.this.getParentFragmentManager(), null);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Only the header views are found here. The lists, counters, progress bar and empty state
        // are filled into component later, by addTab and createTabContent from onViewCreated.
        View view = inflater.inflate(LayoutIds.fragment_friends, parent, false);
        this.component = new FriendsFragmentComponent();
        this.component.tabHost = (TabHost) view.findViewById(android.R.id.tabhost);
        // A TabHost found by id needs setup() before any tab is added.
        this.component.tabHost.setup();
        this.component.titleView = (TextView) view.findViewById(ViewIds.name_text);
        setupTitle();
        this.component.avatarView = (ImageView) view.findViewById(ViewIds.avatar_image);
        this.component.pickerProgress = view.findViewById(ViewIds.picker_progress);
        this.component.loadingIndicator = view.findViewById(ViewIds.loading_indicator);
        this.component.leftView = (TextView) view.findViewById(ViewIds.left_text);
        this.component.topView = (TextView) view.findViewById(ViewIds.top_text);
        this.component.rightView = (TextView) view.findViewById(ViewIds.right_text);
        this.component.bottomView = (TextView) view.findViewById(ViewIds.bottom_text);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The online list stops reporting to this fragment, and inviterList is nulled so later
        // callbacks take the branches for a missing inviters tab.
        this.component.onlineList.removeOnChildAttachStateChangeListener(this);
        this.component.inviterList = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The casts hold because the fields start as ArrayList and are replaced only by lists from
        // getStringArrayList.
        outState.putStringArrayList("o_U_N", (ArrayList) this.onlineUsers);
        outState.putStringArrayList("invitees_N", (ArrayList) this.invitees);
        outState.putStringArrayList("inviters_N", (ArrayList) this.inviters);
        outState.putStringArrayList("r_P_N", (ArrayList) this.pendingRequests);
        outState.putBoolean("j_c", this.joinedRoom);
        outState.putString("t_t", this.component.tabHost.getCurrentTabTag());
    }

    /**
     * State is restored before addTab, because createTabContent hands the lists to the adapters
     * and addTab reads inviters for its counter. The restored tab is selected only after both tabs
     * exist.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        this.activity = (MainActivity) getActivity();
        this.accountStore = AuthorizationStore.getInstance(this.activity);
        this.gameRecordStore = GameRecordStore.getInstance(this.activity);
        this.contactCache = AvatarCache.getInstance();
        this.component.titleView.setText(this.accountStore.getToken());
        this.highlightColor = ContextCompat.getColor(this.activity, ColorIds.highlight);
        String activeTab = this.friendsTabTag;
        if (savedInstanceState != null) {
            this.onlineUsers = savedInstanceState.getStringArrayList("o_U_N");
            this.invitees = savedInstanceState.getStringArrayList("invitees_N");
            this.inviters = savedInstanceState.getStringArrayList("inviters_N");
            this.pendingRequests = savedInstanceState.getStringArrayList("r_P_N");
            this.joinedRoom = savedInstanceState.getBoolean("j_c");
            activeTab = savedInstanceState.getString("t_t");
        }
        addTab(this.friendsTabTag, StringIds.tab_online);
        addTab(this.invitesTabTag, StringIds.tab_invites);
        this.component.tabHost.setCurrentTabByTag(activeTab);
        // Finds an invite dialog still attached under "g_i", the tag openChat shows it with, so a
        // recreated fragment keeps using it.
        this.inviteDialog = (InviteDialogFragment) getParentFragmentManager().findFragmentByTag("g_i");
        this.loaderManager = LoaderManager.getInstance(this);
        this.profileLoader = new ProfileLoaderCallbacks();
        requestStartWord();
        // A new cleanup task is set on each view creation, re-enabling the delayed disconnect
        // after joinCallback cleared it.
        this.cleanupTask = new Runnable() {
            @Override
            public void run() {
                FriendsFragment.this.xmppSession.disconnect();
                FriendsFragment.this.multiUserChat = null;
            }
        };
        this.pickerHelper = new PhotoPicker(this, this);
        // A cached avatar is shown at once, and its status loader reports whether the upload went
        // through.
        Bitmap avatar = this.avatarCache.getAvatar();
        if (avatar != null) {
            this.component.avatarView.setImageBitmap(avatar);
            initStatusLoader();
            loadStatus();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This value is only provisional: onPause overwrites it with isChangingConfigurations
        // before using it.
        this.configChanged = true;
    }

    /**
     * Builds the content of either tab: a RecyclerView with its own adapter and progress bar. Only
     * the online tab tracks row attachment and has an empty state with a retry button wired to
     * onClick.
     */
    @Override
    public View createTabContent(String tag) {
        View view = LayoutInflater.from(this.activity).inflate(LayoutIds.tab_content, null);
        RecyclerView rv = (RecyclerView) view.findViewById(ViewIds.user_list);
        rv.setLayoutManager(new LinearLayoutManager(this.activity));
        ProgressBar pb = (ProgressBar) view.findViewById(ViewIds.list_progress);
        UserAdapter adapter;
        if (tag == this.friendsTabTag) {
            this.component.onlineList = rv;
            this.component.progressBar = pb;
            rv.addOnChildAttachStateChangeListener(this);
            this.component.emptyState = view.findViewById(ViewIds.empty_state);
            ((TextView) this.component.emptyState.findViewById(ViewIds.empty_message)).setText(StringIds.no_users_message);
            view.findViewById(ViewIds.retry_button).setOnClickListener(this);
            adapter = new UserAdapter(this.onlineUsers);
        } else {
            this.component.inviterList = rv;
            // The inviters list comes from messages rather than a load, so its spinner is hidden
            // at once.
            pb.setVisibility(View.GONE);
            adapter = new UserAdapter(this.inviters);
        }
        rv.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Drops queued posts, including a disconnect scheduled by the last pause, so a quick
        // return keeps the connection.
        mainHandler.removeCallbacksAndMessages(null);
        // Adapters are refreshed because the lists may have been cleared or restored while the
        // screen was away.
        this.component.onlineList.getAdapter().notifyDataSetChanged();
        if (this.component.inviterList != null) {
            this.component.inviterList.getAdapter().notifyDataSetChanged();
        }
        updateInviterCount();
        // Reconnects and rejoins on every resume, since a normal pause leaves the room.
        loadUsers();
    }

    @Override
    public void onPause() {
        super.onPause();
        // With no room object yet, there are no listeners to remove and nothing to leave; only the
        // stale profiles are dropped.
        if (this.multiUserChat != null) {
            this.multiUserChat.removeParticipantListener(this);
            this.chatHandler.removeListener(this);
            this.chatHandler.setResultListener(null);
            // Drop the connection later unless a game starts in the meantime
            if (this.cleanupTask != null) {
                // The disconnect runs 20000 ms later unless onResume or a game start cancels it
                // first.
                mainHandler.postDelayed(this.cleanupTask, 20000L);
            }
            // During a configuration change the room is kept and the lists survive through the
            // saved state, so no leave is sent.
            this.configChanged = this.activity.isChangingConfigurations();
            if (!this.configChanged) {
                // The leave runs on leaveExecutor, and the next connect load waits for this future
                // before joining.
                this.leaveTask = this.leaveExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            FriendsFragment.this.multiUserChat.leave();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                // The lists are emptied so the next visit starts from nothing and is rebuilt from
                // fresh presence after rejoining; any open invite dialog goes too.
                this.pendingRequests.clear();
                this.onlineUsers.clear();
                this.invitees.clear();
                this.inviters.clear();
                this.joinedRoom = false;
                if (this.inviteDialog != null) {
                    this.inviteDialog.dismissAllowingStateLoss();
                }
            }
        }
        // Runs on every pause, whether or not a room exists.
        dropStaleProfiles();
    }

    @Override
    public void processPresence(final Presence p) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The presence source is reduced by getResourceOrEmpty() to a name, which is compared with the
                // stored token so that our own presence is ignored.
                String username = p.getFrom().getResourceOrEmpty().toString();
                if (username.equals(FriendsFragment.this.accountStore.getToken())) {
                    return;
                }
                BaseAdapter adapter = (UserAdapter) FriendsFragment.this.component.onlineList.getAdapter();
                // Other presence types change no list, but the online counter is still refreshed
                // below.
                switch (p.getType()) {
                    case available:
                        // A status update sends another available presence for a listed user.
                        if (!FriendsFragment.this.onlineUsers.contains(username)) {
                            adapter.addItem(username, adapter.getItemCount());
                        }
                        break;
                    case unavailable:
                        // When the user who left is the one in the open dialog, the dialog closes
                        // and the pending requests are cleared.
                        if (FriendsFragment.this.isChatOpen() && username.equals(FriendsFragment.this.inviteDialog.getArguments().getString("u_l"))) {
                            FriendsFragment.this.inviteDialog.dismiss();
                            FriendsFragment.this.pendingRequests.clear();
                        }
                        FriendsFragment.this.invitees.remove(username);
                        FriendsFragment.this.removeFromAdapter(FriendsFragment.this.component.onlineList, username);
                        if (FriendsFragment.this.inviters.contains(username)) {
                            FriendsFragment.this.removeInviter(username);
                            FriendsFragment.this.updateInviterCount();
                        }
                        break;
                }
                FriendsFragment.this.component.onlineCountView.setText(adapter.getItemCount() + "");
            }
        });
    }

    /**
     * Without an inviters tab there is no adapter, so the list is edited directly.
     */
    private void removeInviter(String username) {
        if (this.component.inviterList == null) {
            this.inviters.remove(username);
        } else {
            removeFromAdapter(this.component.inviterList, username);
        }
    }

    /**
     * Removes only the first row whose user matches. Returning right after the removal keeps the
     * loop from reading past the shrunken count.
     */
    private void removeFromAdapter(RecyclerView recycler, String username) {
        BaseAdapter adapter = (UserAdapter) recycler.getAdapter();
        int count = adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            String user = (String) adapter.getItem(i);
            if (user.equals(username)) {
                adapter.removeItem(user);
                return;
            }
        }
    }

    /**
     * Each row inflates the user layout, routes clicks to the fragment's onClick and starts a
     * profile load when bound.
     */
    private class UserAdapter extends BaseAdapter {
        UserAdapter(List users) {
            super(users);
        }

        @Override
        public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(FriendsFragment.this.activity).inflate(LayoutIds.user_row, parent, false);
            itemView.setOnClickListener(FriendsFragment.this);
            return new UserViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindItem((UserViewHolder) viewHolder, position);
        }

        public void bindItem(UserViewHolder holder, int position) {
            // The username is stored on the row so highlighting and the click handler can read it
            // later.
            String user = (String) getItem(position);
            holder.itemView.setTag(ViewIds.user_tag, user);
            holder.nameView.setText(user);
            // Each row loads its profile under its own negative loader id, odd in the online list
            // and even in the inviters' list
            int loaderId = this == FriendsFragment.this.component.onlineList.getAdapter() ? -(2 * position + 1) : -(2 * position + 2);
            // For position 3 the id is -7 in the online list and -8 in the inviters list, never
            // meeting the non-negative ids of the other loaders.
            FriendsFragment.this.loadUserInfo(loaderId, user);
        }
    }

    /**
     * Holds the name and count views of a user row; the count is filled when the user's profile
     * arrives.
     */
    private static class UserViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView countView;

        UserViewHolder(View v) {
            super(v);
            this.nameView = (TextView) v.findViewById(ViewIds.name_text);
            this.countView = (TextView) v.findViewById(ViewIds.count_text);
        }
    }

    /**
     * Replaces the current screen with a new FriendsFragment. Work is posted so it runs after the
     * current message, and it hides the keyboard using the given fragment's window token.
     */
    public static class FragmentLauncher {
        private MainActivity activity;

        public FragmentLauncher(MainActivity context) {
            this.activity = context;
        }

        public void launchFragment(final Fragment fragment) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) FragmentLauncher.this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(fragment.getView().getWindowToken(), 0);
                    // With flag 0, the back stack pops down to the "g_t_s" entry and keeps it,
                    // then shows the new fragment on top.
                    FragmentLauncher.this.activity.getSupportFragmentManager().popBackStack("g_t_s", 0);
                    FriendsFragment friendsFragment = new FriendsFragment();
                    FragmentLauncher.this.activity.showFragment(friendsFragment, null);
                }
            });
        }
    }

    /**
     * Highlights are re-applied on attach, so a detached row needs nothing.
     */
    @Override
    public void onChildViewDetachedFromWindow(View v) {
    }

    /**
     * Handles the retry button and taps on rows of either tab. It decides what to send by tab and
     * by the user's membership in invitees and inviters.
     */
    @Override
    public void onClick(View v) {
        String username;
        if (v.getId() == ViewIds.retry_button) {
            this.component.emptyState.setVisibility(View.GONE);
            this.component.progressBar.setVisibility(View.VISIBLE);
            loadUsers();
            return;
        }
        String msg = null;
        // Row clicks from both lists come here, so the current tab decides which list to resolve
        // the row position in.
        boolean onlineTab = this.component.tabHost.getCurrentTabTag().equals(this.friendsTabTag);
        RecyclerView list = onlineTab ? this.component.onlineList : this.component.inviterList;
        int p = list.getChildAdapterPosition(v);
        BaseAdapter adapter = (UserAdapter) list.getAdapter();
        username = (String) adapter.getItem(p);
        // A tap on an invitee withdraws with "n_r". A tap on a user in neither list invites with
        // "l_p". A tap on an inviter sends nothing, though visible rows are still refreshed.
        if (onlineTab) {
            if (this.invitees.contains(username)) {
                this.invitees.remove(username);
                msg = "n_r";
            } else if (!this.inviters.contains(username)) {
                this.invitees.add(username);
                msg = "l_p";
            }
            refreshVisibleRows();
        } else {
            // "c" makes the other side call openChat for this user, so both open the invite
            // dialog.
            openChat(username);
            msg = "c";
        }
        if (msg != null) {
            sendMessage(null, username, msg, false);
        }
    }

    /**
     * A null ref and the plain message flag are used for every message except the game message
     * from createGame. The returned id replaces pendingRequestId.
     */
    private void sendMessage(String ref, String friendId, String id, boolean isRequest) {
        GameSummary request = new GameSummary(ref, id, null, friendId);
        this.pendingRequestId = this.chatHandler.send(request, isRequest);
    }

    /**
     * The dialog is created once and reused. Each call resets its arguments to the chosen user and
     * the current pendingRequests and shows it under "g_i".
     */
    private void openChat(String username) {
        if (this.inviteDialog == null) {
            this.inviteDialog = new InviteDialogFragment();
            this.inviteDialog.setTargetFragment(this, 0);
        }
        Bundle args = new Bundle();
        args.putString("u_l", username);
        args.putStringArrayList("r_P_N", (ArrayList) this.pendingRequests);
        this.inviteDialog.setArguments(args);
        this.inviteDialog.show(getParentFragmentManager(), "g_i");
    }

    /**
     * Sends "r" and adds the user's own token to pendingRequests, then tests whether both sides
     * have now sent requests.
     */
    @Override
    public void onInviteSent(String opponentId) {
        sendMessage(null, opponentId, "r", false);
        this.pendingRequests.add(this.accountStore.getToken());
        checkCanInvite();
    }

    /**
     * Tells the peer with "n_r", closes the dialog and clears pending requests. The peer then
     * leaves the inviters list, or, if it was an invitee, loses its highlight.
     */
    @Override
    public void onInviteRevoked(String opponentId) {
        sendMessage(null, opponentId, "n_r", false);
        this.inviteDialog.dismiss();
        this.pendingRequests.clear();
        if (this.inviters.contains(opponentId)) {
            removeFromAdapter(this.component.inviterList, opponentId);
            updateInviterCount();
            return;
        }
        this.invitees.remove(opponentId);
        refreshVisibleRows();
    }

    /**
     * A dialog that exists but is not resumed counts as closed.
     */
    private boolean isChatOpen() {
        return this.inviteDialog != null && this.inviteDialog.isResumed();
    }

    /**
     * invitedByUs is true when the first pending requester other than the current user is not
     * among the inviters, so this side sent the invitation. With no such requester it stays false.
     */
    private void checkCanInvite() {
        boolean invitedByUs = false;
        Iterator it = this.pendingRequests.iterator();
        while (it.hasNext()) {
            String username = (String) it.next();
            if (!username.equals(this.accountStore.getToken())) {
                invitedByUs = !this.inviters.contains(username);
                break;
            }
        }
        // createGame acts only when two requests are pending, so earlier calls do nothing.
        createGame(invitedByUs);
    }

    @Override
    public void onMessageReceived(final GameSummary request) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String friendId = request.getFriendUsername();
                String myBoardString = request.getMyBoard();
                // "l_p" means the friend invited this user, so the friend joins the inviters list
                // and its counter.
                if (myBoardString.equals("l_p")) {
                    if (FriendsFragment.this.component.inviterList == null) {
                        FriendsFragment.this.inviters.add(friendId);
                    } else {
                        BaseAdapter adapter = (UserAdapter) FriendsFragment.this.component.inviterList.getAdapter();
                        adapter.addItem(friendId, adapter.getItemCount());
                    }
                    FriendsFragment.this.updateInviterCount();
                } else if (myBoardString.equals("c")) {
                    FriendsFragment.this.openChat(friendId);
                } else if (myBoardString.equals("r")) {
                    FriendsFragment.this.inviteDialog.addInvitee(friendId);
                    FriendsFragment.this.pendingRequests.add(friendId);
                    FriendsFragment.this.checkCanInvite();
                } else if (myBoardString.equals("n_r")) {
                    FriendsFragment.this.pendingRequests.clear();
                    if (FriendsFragment.this.isChatOpen()) {
                        FriendsFragment.this.inviteDialog.dismiss();
                    }
                    if (FriendsFragment.this.invitees.contains(friendId)) {
                        FriendsFragment.this.invitees.remove(friendId);
                        FriendsFragment.this.refreshVisibleRows();
                    } else {
                        FriendsFragment.this.removeInviter(friendId);
                        FriendsFragment.this.updateInviterCount();
                    }
                } else {
                    String mySymbolString = request.getMySymbol();
                    // A "g_p" symbol starts the game from the received summary on this side too.
                    if (mySymbolString.equals("g_p")) {
                        GameRecord record = new GameRecord(GameType.XMPP, request);
                        FriendsFragment.this.joinCallback.startGame(FriendsFragment.this.activity, record);
                    }
                }
            }
        });
    }

    /**
     * On side A, which sent "l_p" to B, B is not among A's inviters, so A gets true. On side B, A
     * is among B's inviters, so B gets false. Only one side therefore builds and sends the game.
     */
    private void createGame(boolean confirmed) {
        String opponentId;
        if (this.pendingRequests.size() == 2 && confirmed) {
            List<String> selectedUsers = new ArrayList<>(this.pendingRequests);
            // Shuffling picks player one at random. With pending ["me","bob"] either order can
            // come out, and the opponent is the entry that is not the user's own token, "bob" in
            // both cases.
            Collections.shuffle(selectedUsers);
            this.invitation = new GameRecord(GameType.XMPP, selectedUsers.get(0), selectedUsers.get(1), this.startWord);
            // The message body is player one and the start word, joined by a comma: for players "a"
            // and "b" with the start word "w" it is "a,w".
            String info = this.invitation.getPlayerOne() + "," + this.startWord;
            if (selectedUsers.get(0).equals(this.accountStore.getToken())) {
                opponentId = selectedUsers.get(1);
            } else {
                opponentId = selectedUsers.get(0);
            }
            // Sent with the "g_p" ref and the request flag. Its id becomes pendingRequestId, and
            // the receipt for it starts the game here.
            sendMessage("g_p", opponentId, info, true);
        }
    }

    @Override
    public void onReceiptReceived(String stanzaId) {
        if (this.pendingRequestId.equals(stanzaId)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    FriendsFragment.this.joinCallback.startGame(FriendsFragment.this.activity, FriendsFragment.this.invitation);
                }
            });
        }
    }

    @Override
    public void onPhotoSelected(File file) {
        String filePath = file.getAbsolutePath();
        Bundle args = new Bundle();
        args.putString("a_p", filePath);
        ImageCropFragment crop = new ImageCropFragment();
        crop.setArguments(args);
        crop.setTargetFragment(this, 0);
        this.activity.showFragment(crop, "c");
    }

}
