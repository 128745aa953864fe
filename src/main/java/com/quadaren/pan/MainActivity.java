/*
 * Runs the main game screen: it keeps the GameEngine, FlagStates and Settings singletons in step
 * with the Android lifecycle, turns widget buttons and hardware keys into engine calls, and sends
 * results from dialog fragments and the settings screen back into game actions. onPause records
 * whether the game was already paused and then pauses it. onResume restores turbo state, handles a
 * closed settings screen or a deferred scoreboard, and unpauses. Multiplayer service messages
 * arrive through a local broadcast receiver that is live between onStart and onStop and are handed
 * to BroadcastReceiveHandler. The billing state of the no-ads product decides whether the banner
 * is loaded or removed.
 */
package com.quadaren.pan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.Button;

import com.appcoins.sdk.billing.helpers.WalletUtils;
import com.appcoins.util;
import com.google.android.gms.ads.AdView;
import com.quadaren.pan.engine.GameEngine;
import com.quadaren.pan.engine.input.InputIntent;
import com.quadaren.pan.helpers.AdsHelper;
import com.quadaren.pan.helpers.BillingHelper;
import com.quadaren.pan.misc.Constants;
import com.quadaren.pan.misc.JsonHelper;
import com.quadaren.pan.misc.Settings;
import com.quadaren.pan.misc.SettingsPreferences;
import com.quadaren.pan.misc.SoundsHelper;
import com.quadaren.pan.misc.Tools;
import com.quadaren.pan.misc.preferences.custom.GameDifficultyPreference;
import com.quadaren.pan.models.FlagStates;
import com.quadaren.pan.models.PlayersNames;
import com.quadaren.pan.models.Scores;
import com.quadaren.pan.multiplayer.BroadcastReceiveHandler;
import com.quadaren.pan.multiplayer.MultiPlayerService;
import com.quadaren.pan.multiplayer.MultiPlayerServiceFacade;
import com.quadaren.pan.screens.IDialogFragmentCallback;
import com.quadaren.pan.screens.SettingsActivity;
import com.quadaren.pan.screens.confirmations.ConfirmationDialog;
import com.quadaren.pan.screens.confirmations.ConfirmationsFactory;
import com.quadaren.pan.screens.dialogs.ConnectionsDialog;
import com.quadaren.pan.screens.dialogs.DialogsFactory;
import com.quadaren.pan.screens.dialogs.ScoreboardDialog;

public class MainActivity extends AppCompatActivity
        implements IDialogFragmentCallback, IMainActivityScreen {

    /**
     * The splash view stays visible until the game is ready or the activity is restored; the cards
     * and widgets views are shown once the splash is gone.
     */
    private View _splashView = null;
    private View _cardsView = null;
    private View _widgetsView = null;
    private Button _buttonSort = null;
    private Button _buttonEye = null;
    private Button _buttonStop = null;
    private Button _buttonTurbo = null;
    /**
     * Set only on a fresh start; onResume uses it once to swap the splash for the game views after
     * a 250 ms delay.
     */
    private boolean _showViews = false;

    private AdView _adView = null;
    private AudioManager _audio = null;
    /**
     * Created once in onCreate, registered in onStart and unregistered in onStop, so service
     * broadcasts are only handled while the activity is started.
     */
    private BroadcastReceiver _svcMsgReceiver = null;

    /**
     * Set when the engine is rebuilt from the saved bundle; onStart then replaces a restored
     * multiplayer game with a new single-player game.
     */
    private boolean _stopMultiplayerIfFromParcelable = false;
    /**
     * True from onSaveInstanceState until the next onResume; exposed through isSavedStateAlready.
     */
    private boolean _savedStateAlready = false;
    /**
     * Stops checkBilling from sending a second request while one is pending or has succeeded;
     * cleared again when the request fails.
     */
    private boolean _billingHasBeenCheckedAlready = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The wallet SDK context is set, and the POA launched, before anything else, including
        // super.onCreate.
        setApplicationContextSDK();
        launchPOA();
        Tools.LogDebug("MainActivity - onCreate");
        // onSaveInstanceState writes HAS_BEEN_RUNNING as 1, and a missing key gives -1, so this is
        // true only when the activity is rebuilt from its own saved state.
        boolean hasBeenRunning = (savedInstanceState != null && savedInstanceState.getInt("HAS_BEEN_RUNNING", -1) == 1);
        boolean engineWasInitialized = false;
        if (GameEngine.getInstance()!=null)
            engineWasInitialized = true;

        // engineWasInitialized is read before super.onCreate; when the engine singleton survived,
        // the parceled copy is ignored and the live engine is kept.
        super.onCreate(savedInstanceState);
        // When a launcher MAIN intent opens this activity above an existing task, it finishes at
        // once so the running game is shown instead of a second copy.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String intentAction = intent.getAction();
            if (intent.hasCategory("android.intent.category.LAUNCHER") && intentAction!=null && intentAction.equals(Intent.ACTION_MAIN)) {
                Tools.Log("Main Activity is not the root. Finishing Main Activity instead of launching.");
                finish();
                return;
            }
        }
        // A fresh start stops any multiplayer service left over from an earlier run; a restored
        // activity leaves it alone.
        if (!hasBeenRunning) MultiPlayerServiceFacade.StopServiceProperly(this, true);
        // Settings must be initialized here because every later step, including the restore path,
        // reads Settings.getInstance().
        Settings.Initialize(getApplicationContext(), new SettingsPreferences(getApplicationContext()));
        // Restore path: the saved state exists but the engine singleton is gone, so both
        // singletons are rebuilt from the parcels. If the engine parcel is missing, the activity
        // falls back to a fresh start, which brings back the splash and sets _showViews.
        if (hasBeenRunning && !engineWasInitialized) {
            GameEngine ge = savedInstanceState.getParcelable("GAME_ENGINE");
            if (ge != null) {
                GameEngine.CompleteParcelableInit(ge, this);
                FlagStates.completeParcelableInit(savedInstanceState.getParcelable("FLAG_STATES"));
                _stopMultiplayerIfFromParcelable = true;
            } else {
                hasBeenRunning = false;
                GameEngine.uninitialize();
            }
        }

        _audio = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        this.setContentView(R.layout.activity_main);
        _splashView = this.findViewById(R.id.splash_view);
        _cardsView = this.findViewById(R.id.cards_view);
        _widgetsView = this.findViewById(R.id.game_widgets);

        // A restored game skips the splash and shows the game views at once.
        if (hasBeenRunning) {
            _splashView.setVisibility(View.GONE);
            _cardsView.setVisibility(View.VISIBLE);
            _widgetsView.setVisibility(View.VISIBLE);
        }

        _adView = (AdView) findViewById(R.id.adView);

        // checkBilling may call updateAds, which can remove the banner and null _adView;
        // bannerAdsBackgroundVisibility then does nothing.
        checkBilling();

        bannerAdsBackgroundVisibility(true);

        this.setupButtons();

        if (!hasBeenRunning) _showViews = true;
        // The receiver is made only once per activity instance and reused across every onStart and
        // onStop pair.
        if (_svcMsgReceiver == null) {
            _svcMsgReceiver = createBroadcastReceiver();
        }
    }

    /**
     * Steps run in this order: rebind the service, restore turbo, handle a closed settings screen,
     * run any deferred action, refresh ads, unpause, drain queued service messages, then reveal
     * the game views on a fresh start.
     */
    public void onResume() {
        Tools.LogDebug("MainActivity - onResume");
        super.onResume();
        // onPause unbinds the service, so a service that is still running is bound again here;
        // once connected, an open connections dialog refreshes its status and role.
        if (MultiPlayerServiceFacade.GetBoundService() == null
            && MultiPlayerServiceFacade.IsRunning(this)) {
            final ConnectionsDialog connDialog = (ConnectionsDialog)DialogsFactory.FindInstance(getFragmentManager(), "ConnectionsDialog");
            MultiPlayerServiceFacade.BindService(this, new MultiPlayerServiceFacade.ConnectedListener() {
                @Override
                public void onConnectedListener(MultiPlayerService boundService) {
                    if (connDialog != null) {
                        connDialog.applyStatusAndRoleChanged();
                    }
                }
            });
        }
        // Cleared because the saved state is stale once the activity is in the foreground again.
        _savedStateAlready = false;
        ((PanApplication)getApplicationContext()).setCurrentActivity(this);
        // Turbo button visibility lives in FlagStates, so it survives recreation and is reapplied
        // here; with no buttons visible, turbo is forced off before the game speed is synced.
        this.setTurboButtonsVisible(FlagStates.getInstance().TurboButtonsVisible);
        if (FlagStates.getInstance().TurboButtonsVisible==0) FlagStates.getInstance().TurboActivated=false;
        Settings.getInstance().GameSpeed.setTurboEnabled(FlagStates.getInstance().TurboActivated);

        // ProcessSettingsClosed is set in onActivityResult. The snapshot taken in
        // showSettingsActivity is compared with the current values: player names as JSON,
        // difficulty, reversing spades and continue-without-player. Any change stops multiplayer
        // and starts a new single-player game. The game was paused when settings opened and is
        // unpaused in both cases.
        if (FlagStates.getInstance().ProcessSettingsClosed) {
            FlagStates.getInstance().ProcessSettingsClosed = false;
            if (!FlagStates.getInstance().LastSettingPlayersNumber.equals(JsonHelper.ToJson(Settings.getInstance().PlayersNames.getValue()))
                    || FlagStates.getInstance().LastSettingGameDifficulty!=Settings.getInstance().GameDifficulty.getValue()
                    || FlagStates.getInstance().LastSettingReversingSpades!=Settings.getInstance().ReversingSpades.getValue()
                    || FlagStates.getInstance().LastSettingContinueWithoutPlayer!=Settings.getInstance().ContinueWithoutPlayer.getValue())
            {
                MultiPlayerServiceFacade.StopServiceProperly(this, true);
                GameEngine.getInstance().startGameSinglePlayer();
            }
            GameEngine.getInstance().unpauseGame();
        }

        // Work deferred to the next resume; only ShowScoreboard has a handler, and the flag is
        // reset to Nothing afterwards in every case.
        if (FlagStates.getInstance().ProcessOnResume != FlagStates.EResumedProcess.Nothing) {
            switch (FlagStates.getInstance().ProcessOnResume) {
                case ShowScoreboard:
                    showScoreboardDialog();
                    break;
            }
            FlagStates.getInstance().ProcessOnResume = FlagStates.EResumedProcess.Nothing;
        }

        updateAds();

        // Note: game engine might not be ready yet
        if (GameEngine.getInstance()!=null) {
            // WasPaused was recorded in onPause, so a game that a dialog had already paused stays
            // paused when the app returns.
            if (!FlagStates.getInstance().WasPaused) {
                GameEngine.getInstance().unpauseGame();
            }
            GameEngine.getInstance().triggerSomethingHappened();
        }
        // Service messages that were queued while the receiver was unregistered are processed now.
        if (MultiPlayerServiceFacade.GetBoundService() != null
            && MultiPlayerServiceFacade.GetBoundService().getUIMessagesQueue().getFirstUIMessage()!= null) {
            BroadcastReceiveHandler.ProcessUIMessage(this, false);
        }
        BroadcastReceiveHandler.ProcessRemainingDialog(this);

        // Fresh start only: the interstitial counter is reset, and the splash gives way to the
        // game views after 250 ms.
        if (_showViews) {
            _showViews = false;
            Settings.getInstance().InterstitialCounter.setValue(0);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _splashView.setVisibility(View.GONE);
                    _cardsView.setVisibility(View.VISIBLE);
                    _widgetsView.setVisibility(View.VISIBLE);
                }
            }, 250);
        }
    }
    public void onStart() {
        Tools.LogDebug("MainActivity - onStart");
        super.onStart();
        // Pairs with the unregister in onStop; the filter matches only the multiplayer service
        // result action.
        LocalBroadcastManager.getInstance(this).registerReceiver(_svcMsgReceiver,
                new IntentFilter("com.quadaren.pan.multiplayer.PANService.RESULT"));
        // getInstance is non-null here because the flag is set only after the engine was restored;
        // the flag is cleared so the switch to single player happens once.
        if (_stopMultiplayerIfFromParcelable
            && GameEngine.getInstance().getCfg().isMultiplayer())
        {
            _stopMultiplayerIfFromParcelable = false;
            GameEngine.getInstance().startGameSinglePlayer();
        }
    }

    public void onRestart() {
        Tools.LogDebug("MainActivity - onRestart");
        super.onRestart();
    }

    public void onPause() {
        Tools.LogDebug("MainActivity - onPause");
        super.onPause();
        // Rebinding happens in onResume when the service is still running.
        MultiPlayerServiceFacade.UnbindService(this);
        ((PanApplication)getApplicationContext()).clearCurrentActivity(this);
        if (GameEngine.getInstance()!=null) {
            // The pause state is recorded before pausing, so onResume can tell a user or dialog
            // pause apart from this lifecycle pause.
            FlagStates.getInstance().WasPaused = GameEngine.getInstance().isPausedGame();
            if (!FlagStates.getInstance().WasPaused) GameEngine.getInstance().pauseGame();
        }
    }

    public void onStop() {
        Tools.LogDebug("MainActivity - onStop");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_svcMsgReceiver);
        super.onStop();
    }

    public void onDestroy() {
        Tools.LogDebug("MainActivity - onDestroy");
        super.onDestroy();
        ((PanApplication)getApplicationContext()).clearCurrentActivity(this);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Tools.LogDebug("MainActivity - onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onSaveInstanceState(Bundle outState) {
        Tools.LogDebug("MainActivity - onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // HAS_BEEN_RUNNING marks the bundle for onCreate. If the engine singleton is null,
        // onCreate reads a null parcel and falls back to a fresh start.
        _savedStateAlready = true;
        outState.putInt("HAS_BEEN_RUNNING", 1);
        outState.putParcelable("GAME_ENGINE", GameEngine.getInstance());
        outState.putParcelable("FLAG_STATES", FlagStates.getInstance());
    }

    /**
     * All four widget buttons start hidden; the setters further down reveal them on request.
     */
    private void setupButtons() {
        _buttonSort = (Button)this.findViewById(R.id.button_widget_resort);
        _buttonSort.setVisibility(View.GONE);
        _buttonEye = (Button)this.findViewById(R.id.button_widget_eye);
        _buttonEye.setVisibility(View.GONE);
        _buttonTurbo = (Button)this.findViewById(R.id.button_turbo);
        _buttonTurbo.setVisibility(View.GONE);
        _buttonStop = (Button)this.findViewById(R.id.button_stop);
        _buttonStop.setVisibility(View.GONE);

        // The eye button works as a hold control: the touch state is written into the engine's eye
        // InputIntent, and each change is signalled with triggerSomethingHappened.
        _buttonEye.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only DOWN, MOVE, UP and CANCEL are consumed; any other action returns false.
                // Returning true on DOWN keeps the later MOVE and UP events coming to this
                // listener.
                boolean ret = false;

                float x = event.getX();
                float y = event.getY();
                InputIntent ii = GameEngine.getInstance().getInputIntentEye();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Locking ii updates touchedDown, x and y together for any reader that
                        // also locks it; the coordinates are relative to the button.
                        synchronized(ii) {
                            ii.touchedDown = true;
                            ii.x = x;
                            ii.y = y;
                        }
                        _buttonEye.setPressed(true);
                        GameEngine.getInstance().triggerSomethingHappened();
                        ret = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        synchronized(ii) {
                            ii.touchedDown = true;
                            ii.x = x;
                            ii.y = y;
                        }
                        GameEngine.getInstance().triggerSomethingHappened();
                        ret = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    // CANCEL is treated like UP, so the eye is released even when the gesture is
                    // taken away from the button.
                    case MotionEvent.ACTION_CANCEL:
                        synchronized(ii) {
                            ii.touchedDown = false;
                            ii.x = x;
                            ii.y = y;
                        }
                        _buttonEye.setPressed(false);
                        GameEngine.getInstance().triggerSomethingHappened();
                        ret = true;
                        break;
                }
                return ret;
            }
        });
    }

    /**
     * Acts only after the splash is gone, while the engine exists and the game runs. It pauses the
     * game and asks to exit; the answer comes back as EXIT_CONFIRMATION_DLG_FRAG_ID. While paused,
     * for example with a dialog open, back does nothing here.
     */
    public void onBackPressedCustom() {
        if ((_splashView.getVisibility()!=View.VISIBLE) && (GameEngine.getInstance()!=null) && !GameEngine.getInstance().isPausedGame()) {
            GameEngine.getInstance().pauseGame();
            ConfirmationsFactory.ShowExitConfirmation(this.getBaseContext().getResources(), this.getFragmentManager());
        }
    }

    /**
     * Target of the layout's onClick attributes, so its signature must stay public void with a
     * single View.
     */
    public void button_onClick(View v) { buttonWidgetClick(v); } // XML direct access
    /**
     * Every click is ignored while the game is paused, so a dialog opened by one button blocks the
     * others. Buttons that open a dialog pause first, and the matching case in
     * onDialogFragmentResult unpauses.
     */
    private synchronized void buttonWidgetClick(View view) {
        if (!GameEngine.getInstance().isPausedGame()) {
            switch(view.getId())
            {
                case R.id.button_widget_options:
                    GameEngine.getInstance().pauseGame();
                    this.playSound(SoundsHelper.ESounds.BUT_CLICK);
                    // Billing is checked again before settings open, then the values are
                    // snapshotted in showSettingsActivity.
                    checkBilling();
                    showSettingsActivity();
                    break;
                case R.id.button_widget_rules:
                    GameEngine.getInstance().pauseGame();
                    this.playSound(SoundsHelper.ESounds.BUT_CLICK);
                    DialogsFactory.ShowRulesDialog(this.getFragmentManager());
                    break;
                case R.id.button_widget_consume_purchase:
                    GameEngine.getInstance().pauseGame();
                    this.playSound(SoundsHelper.ESounds.BUT_CLICK);
                    ConfirmationsFactory.ShowConsumePurchaseTestingConfirmation(this.getFragmentManager());
                    break;
                case R.id.button_widget_start:
                    GameEngine.getInstance().pauseGame();
                    this.playSound(SoundsHelper.ESounds.BUT_CLICK);
                    DialogsFactory.ShowNewGameDialog(this.getFragmentManager());
                    break;
                case R.id.button_widget_scores:
                    GameEngine.getInstance().pauseGame();
                    this.playSound(SoundsHelper.ESounds.BUT_CLICK);
                    showScoreboardDialog();
                    break;
                case R.id.button_widget_resort:
                    this.playSound(SoundsHelper.ESounds.BUT_CLICK);
                    GameEngine.getInstance().resortCards(true);
                    break;
                case R.id.button_stop:
                    // Hides stop and turbo and turns turbo off before the engine is stopped.
                    this.setTurboButtonsVisible(0);
                    this.playSound(SoundsHelper.ESounds.BUT_CLICK);
                    GameEngine.getInstance().forceStop();
                    break;
                case R.id.button_turbo:
                    this.playSound(SoundsHelper.ESounds.BUT_CLICK);
                    // Toggles turbo in Settings and mirrors the new value in FlagStates, so
                    // onResume can reapply it after recreation.
                    boolean newval = !Settings.getInstance().GameSpeed.getTurboEnabled();
                    Settings.getInstance().GameSpeed.setTurboEnabled(newval);
                    FlagStates.getInstance().TurboActivated = newval;
                    break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean processed = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onBackPressedCustom();
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                _audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                _audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                break;
            default:
                processed = false;
        }
        return processed;
    }

    /**
     * Thin wrappers so other callers can play sounds through the activity as context.
     */
    public void playSound(SoundsHelper.ESounds sound) { SoundsHelper.play(this, sound); }
    public void playSoundLooped(SoundsHelper.ESounds sound) { SoundsHelper.playLooped(this, sound); }
    public void stopSoundLooped() { SoundsHelper.stopLooped(); }

    @Override
    public void showScoreboardOnTurnOver() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlagStates.getInstance().ProcessOnResume = FlagStates.EResumedProcess.ShowScoreboard;
                AdsHelper.showInterstitialAd(new AdsHelper.IListener() {
                    @Override
                    public void onInterstitialAdClosed(boolean shown) {
                        if (!shown) {
                            FlagStates.getInstance().ProcessOnResume = FlagStates.EResumedProcess.Nothing;
                            MainActivity.this.showScoreboardDialog();
                        }
                        checkBilling();
                    }
                });
            }
        });
    }
    /**
     * Scores are computed for the engine's current state and only for the active players.
     */
    public void showScoreboardDialog() {
        Scores sc = GameEngine.getInstance().getGameScores().getScores(GameEngine.getInstance().getCurrentState(),
                                GameEngine.getInstance().getCfg().getPlayersNames().getActivePlayers());
        DialogsFactory.ShowScoreboardDialog(this.getFragmentManager(), sc);
    }
    /**
     * Records the four settings that onResume compares after the settings screen returns;
     * LastSettingPlayersNumber holds the players-names JSON.
     */
    public void showSettingsActivity() {
        FlagStates.getInstance().LastSettingPlayersNumber = JsonHelper.ToJson(Settings.getInstance().PlayersNames.getValue());
        FlagStates.getInstance().LastSettingGameDifficulty = Settings.getInstance().GameDifficulty.getValue();
        FlagStates.getInstance().LastSettingReversingSpades = Settings.getInstance().ReversingSpades.getValue();
        FlagStates.getInstance().LastSettingContinueWithoutPlayer = Settings.getInstance().ContinueWithoutPlayer.getValue();
        Intent intent = new Intent(this, SettingsActivity.class);
        this.startActivityForResult(intent, Constants.Ids.SETTINGS_ACTIVITY_ID);
    }
    /**
     * Drives the startup chain: id 0 leads to the what's-new dialog, and the what's-new id leads
     * to the player-name dialog. Any other id, such as the player-name id, ends the chain. Each
     * dialog's result case calls back with its own id, and a dialog that fails to show moves the
     * chain on directly.
     */
    public void showDialogsInitial(int lastFragId) {
        if (lastFragId==0) {
            showWhatsNewDialogIfShould();
        } else if (lastFragId==Constants.Ids.WHATSNEW_DLG_FRAG_ID) {
            showPlayerNameDialogIfShould();
        }
    }
    /**
     * The version is stored before the dialog is shown, so it appears once per new what's-new
     * version. Example: stored 5, what's-new 7 shows the dialog and stores 7; on the next run 7 <
     * 7 is false, so the chain goes on to the name dialog.
     */
    public void showWhatsNewDialogIfShould() {
        try {
            int versionCode = Settings.getInstance().LastVersionCode.getValue();
            int whatsnewVersion = Settings.getInstance().getPanWhatsNewVersionCode();
            if (versionCode < whatsnewVersion) {
                Settings.getInstance().LastVersionCode.setValue(whatsnewVersion);
                GameEngine.getInstance().pauseGame();
                try {
                    DialogsFactory.ShowWhatsNewDialog(this.getFragmentManager());
                } catch (Exception ex) {
                    Tools.Log(ex.toString());
                    GameEngine.getInstance().unpauseGame(); // just in case
                    showDialogsInitial(Constants.Ids.WHATSNEW_DLG_FRAG_ID);
                }
            } else {
                showDialogsInitial(Constants.Ids.WHATSNEW_DLG_FRAG_ID);
            }
        } catch (Exception ex) {
            Tools.Log(ex.toString());
        }
    }

    /**
     * The name dialog appears only while the name is unconfirmed and the first player still has
     * the default name from resources. A non-default name is confirmed without asking. Both paths
     * end the chain through showDialogsInitial with the player-name id.
     */
    public void showPlayerNameDialogIfShould() {
        try {
            boolean nameConfirmationNeeded = false;
            if (!Settings.getInstance().NameConfirmed.getValue()) {
                String defName = this.getBaseContext().getResources().getString(R.string.players_names_default_1);
                String curName = Settings.getInstance().PlayersNames.getValue().getAllPlayers().get(0).Name;
                if (curName.equals(defName))
                    nameConfirmationNeeded = true;
                else
                    Settings.getInstance().NameConfirmed.setValue(true);
            }
            if (nameConfirmationNeeded) {
                GameEngine.getInstance().pauseGame();
                try {
                    DialogsFactory.ShowPlayerNameDialog(this.getFragmentManager(), Settings.getInstance().PlayersNames.getValue().getAllPlayers().get(0).Name);
                } catch (Exception ex) {
                    Tools.Log(ex.toString());
                    GameEngine.getInstance().unpauseGame(); // just in case
                    showDialogsInitial(Constants.Ids.PLAYER_NAME_DLG_FRAG_ID);
                }
            } else {
                showDialogsInitial(Constants.Ids.PLAYER_NAME_DLG_FRAG_ID);
            }
        } catch (Exception ex) {
            Tools.Log(ex.toString());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case Constants.Ids.SETTINGS_ACTIVITY_ID:
                FlagStates.getInstance().ProcessSettingsClosed = true;
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onDialogFragmentResult(int id, Object data) {
        switch (id) {
            // Result 1 means single player, 2 the connections dialog, and any other value going
            // back to the game. A positive result during a started multiplayer game first asks to
            // stop it and passes the result along.
            case Constants.Ids.NEW_GAME_DLG_FRAG_ID: {
                int result = (Integer)data;
                if (result > 0 && MultiPlayerServiceFacade.IsGameStarted()) {
                    ConfirmationsFactory.ShowMultiplayerStopConfirmation(this.getBaseContext().getResources(), this.getFragmentManager(), result);
                } else {
                    processStartConfirmationResults(result);
                }
                break;
            }
            case Constants.Ids.EXIT_CONFIRMATION_DLG_FRAG_ID:
                bannerAdsBackgroundVisibility(true);
                // Exit confirmed: sounds are released, the service is stopped, both singletons are
                // cleared and the activity finishes. Declined: the game unpauses and any queued
                // service message is processed.
                if ((Boolean)data) {
                    SoundsHelper.release();
                    MultiPlayerServiceFacade.StopServiceProperly(this, true);
                    GameEngine.uninitialize();
                    FlagStates.uninitialize();
                    this.finish();
                } else {
                    GameEngine.getInstance().unpauseGame();
                    BroadcastReceiveHandler.ProcessUIMessage(this, true);
                }
                break;
            case Constants.Ids.SMART_DIFFLEVEL_CONFIRMATION_DLG_FRAG_ID:
                bannerAdsBackgroundVisibility(true);
                // Dismisses the smart-difficulty confirmation fragment if it is still showing,
                // then tells an open scoreboard dialog about the confirmation.
                if ((Boolean)data) Settings.getInstance().GameDifficulty.setValue(GameDifficultyPreference.EGameDifficulty.SMART); // confirmed
                // Dismiss dialog fragment besides the calling one
                ConfirmationDialog confirmationDialog = (ConfirmationDialog)this.getFragmentManager().findFragmentByTag(Constants.Ids.SMART_DIFFLEVEL_CONFIRMATION_DLG_FRAG_TAG);
                if (confirmationDialog!=null && confirmationDialog.getDialog()!=null && confirmationDialog.getDialog().isShowing()) {
                    confirmationDialog.dismiss();
                }
                ScoreboardDialog scoreboardDialog = (ScoreboardDialog)DialogsFactory.FindInstance(this.getFragmentManager(), "ScoreboardDialog");
                if (scoreboardDialog!=null) {
                    scoreboardDialog.dialogChangeConfirmation();
                }

                break;
            case Constants.Ids.PLAYER_NAME_DLG_FRAG_ID:
                bannerAdsBackgroundVisibility(true);
                // A non-null name replaces the first player's name, is confirmed, and starts a new
                // single-player game; null keeps the current name. The game unpauses either way,
                // and the chain continues.
                if ((data!=null)) {
                    String newPlayerName = (String)data;
                    PlayersNames pn = Settings.getInstance().PlayersNames.getValue();
                    pn.getAllPlayers().get(0).Name = newPlayerName;
                    Settings.getInstance().PlayersNames.setValue(pn);
                    Settings.getInstance().NameConfirmed.setValue(true);
                    GameEngine.getInstance().startGameSinglePlayer();
                }
                GameEngine.getInstance().unpauseGame();
                showDialogsInitial(Constants.Ids.PLAYER_NAME_DLG_FRAG_ID);
                break;
            case Constants.Ids.SCOREBOARD_DLG_FRAG_ID:
                bannerAdsBackgroundVisibility(true);
                GameEngine.getInstance().unpauseGame();
                break;
            case Constants.Ids.RULES_DLG_FRAG_ID:
                bannerAdsBackgroundVisibility(true);
                GameEngine.getInstance().unpauseGame();
                break;
            case Constants.Ids.CONNECTIONS_DLG_FRAG_ID:
                bannerAdsBackgroundVisibility(true);
                GameEngine.getInstance().unpauseGame();
                break;
            case Constants.Ids.UIMESSAGE_GAME_END_DLG_FRAG_ID:
                bannerAdsBackgroundVisibility(true);
                // Data arrives as "T" plus the pause state before the notice; "false" unpauses.
                if (!Boolean.valueOf(((String)data).substring(1))) {
                    GameEngine.getInstance().unpauseGame();
                }
                break;
            case Constants.Ids.UIMESSAGE_ERROR_OCCURED_DLG_FRAG_ID:
                bannerAdsBackgroundVisibility(true);
                // Here the text has no prefix: "true" keeps the game paused, and any other text
                // unpauses.
                if (!Boolean.valueOf((String)data)) {
                    GameEngine.getInstance().unpauseGame();
                }
                break;
            case Constants.Ids.MULTIPLAYER_STOP_CONFIRMATION_DLG_FRAG_ID:
                String answer = (String)data;
                // Answer text: a first char 'T' stops multiplayer, then a second char '1' picks
                // single player and any other char the connections dialog. Any other first char
                // returns to the game.
                if (answer.charAt(0)=='T') {
                    MultiPlayerServiceFacade.StopServiceProperly(this, true);
                    processStartConfirmationResults((answer.charAt(1)=='1' ? 1 : 2));
                } else {
                    processStartConfirmationResults(0);
                }
                break;
            case Constants.Ids.WHATSNEW_DLG_FRAG_ID:
                // Closing what's-new unpauses and moves the startup chain on to the player-name
                // check.
                bannerAdsBackgroundVisibility(true);
                GameEngine.getInstance().unpauseGame();
                showDialogsInitial(Constants.Ids.WHATSNEW_DLG_FRAG_ID);
                break;
            case Constants.Ids.CONSUME_INAPP_DLG_FRAG_ID:
                // Confirmed: the no-ads product is consumed, ads are set back to ENABLED, and the
                // consume button is hidden. The game unpauses whether or not it was confirmed.
                if ((Boolean)data) {
                    BillingHelper.requestProductConsume(this, "pan_no_ads_permanent", null);
                    AdsHelper.setAdsState(AdsHelper.EAdsState.ENABLED);
                    findViewById(R.id.button_widget_consume_purchase).setVisibility(View.GONE);
                }
                GameEngine.getInstance().unpauseGame();
                break;
            default:
                // do nothing
                break;
        }
    }

    /**
     * Case 2 leaves the game paused; the connections dialog unpauses it through its own result
     * case.
     */
    private void processStartConfirmationResults(int result) {
        switch (result) {
            case 1:
                // Single player mode
                bannerAdsBackgroundVisibility(true);
                GameEngine.getInstance().startGameSinglePlayer();
                GameEngine.getInstance().unpauseGame();
                break;
            case 2:
                // Connection Dialog
                DialogsFactory.ShowConnectionsDialog(this.getFragmentManager());
                break;
            default:
                // back to game
                bannerAdsBackgroundVisibility(true);
                GameEngine.getInstance().unpauseGame();
                BroadcastReceiveHandler.ProcessUIMessage(this, true);
                break;
        }
    }

    /**
     * May be called off the UI thread, so the work is posted to it. GameReadyCallbackUsed lives in
     * FlagStates, which is saved in the bundle, so the startup dialog chain runs once even when
     * the activity is recreated.
     */
    public void gameReadyCallback() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_splashView.getVisibility()==View.VISIBLE) {
                    _splashView.setVisibility(View.GONE);
                }
                if (!FlagStates.getInstance().GameReadyCallbackUsed) {
                    FlagStates.getInstance().GameReadyCallbackUsed = true;
                    showDialogsInitial(0);
                }
            }
        });
    }

    /**
     * The intent's contents are not read; every broadcast only prompts BroadcastReceiveHandler to
     * process the next UI message.
     */
    private BroadcastReceiver createBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Tools.LogDebug("BroadcastReceiver onReceive called");
                BroadcastReceiveHandler.ProcessUIMessage(MainActivity.this, false);
            }
        };
    }

    public boolean isSavedStateAlready() { return _savedStateAlready; }
    public void setEyeButtonVisible(boolean visible) { enableButton(_buttonEye, visible); }
    public void setSortButtonVisible(boolean visible) { enableButton(_buttonSort, visible); }
    /**
     * 0 hides stop and turbo and turns turbo off, 1 shows stop only, and 2 shows both. The value
     * is stored in FlagStates so onResume can reapply it.
     */
    public void setTurboButtonsVisible(int visible) {
        FlagStates.getInstance().TurboButtonsVisible = visible;
        enableButton(_buttonStop, (visible > 0));
        enableButton(_buttonTurbo, (visible == 2));
        if (visible==0) {
            FlagStates.getInstance().TurboActivated = false;
            Settings.getInstance().GameSpeed.setTurboEnabled(false);
        }
    }
    /**
     * Visibility changes are posted to the UI thread by enableButton, so this can lag briefly
     * behind a setTurboButtonsVisible call made from another thread.
     */
    public boolean areTurboButtonsVisible() { return _buttonStop.getVisibility() == View.VISIBLE; }
    /**
     * Posts the change to the UI thread so other threads can call it. It hides with GONE and
     * touches visibility only when it differs.
     */
    private void enableButton(Button button, boolean enabled) {
        final Button fbutton = button;
        final boolean fEnabled = enabled;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fEnabled) {
                    if (fbutton.getVisibility()!=View.VISIBLE) {
                        fbutton.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (fbutton.getVisibility()==View.VISIBLE) {
                        fbutton.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * A request is sent only while the ads state is UNKNOWN; a known state is applied straight
     * away through updateAds.
     */
    public void checkBilling() {
        if (_billingHasBeenCheckedAlready) return;
        if (AdsHelper.getAdsState() == AdsHelper.EAdsState.UNKNOWN) {
            _billingHasBeenCheckedAlready = true;
            BillingHelper.requestProductState(this, "pan_no_ads_permanent", new BillingHelper.ICallback() {
                @Override
                public void onBillingHelperRequestFinished(String sku, BillingHelper.EResponseType responseType, Object response) {
                    // An OK response carries a Boolean that disables ads when true. On failure,
                    // ads are enabled and the guard is cleared; because the state is now ENABLED,
                    // a later call only reapplies updateAds unless the state becomes UNKNOWN
                    // again.
                    if (responseType == BillingHelper.EResponseType.OK) {
                        boolean adsDisabled = (boolean)response;
                        AdsHelper.setAdsState(adsDisabled ? AdsHelper.EAdsState.DISABLED : AdsHelper.EAdsState.ENABLED);
                        updateAds();
                    } else {
                        AdsHelper.setAdsState(AdsHelper.EAdsState.ENABLED);
                        updateAds();
                        _billingHasBeenCheckedAlready = false;
                    }
                }
            });
        } else {
            updateAds();
        }
    }
    public synchronized void updateAds() {
        switch (AdsHelper.getAdsState()) {
            // Removes the banner and its container from the layout and nulls _adView, so the
            // banner stays gone for this activity instance and later visibility calls do nothing.
            case DISABLED:
                if (_adView != null) {
                    ViewGroup adViewLayout = (ViewGroup) this.findViewById(R.id.adViewLayout);
                    if (adViewLayout != null) {
                        adViewLayout.removeView(_adView);
                        _adView = null;
                        ((ViewManager) adViewLayout.getParent()).removeView(adViewLayout);
                    }
                }
                break;
            case ENABLED:
                // Runs on every call while ads are enabled, for example each onResume, and reloads
                // the banner and registers a new interstitial. The UNKNOWN state leaves the ads
                // untouched.
                if (_adView != null) {
                    AdsHelper.MobileAdsInitialize(getApplicationContext());
                    AdsHelper.loadBannerAd(_adView);
                    AdsHelper.registerNewInterstitialAd(this);
                }
                break;
        }
    }

    /**
     * Lets code holding only an Activity toggle the banner; any activity that is not a
     * MainActivity is ignored.
     */
    public static void BannerAdsBackgroundVisibility(Activity activity, boolean visible) {
        if (activity instanceof MainActivity) {
            ((MainActivity)activity).bannerAdsBackgroundVisibility(visible);
        }
    }
    /**
     * Hiding uses INVISIBLE, so the banner keeps its layout space, and the ad is paused; showing
     * resumes it. Nothing happens once updateAds has removed the banner.
     */
    public void bannerAdsBackgroundVisibility(boolean visible) {
        if (_adView != null) {
            if (visible) {
                _adView.setVisibility(View.VISIBLE);
                _adView.resume();
            } else {
                _adView.setVisibility(View.INVISIBLE);
                _adView.pause();
            }
        }
    }

    /**
     * The POA starts only when a wallet is installed; it relies on the context set by
     * setApplicationContextSDK.
     */
    public void launchPOA() {
        if (WalletUtils.hasWalletInstalled()) {
            util.startPOA(getApplication(), this);
        }
    }

    public void setApplicationContextSDK() {
        WalletUtils.setContext(getApplicationContext());
    }
}
