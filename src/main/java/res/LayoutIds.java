/*
 * Holds each R.layout id in a named field, so a layout's resource name is written in one place;
 * removing a layout that a field still names stops the build.
 */
package res;

import com.imdev.balda.R;

/** Names the aapt-made R.layout ids. */
public final class LayoutIds {
    public static final int activity_main = R.layout.activity_main;
    public static final int fragment_bluetooth_menu = R.layout.fragment_bluetooth_menu;
    public static final int fragment_chat = R.layout.fragment_chat;
    public static final int fragment_friends = R.layout.fragment_friends;
    public static final int fragment_game_settings = R.layout.fragment_game_settings;
    public static final int fragment_history = R.layout.fragment_history;
    public static final int fragment_image_crop = R.layout.fragment_image_crop;
    public static final int fragment_menu = R.layout.fragment_menu;
    /**
     * This is the one field not named like its layout: gameFragment points at game_fragment.
     */
    public static final int gameFragment = R.layout.game_fragment;
    public static final int item_chat_message = R.layout.item_chat_message;
    public static final int item_word_pair = R.layout.item_word_pair;
    public static final int tab_content = R.layout.tab_content;
    public static final int tab_indicator = R.layout.tab_indicator;
    public static final int user_row = R.layout.user_row;
    /**
     * These dialog_ and fragment_ ids come after the list above; field order has no effect on the
     * values.
     */
    public static final int dialog_info = R.layout.dialog_info;
    public static final int fragment_about = R.layout.fragment_about;
    public static final int fragment_rules = R.layout.fragment_rules;
    public static final int dialog_bluetooth_devices = R.layout.dialog_bluetooth_devices;
    public static final int dialog_invite = R.layout.dialog_invite;
}
