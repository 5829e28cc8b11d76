/*
 * New-game settings screen that saves the chosen names, board size, move time and difficulty, then
 * opens the game. onActivityCreated fills the fields and spinners from the stores or from
 * defaults, then starts loading a word for the board size. Each change of size restarts that load.
 * Start writes a GameRecord, clears the stored moves, saves the time and GameSettings, pops this
 * screen and shows GameFragment under the "g" tag. If the word is not ready, a waiting dialog
 * tagged "p" appears; the loader's completion closes it, and onDismiss runs the start again.
 */
package app.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.imdev.balda.MainActivity;

import data.store.GameRecordStore;
import data.store.GameSettingsStore;
import data.store.MoveTimeStore;
import data.store.MovesStore;
import data.store.UserNamesStore;
import dialogs.InfoDialog;
import game.model.Difficulty;
import game.model.GameRecord;
import game.model.GameSettings;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;
import validation.FieldValidator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads saved settings into the spinners and keeps a word loader running for the selected board
 * size; the game cannot start until that loader has delivered a result into startWord.
 */
public class GameSettingsFragment extends Fragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener,
        DialogInterface.OnDismissListener {

    /**
     * Manages the single word loader, which uses id 2.
     */
    private LoaderManager loaderManager;
    private MainActivity activity;
    private FragmentManager fragmentManager;
    private UserNamesStore userNamesStore;
    private GameSettingsStore settingsStore;
    private Spinner modeSpinner, timeSpinner, countSpinner;
    private CheckBox customCodeCheckBox;
    private EditText playerNameField, codeField;
    /**
     * Null while a word is loading; onClick refuses to start a game while it is null.
     */
    private String startWord;

    /**
     * The "p" tag is how the loader callback later finds this dialog to close it.
     */
    private void showPickerDialog() {
        InfoDialog dialog = new InfoDialog();
        dialog.show(fragmentManager, "p");
    }

    private ModeLoaderCallbacks createCallbacks() {
        return new ModeLoaderCallbacks(activity) {
            @Override
            public void onLoadFinished(Loader loader, Object data) {
                handleResult(loader, (String) data);
            }

            // Destroying the loader as soon as it reports means each result is taken once; a new
            // word needs another restartLoader.
            public void handleResult(Loader loader, String result) {
                loaderManager.destroyLoader(loader.getId());
                startWord = result;
                Handler handler = new Handler();
                // Closing is deferred to a later main-thread message instead of being done inside
                // the loader callback. If no "p" dialog is showing, nothing happens. The target is
                // set before close so the dialog can reach this fragment.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        InfoDialog dialog = (InfoDialog) fragmentManager
                                .findFragmentByTag("p");
                        if (dialog != null) {
                            dialog.setTargetFragment(GameSettingsFragment.this, 0);
                            dialog.close();
                        }
                    }
                });
            }
        };
    }

    private int getSelectedCount() {
        // Reads only the first character of the selected item as a digit, so an item starting with
        // "6" gives 6; a size needs a single leading digit to be read whole.
        return Integer.valueOf("" + ((String) countSpinner.getSelectedItem()).charAt(0));
    }

    // Converts a minutes/seconds label into seconds; Integer.MAX_VALUE when the label holds neither.
    private int parseTime(String time) {
        // Every part of the pattern is optional, so find() always succeeds; when the label's start
        // fits neither group, the match is empty and both groups are null. Minutes take one digit
        // and seconds exactly two: a minutes part of 1 with a seconds part of 30 gives 1 * 60 + 30
        // = 90.
        Pattern pattern = Pattern.compile("(\\d \u0445\u0432)?\\s?(\\d\\d \u0441\u0435\u043A)?");
        Matcher matcher = pattern.matcher(time);
        if (matcher.find()) {
            String minutesGroup = matcher.group(1);
            int minutes = minutesGroup != null ? Integer.valueOf("" + minutesGroup.charAt(0)) : 0;
            String secondsGroup = matcher.group(2);
            int seconds = secondsGroup != null ? Integer.valueOf(secondsGroup.split(" ")[0]) : 0;

            if (minutes != 0 || seconds != 0) {
                return minutes * 60 + seconds;
            }
        }
        // Also reached when both parts parse to zero.
        return Integer.MAX_VALUE;
    }

    private void restartLoader(int count) {
        // Cleared before restarting so that a word loaded for the old size can never be used with
        // the new one.
        startWord = null;
        Bundle args = new Bundle();
        // "w_l" is the key ModeLoaderCallbacks reads as the word length.
        args.putInt("w_l", count);
        ModeLoaderCallbacks callbacks = createCallbacks();
        // Restarting id 2 replaces any load still running, so only the result for the latest size
        // is delivered.
        loaderManager.restartLoader(2, args, callbacks);
    }

    private void updateCodeField() {
        boolean isEnabled = customCodeCheckBox.isChecked();
        codeField.setEnabled(isEnabled);
        if (isEnabled) {
            // When checked, the field is editable and prefilled with the stored opponent name.
            // When unchecked, it is disabled and shows the guest name, which onClick then uses as
            // the code.
            codeField.setText(userNamesStore.getOpponentName());
        } else {
            codeField.setText(userNamesStore.getGuestName());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = (MainActivity) getActivity();
        loaderManager = LoaderManager.getInstance(this);
        fragmentManager = getParentFragmentManager();
        userNamesStore = UserNamesStore.getInstance(activity);
        settingsStore = GameSettingsStore.getInstance(activity);
        playerNameField.setText(userNamesStore.getPlayerName());
        updateCodeField();

        int count, time;
        Difficulty mode;
        GameSettings settings = settingsStore.getSettings();
        if (settings == null) {
            // Defaults used when no settings were saved: board size 5, 90 seconds and medium
            // difficulty.
            count = 5;
            time = 90;
            mode = Difficulty.MEDIUM;
        } else {
            count = settings.getBoardSize();
            time = settings.getTimeLimit();
            mode = settings.getDifficulty();
        }

        Adapter countAdapter = countSpinner.getAdapter();
        // Selects the first item whose leading digit equals the saved size; if none matches, the
        // spinner keeps its current selection.
        for (int i = 0; i < countAdapter.getCount(); i++) {
            int n = Integer.valueOf(((String) countAdapter.getItem(i)).charAt(0) + "");
            if (n == count) {
                countSpinner.setSelection(i);
                break;
            }
        }

        Adapter timeAdapter = timeSpinner.getAdapter();
        for (int i = 0; i < timeAdapter.getCount(); i++) {
            String item = (String) timeAdapter.getItem(i);
            // Matches by parsed seconds, so a saved time of 90 selects the label that parses to
            // 90.
            if (parseTime(item) == time) {
                timeSpinner.setSelection(i);
                break;
            }
        }

        Difficulty[] items = Difficulty.values();
        // Spinner positions are taken to follow the order of Difficulty.values(); onClick maps the
        // position back the same way.
        for (int i = 0; i < items.length; i++) {
            if (mode == items[i]) {
                modeSpinner.setSelection(i);
            }
        }

        // Starts the word load for the restored size straight away.
        restartLoader(count);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_game_settings, container, false);

        playerNameField = (EditText) view.findViewById(ViewIds.player_name_field);
        codeField = (EditText) view.findViewById(ViewIds.code_field);
        customCodeCheckBox = (CheckBox) view.findViewById(ViewIds.custom_code_check);
        customCodeCheckBox.setOnCheckedChangeListener(this);

        view.findViewById(ViewIds.start_button).setOnClickListener(this);
        timeSpinner = (Spinner) view.findViewById(ViewIds.time_spinner);
        countSpinner = (Spinner) view.findViewById(ViewIds.count_spinner);
        countSpinner.setOnItemSelectedListener(this);
        modeSpinner = (Spinner) view.findViewById(ViewIds.mode_spinner);

        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateCodeField();
        ViewGroup spinnerLayout = (ViewGroup) modeSpinner.getParent();
        // The difficulty row is hidden while a custom code is used, and onClick then saves a null
        // difficulty.
        spinnerLayout.setVisibility(isChecked ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // A game cannot be built without a word, so the waiting dialog is shown until the loader
        // delivers one.
        if (startWord == null) {
            showPickerDialog();
            return;
        }

        String player = playerNameField.getText().toString().trim();
        String code = codeField.getText().toString().trim();

        FieldValidator validator = new FieldValidator(activity);
        if (player.isEmpty()) {
            validator.markEmpty(playerNameField);
            return;
        }
        if (code.isEmpty()) {
            validator.markEmpty(codeField);
            return;
        }

        boolean customCodeSelected = customCodeCheckBox.isChecked();
        String guest = userNamesStore.getGuestName();
        // A custom code equal to the guest name is rejected. For example, guest "X" with code "X"
        // shows the error message with "X" inserted.
        if (customCodeSelected && code.equals(guest)) {
            validator.showError(codeField, String.format(getString(StringIds.error_same_name), guest));
            return;
        }

        // The player name is saved only after every check has passed.
        userNamesStore.setPlayerName(player);
        Difficulty mode = null;

        if (customCodeSelected) {
            userNamesStore.setOpponentName(code);
        } else {
            int pos = modeSpinner.getSelectedItemPosition();
            mode = Difficulty.values()[pos];
        }

        // Starting a game replaces any saved record with one holding the player name, the code and
        // the loaded word.
        GameRecord record = new GameRecord(null,
                player, code, startWord);
        GameRecordStore.getInstance(activity).setRecord(record);
        // Clears the stored move list in place, so readers of that same list, such as
        // HistoryFragment, find it empty.
        MovesStore.getInstance(activity).getMoves().clear();

        String timeInput = (String) timeSpinner.getSelectedItem();
        int seconds = parseTime(timeInput);
        // The same parsed seconds become the starting clock in MoveTimeStore and the time limit in
        // GameSettings.
        MoveTimeStore.getInstance(activity).setRemainingTime(seconds);
        GameSettings gameSettings = new GameSettings(getSelectedCount(), seconds, mode);
        settingsStore.setSettings(gameSettings);

        // This screen is popped from the back stack before GameFragment is shown.
        fragmentManager.popBackStack();
        GameFragment fragment = new GameFragment();
        activity.showFragment(fragment, "g");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // onClick never reads its view, so passing null is allowed; this retries the start after
        // the waiting dialog closes.
        onClick(null);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only countSpinner registers this listener, so every size change reloads a word of the
        // new length.
        int count = getSelectedCount();
        restartLoader(count);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
