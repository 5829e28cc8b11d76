/*
 * Holds the friends screen's views in package-private fields and has no behaviour of its own; each
 * field stays null until code in the package assigns it.
 */
package chat.invite;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/** The views of the friends screen that FriendsFragment works with. */
class FriendsFragmentComponent {
    TabHost tabHost;
    TextView titleView;
    ImageView avatarView;
    View pickerProgress;
    View loadingIndicator;
    TextView leftView;
    TextView topView;
    TextView rightView;
    TextView bottomView;
    TextView onlineCountView;
    TextView inviterCountView;
    RecyclerView onlineList;
    RecyclerView inviterList;
    ProgressBar progressBar;
    View emptyState;
}
