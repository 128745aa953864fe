/*
 * Runs the card table as one shared engine. It builds the deck, table pile, player fans, target
 * pile and current-player indicator to fit the canvas. On each frame it processes touch and eye
 * input, advances card animations, orders cards by depth and draws them. The static initialize
 * either creates the instance or refreshes it for a new context and canvas size. After a Parcel
 * restores the engine, CompleteParcelableInit must run to reattach the context and relink the card
 * lists. Game flow is left to GameStateManager and to the configurator chosen at game start, and
 * render draws the depth list that update builds.
 */
package com.quadaren.pan.engine;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.quadaren.pan.IMainActivityScreen;
import com.quadaren.pan.R;
import com.quadaren.pan.arrangers.CardsFan;
import com.quadaren.pan.arrangers.CardsPile;
import com.quadaren.pan.engine.animators.Animators;
import com.quadaren.pan.engine.gameconfigurator.IGameConfigurator;
import com.quadaren.pan.engine.gameconfigurator.MultiPlayerClientConfig;
import com.quadaren.pan.engine.gameconfigurator.SingleAndHostPlayerConfig;
import com.quadaren.pan.engine.input.InputIntent;
import com.quadaren.pan.engine.messenger.MultiPlayerClientMessenger;
import com.quadaren.pan.engine.messenger.MultiPlayerServerMessenger;
import com.quadaren.pan.engine.messenger.SinglePlayerMessenger;
import com.quadaren.pan.engine.states.GameStateManager;
import com.quadaren.pan.helpers.BitmapHelper;
import com.quadaren.pan.helpers.CardBitmapHelper;
import com.quadaren.pan.helpers.CardHelper;
import com.quadaren.pan.misc.Constants;
import com.quadaren.pan.misc.Settings;
import com.quadaren.pan.misc.SoundsHelper;
import com.quadaren.pan.misc.Tools;
import com.quadaren.pan.models.CardBitmap;
import com.quadaren.pan.models.CardBitmapPosition;
import com.quadaren.pan.models.CurrentPlayerIndicator;
import com.quadaren.pan.models.Deck24;
import com.quadaren.pan.models.Model2D;
import com.quadaren.pan.models.MoveItem;
import com.quadaren.pan.models.PlayersNamesItem;
import com.quadaren.pan.models.TargetPile;
import com.quadaren.pan.multiplayer.MultiPlayerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implements Player.PlayerCallback so that players report their moves through
 * moveReceivedCallback.
 */
public class GameEngine extends GameEngineBase
        implements Parcelable, Player.PlayerCallback {

    /**
     * Slot 0 of _allPlayers is the local player; its fan gets its own layout in portrait,
     * full-size name art and the touch thresholds, and it decides whether sorting is offered.
     */
    public static final int MAIN_PLAYER_INDEX = 0;

    /**
     * Set by initialize or CompleteParcelableInit and cleared by uninitialize; getInstance returns
     * null before the first of these.
     */
    private static GameEngine _instance = null;

    public enum ETouchSource {
        EYE_BUTTON
    }

    /**
     * Decoded in updatePositions for the current orientation and canvas size, then stretched over
     * the whole canvas in render.
     */
    private Bitmap _tableBackground = null;

    /**
     * The paints are not written to the parcel, so both constructors rebuild them through
     * initializeOnce.
     */
    private Paint _textPaint = null;
    private Paint _debugFramePaint = null;
    private Paint _debugTextPaint = null;

    private Context _context = null;

    /**
     * Written to the parcel and replaced by the restored instance in the Parcel constructor.
     */
    private GameStateManager _gsm = new GameStateManager();
    /**
     * These three flags travel as one boolean array in this fixed order; writeToParcel and the
     * Parcel constructor must keep the same order.
     */
    private boolean _firstGameCalled = false;
    private boolean _dispatchDrawHandled = false;

    private boolean _forceStop = false;

    private HistoryHelper _historyHelper = null;
    private GameScores _gameScores = null;

    /**
     * Milliseconds of the previous update; zero means no frame yet, so the first frame advances by
     * 0 ms.
     */
    private long _lastUpdateTime = 0;

    private final static int MAX_SKIPPED_TIME = 100; // upper bound (ms) of the time step used for a single update

    /**
     * The master list of every card; update reorders it by moving changed cards to the end, and it
     * is parceled.
     */
    protected final List<CardBitmap> _allCards = new ArrayList<>();
    /**
     * Rebuilt from _allCards on every update and sorted by z; render draws this list, so nothing
     * appears before the first update fills it.
     */
    protected final List<CardBitmap> _allCardsZ = new ArrayList<>();

    /**
     * Recreated on every updatePositions and not parceled.
     */
    private TargetPile _targetPile = null;

    private CurrentPlayerIndicator _indicator = null;

    private CardsPile _tablePile;
    //todo: change to array and create arrays for positions - like cards in the fan (3->10 h, ...)
    private List<Player> _allPlayers = new ArrayList<>();

    /**
     * Raised by triggerSomethingHappened or unpauseGame and consumed by the next
     * isSomethingHappening call.
     */
    private boolean _somethingHappensTriggered = false;

    /**
     * Each game start replaces the configurator; createParcelableObjects installs a single-player
     * one as the default.
     */
    private IGameConfigurator _gameCfg = null;

    /**
     * The canvas fields are set before createParcelableObjects, because the table pile is placed
     * from them; updatePositions then needs the pile and the players created there.
     */
    private GameEngine(Context context, int canvasWidth, int canvasHeight) {
        initializeOnce();

        this._context = context;
        this._canvasWidth = canvasWidth;
        this._canvasHeight = canvasHeight;

        Settings.getInstance().setScales(canvasWidth, canvasHeight);

        createParcelableObjects(); //needs screen info (updatePositions)

        //Update now sprites, scales !!!
        updatePositions();

        // Check state
        updateUIState();
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. The context, background,
     * target pile and indicator are not restored here, so CompleteParcelableInit must follow
     * before the engine is used.
     */
    public GameEngine(Parcel in) {
        boolean[] flags = new boolean[3];
        in.readBooleanArray(flags);
        _firstGameCalled = flags[0];
        _dispatchDrawHandled = flags[1];
        _forceStop = flags[2];

        _gsm = in.readParcelable(GameStateManager.class.getClassLoader());
        _historyHelper = in.readParcelable(HistoryHelper.class.getClassLoader());
        _gameScores = in.readParcelable(GameScores.class.getClassLoader());
        in.readList(_allCards, CardBitmap.class.getClassLoader());
        _tablePile = in.readParcelable(CardsPile.class.getClassLoader());
        in.readList(_allPlayers, Player.class.getClassLoader());
        _gameCfg = in.readParcelable(IGameConfigurator.class.getClassLoader());
        // The restored configurator is given back its engine reference, since the engine itself is
        // not inside the configurator's parcel data.
        _gameCfg.setupEngine(this);

        initializeOnce();
    }

    private void createParcelableObjects() {
        this._gameCfg = new SingleAndHostPlayerConfig(this, new SinglePlayerMessenger());

        //A simple rectangle for the pile outline
        Bitmap bmp = CardBitmap.GetBMP_BACKSIDE(_context);
        // The pile outline is 75% of the card backside, centred on the origin; a 200x300 backside
        // gives hw 75, hh 112.5 and the rect (-75,-112.5,75,112.5).
        float hw = (bmp.getWidth() * 0.75f) / 2.0f;
        float hh = (bmp.getHeight() * 0.75f) / 2.0f;
        RectF rectArea = new RectF(-hw, -hh, hw, hh);

        _tablePile = new CardsPile(270.0f, rectArea);
        // The pile centre is the canvas size scaled by orientation-dependent factors.
        _tablePile.updatePosition(_canvasWidth * Constants.TablePosition.GetTableWidthFactor(isHorizontal()),
                                    _canvasHeight * Constants.TablePosition.GetTableHeightFactor(isHorizontal()));

        //Players
        int maxPlayersCount = Settings.getInstance().PlayersNames.getValue().getAllPlayers().size();
        // One player is created per entry in the configured player names, each fan using the
        // standard animation duration scaled by the game-speed setting.
        _allPlayers.clear();
        for (int i = 0; i<maxPlayersCount; i++) {
            CardsFan fan = new CardsFan(Settings.getInstance().GameSpeed.getAnimationSpeedValue(Constants.Speed.DURATION_STANDARD));
            _allPlayers.add(new Player(fan, i));
        }

        _allCards.clear();
        Deck24 deck = GameEngineHelper.GenerateDeck();
        // The position for each card comes from the pile's current size, so card i takes slot i,
        // and the cards are stacked in the deck's order.
        for (int i = 0; i< deck.size(); i++) {
            CardBitmap cb = new CardBitmap(_context, deck.get(i));
            CardBitmapPosition tablePos = _tablePile.calculateNextPosition(_tablePile.getCards().size(), false);
            cb.setInitPosition(tablePos.x, tablePos.y, tablePos.z, tablePos.a, tablePos.scale, false);
            _allCards.add(cb);
            _tablePile.addToPile(cb, tablePos);
        }
        // Left empty here; the first update fills it.
        _allCardsZ.clear();
    }

    /**
     * Rebuilds everything that depends on the canvas size or orientation; runs from the
     * constructor and from updateEngine when the size changes.
     */
    private void updatePositions() {
        // The portrait/landscape choice here reads the context's configuration, while the rest of
        // the layout uses isHorizontal.
        this._tableBackground = BitmapHelper.DecodeSampledBitmapFromResource(
                                _context,
                                _context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? R.drawable.cards_table_v : R.drawable.cards_table_h ,
                                _canvasWidth, _canvasHeight, false);

        //Players
        updatePlayersPositions();

        //Pile
        _tablePile.updatePosition(_canvasWidth * Constants.TablePosition.GetTableWidthFactor(isHorizontal()),
                                    _canvasHeight * Constants.TablePosition.GetTableHeightFactor(isHorizontal()));

        //Target pile
        this._targetPile = new TargetPile(_context);
        // The target pile sits at the table pile's main position and takes the size of its first
        // polygon.
        this._targetPile.initialize(_tablePile.getMainPosition().x, _tablePile.getMainPosition().y,
                _tablePile.getPolygonZero().getSize().x, _tablePile.getPolygonZero().getSize().y);
        _targetPile.setActive(false);

        // Current Player indicator
        this._indicator = new CurrentPlayerIndicator(_context);
        this._indicator.initialize(_tablePile.getMainPosition().x, _tablePile.getMainPosition().y);
        // The indicator is pointed at the current player only while the player states are ongoing;
        // otherwise it stays freshly initialized.
        if (_gsm.isPlayerStatesOngoing()) {
            _indicator.setActive(false);
            _indicator.markCurrentPlayer(_gameCfg.getCurrentGamePlayer(), _tablePile, true);
        }

        // Touch decision threshold changes based on screen/scaling
        _touchProcessor.updateThresholds(_tablePile, _allPlayers.get(MAIN_PLAYER_INDEX).getFan(), isHorizontal());
    }

    /**
     * The loop runs over the computed positions, so that array must not be longer than
     * _allPlayers.
     */
    private void updatePlayersPositions() {
        CardBitmapPosition[] positions = calculatePlayersPositions(_canvasWidth, _canvasHeight, isHorizontal(), getContext());
        for (int i = 0; i< positions.length; i++) {
            // In portrait the local player's fan is spread between two angles (2.4, 253.0); every
            // other fan is centred with a fixed step (3.0, 30.0).
            if (i == MAIN_PLAYER_INDEX && !isHorizontal())
                _allPlayers.get(i).getFan().setTypeBetweenAngles(2.4f, 253.0f);
            else
                _allPlayers.get(i).getFan().setTypeCenteredWithStep(3.0f, 30.0f);

            // The argument after the main-player flag tells whether the local player holds any
            // cards, and it is the same for every fan.
            _allPlayers.get(i).getFan().updatePosition(
                positions[i].a,
                positions[i].x,
                positions[i].y,
                positions[i].z,
                i == MAIN_PLAYER_INDEX,
                _allPlayers.get(MAIN_PLAYER_INDEX).getFan().getCards().size() > 0,
                isHorizontal()
            );
        }
    }

    public Context getContext() {
        return _context;
    }

    public int getWidth() { return _canvasWidth; }
    public int getHeight() { return _canvasHeight; }

    /**
     * Returns the live list, so callers see and affect the reordering done in update.
     */
    public List<CardBitmap> getAllCards() { return _allCards; }

    public boolean isPlayerStatesOngoing() { return _gsm.isPlayerStatesOngoing(); }

    public GameStateManager.EState getCurrentState() { return _gsm.getCurrentState(); }

    public void changeState(GameStateManager.EState newState) { _gsm.changeState(newState, this); }

    public boolean isFirstGameCalled() { return _firstGameCalled; }

    public void setFirstGameCalled() { _firstGameCalled = true; }

    public boolean isDispatchDrawHandled() { return _dispatchDrawHandled; }

    public void setDispatchDrawHandled() { _dispatchDrawHandled = true; }

    public InputIntent getInputIntentTouch() { return _touchProcessor.getInputIntent(); }
    public InputIntent getInputIntentEye() { return _eyeProcessor.getInputIntent(); }

    public CardsPile getTable() { return _tablePile; }

    public List<Player> getAllPlayers() { return _allPlayers; }

    public TargetPile getTargetPile() { return _targetPile; }

    public IGameConfigurator getCfg() { return _gameCfg; }

    public CurrentPlayerIndicator getCurrentPlayerIndicator() { return _indicator; }

    public GameScores getGameScores() { return _gameScores; }
    /**
     * Sized by the configurator's player count, so call this only after the configurator for the
     * game is set.
     */
    public void resetGamesScores() {
        _gameScores = new GameScores(_gameCfg.getGamePlayersCount());
    }

    public HistoryHelper getHistoryHelper() { return _historyHelper; }
    public void resetHistoryHelper() {
        _historyHelper = new HistoryHelper();
    }

    /**
     * The forced-stop flag is only stored, queried and parceled here.
     */
    public void forceStop() { _forceStop = true; }
    public void unforceStop() { _forceStop = false; }
    public boolean isForcedStop() { return _forceStop; }

    public void pauseGame() { _gsm.pause(this); }
    /**
     * Raises the trigger first, so the next isSomethingHappening reports activity even before any
     * model has updated.
     */
    public void unpauseGame() {
        _somethingHappensTriggered = true;
        _gsm.unpause(this);
    }
    public boolean isPausedGame() { return _gsm.isPaused(); }

    /**
     * The first call builds the engine; later calls keep the game state and only swap the context,
     * redoing the layout if the canvas size changed.
     */
    public static void initialize(Context context, int screenWidth, int screenHeight) {
        if (_instance == null)
            _instance = new GameEngine(context, screenWidth, screenHeight);
        else
            _instance.updateEngine(context, screenWidth, screenHeight);
    }

    /**
     * Only drops the static reference; System.gc is merely a request to the runtime.
     */
    public static void uninitialize() {
        _instance = null;
        System.gc();
    }

    public static GameEngine getInstance() {
        return _instance;
    }

    /**
     * The context is always replaced, but sprites, scales and UI state are rebuilt only when the
     * width or height differ.
     */
    public void updateEngine(Context context, int screenWidth, int screenHeight) {
        this._context = context;
        if (this._canvasWidth != screenWidth || this._canvasHeight != screenHeight) {
            this._canvasWidth = screenWidth;
            this._canvasHeight = screenHeight;

            Settings.getInstance().setScales(screenWidth, screenHeight);

            //Update now sprites, scales !!!
            updatePositions();
            updateUIState();
        }
    }

    private void initializeOnce() {
        // Calculate now stuff that doesn't change for a specific screen!!
        _textPaint = new Paint();
        _textPaint.setColor(android.graphics.Color.GRAY);
        _textPaint.setStyle(Paint.Style.FILL);
        _textPaint.setTextSize(30.0f);

        _debugFramePaint = new Paint();
        _debugFramePaint.setColor(android.graphics.Color.RED);
        _debugFramePaint.setStyle(Paint.Style.STROKE);
        _debugFramePaint.setStrokeWidth(10.0f);

        _debugTextPaint = new Paint();
        _debugTextPaint.setColor(android.graphics.Color.RED);
        _debugTextPaint.setStyle(Paint.Style.FILL);
        _debugTextPaint.setTextSize(50.0f);
    }


    /**
     * Starting new game for single player
     */
    public void startGameSinglePlayer() {
        // Each new game replaces the configurator before entering GAME_STARTING, so the state
        // manager sees the new configuration.
        this._gameCfg = new SingleAndHostPlayerConfig(this, new SinglePlayerMessenger());
        _gsm.changeState(GameStateManager.EState.GAME_STARTING, this);
    }

    /**
     * Starting new multiplayer game as host or client, depending on the role of the bound service
     */
    public void startGameMultiPlayer(MultiPlayerService boundService) {
        // A host runs the same configuration as single player with a server messenger, and a
        // client gets its own configuration; any other role leaves the configurator and state
        // unchanged.
        switch (boundService.getRole()) {
            case Host:
                this._gameCfg = new SingleAndHostPlayerConfig(this, new MultiPlayerServerMessenger(boundService));
                _gsm.changeState(GameStateManager.EState.GAME_STARTING, this);
                break;
            case Client:
                this._gameCfg = new MultiPlayerClientConfig(this, new MultiPlayerClientMessenger(boundService));
                _gsm.changeState(GameStateManager.EState.GAME_STARTING, this);
                break;
            default:
                //Invalid call - do nothing
                break;
        }
    }

    /**
     * The checks short-circuit in order: pending trigger, active input processors, a busy
     * indicator, then any animating card. The trigger is cleared only here, so a trigger raised
     * while input is active is still consumed by this call.
     */
    public boolean isSomethingHappening() {
        boolean somethingHappens = false;
        if (_somethingHappensTriggered) {
            //In case we trigger something to happen, make sure next cycle it will know about it,
            //without waiting for the _indicator, _allCards, etc. to flag it (happens only after their "update" so with delay)
            _somethingHappensTriggered = false;
            somethingHappens = true;
        }

        if (!somethingHappens) {
            somethingHappens = _touchProcessor.isActive() || _eyeProcessor.isActive();
        }
        if (!somethingHappens) {
            somethingHappens =  (_indicator != null) && (_indicator.getState() != Model2D.EState.DOES_NOTHING);
        }
        if (!somethingHappens) {
            somethingHappens = GameEngineHelper.IsAnyCardAnimating(_allCards);
        }

        return somethingHappens;
    }
    /**
     * Sets the flag that the next isSomethingHappening call reports once and clears.
     */
    public synchronized void triggerSomethingHappened() { _somethingHappensTriggered =true; }

    /**
     * A width or height of -1 means the canvas size is not known yet, so the state machine is not
     * advanced.
     */
    protected void updateGamePlay() {
        if ((_canvasHeight == -1) || (_canvasWidth == -1))
            return; //Not yet ready

        _gsm.updateState(this);
    }

    /**
     * The context must implement IMainActivityScreen, because every call below casts it. Sort
     * needs an ongoing game, more than one remaining player and cards in the local hand; the eye
     * button instead needs more than one card on the table.
     */
    public void updateUIState() {
        //Check State and make visible/enabled only the applicable ones
        boolean resortEnabled = _allPlayers.get(MAIN_PLAYER_INDEX).getFan().getCards().size() > 0;

        int playersLeft = 0;
        int showTurboButtons = 0;
        if (_gameCfg != null) {
            playersLeft = _gameCfg.getRemainingPlayersCount();
            showTurboButtons = _gameCfg.canShowTurboButtons();
        }

        boolean isGameOngoing = _gsm.isPlayerStatesOngoing();
        ((IMainActivityScreen)_context).setSortButtonVisible(isGameOngoing && playersLeft > 1 && resortEnabled);
        ((IMainActivityScreen)_context).setEyeButtonVisible(isGameOngoing && playersLeft > 1 && _tablePile.getCards().size() > 1);
        // For example, in PLAYER_SELECTING with the turbo buttons not yet shown, the
        // configurator's value is replaced by 0 for this pass.
        boolean popupTurboButtonsOnce = !((IMainActivityScreen)_context).areTurboButtonsVisible() && (_gsm.getCurrentState() == GameStateManager.EState.PLAYER_SELECTING);
        //Hidden when the game isn't ongoing, or while not yet visible during player selection
        if (popupTurboButtonsOnce || !isGameOngoing)
            showTurboButtons = 0;
        ((IMainActivityScreen)_context).setTurboButtonsVisible(showTurboButtons);
    }

    public void showScoreboard() {
        ((IMainActivityScreen)_context).showScoreboardOnTurnOver();
    }

    /**
     * With auto-sort off and no forced request, the local player's cards are only brought to the
     * top of the draw order; otherwise the animated resort runs in the chosen sort order.
     */
    public void resortCards(boolean forced) {
        if (!Settings.getInstance().AutoSort.getValue() && !forced)
            CardBitmapHelper.MoveToTheTop(getAllCards(), getCfg().getMainPlayer().getFan().getCards());
        else {
            boolean currentOrder = Settings.getInstance().SortOrder.getValue();
            Animators.ResortPlayerCards(this, currentOrder, forced);
        }
    }

    @Override
    public void moveReceivedCallback(MoveItem move) {
        // Logging is skipped when the first card is the one CardHelper returns for L9 of Heart.
        // Any exception here, such as from an empty card list, is only logged, so the move is
        // still recorded below.
        try {
            if (move.Cards.get(0) != CardHelper.GetCard(CardHelper.ERank.L9, CardHelper.ESuit.Heart))
                Tools.LogTrAdd(this, move);
        } catch (Exception ex) {
            Tools.Log(ex.toString());
        }

        markPlayerMoved(move);
    }

    // Records the move in the game configuration
    public void markPlayerMoved(MoveItem move) {
        _gameCfg.setLastMove(move);
    }

    public void playSound(SoundsHelper.ESounds sound) {
        ((IMainActivityScreen)_context).playSound(sound);
    }
    public void playSoundLooped(SoundsHelper.ESounds sound) {
        ((IMainActivityScreen)_context).playSoundLooped(sound);
    }
    public void stopSoundLooped() { ((IMainActivityScreen)_context).stopSoundLooped();}

    /**
     * Time is in milliseconds and each step is capped at MAX_SKIPPED_TIME; frames at 1000 and 1350
     * give 350, which is cut to 100.
     */
    protected void update() {
        long currentTime = System.nanoTime()/1000000;
        if (_lastUpdateTime == 0)
            _lastUpdateTime = currentTime;
        long timeDiff = currentTime - _lastUpdateTime;
        _lastUpdateTime = currentTime;
        if (timeDiff > MAX_SKIPPED_TIME)
            timeDiff = MAX_SKIPPED_TIME;

        // Player Input processing
        InputIntent touchIntent = _touchProcessor.getInputIntent();
        // Each intent is read while holding its own lock, so touchedDown, x and y are taken
        // together, consistent with any writer that also locks on it.
        synchronized (touchIntent) {
            _touchProcessor.process(touchIntent.touchedDown, touchIntent.x, touchIntent.y, this);
        }
        InputIntent eyeIntent = _eyeProcessor.getInputIntent();
        synchronized (eyeIntent) {
            _eyeProcessor.process(eyeIntent.touchedDown, eyeIntent.x, eyeIntent.y, this);
        }

        _allCardsZ.clear();

        // In order to allow changing array & iterate on the changing list, iterate backwards
        for (int i = _allCards.size() - 1; i >= 0; i--) {
            //Cards finishing an animation or changing their Z are moved to the end of the list
            CardBitmap cb = _allCards.get(i);
            Model2D.EState prevState = cb.getState();
            float prevZ = cb.getCurrentPosition().z;
            cb.update(timeDiff);
            // A card is moved when its Z is not locked and either it has just left PRE_ANIMATE or
            // ANIMATING, or its z changed during this update.
            if (!cb.isLockZ() &&
                //no need to change Z for regular position change - better change it when dropping the card to another pile
                ((((prevState == Model2D.EState.PRE_ANIMATE) || (prevState == Model2D.EState.ANIMATING)) && (prevState != cb.getState()))
                || (prevZ != cb.getCurrentPosition().z))) {
                _allCards.remove(i);
                _allCards.add(cb);
            }
        }

        //Now all the cards are updated and can be verified if to assign right "skip" to right card, per positioning
        for (int i = 0; i < _allCards.size(); i++) {
            CardBitmap cb = _allCards.get(i);
            _allCardsZ.add(cb);
        }

        //Sorted ascending by Z; cards with locked Z compare as equal
        Collections.sort(_allCardsZ, new Comparator<CardBitmap>() {
            @Override
            public int compare(CardBitmap cb1, CardBitmap cb2) {
                if (cb1.isLockZ() || cb2.isLockZ())
                    return 0;
                if (cb1.getCurrentPosition().z == cb2.getCurrentPosition().z)
                    return 0;
                return cb1.getCurrentPosition().z > cb2.getCurrentPosition().z ? 1 : -1;
            }
        });
        // Each card is compared only with the cards after it, and the loop stops at the first
        // match. Two cards at (100,200), angle 0, both scale 1.0, make the earlier one skip its
        // next draw.
        for (int x = 0; x < _allCardsZ.size(); x++) {
            final CardBitmapPosition pos = _allCardsZ.get(x).getCurrentPosition();
            for (int i = x+1; i < _allCardsZ.size(); i++) {
                //A card covered by a later card at the same position, with same angle and equal or larger scale,
                //  skips its rendering once to spare resources
                CardBitmapPosition posOver = _allCardsZ.get(i).getCurrentPosition();
                if (posOver.x == pos.x && posOver.y == pos.y && posOver.a == pos.a
                        && posOver.scale >= pos.scale) {
                    _allCardsZ.get(x).skipOnce();
                    break;
                }
            }
        }

        //Target pile
        _targetPile.update(timeDiff);

        //Players
        for (int i = 0; i< _allPlayers.size(); i++) {
            // Fans are updated for every player, including those that render skips.
            _allPlayers.get(i).getFan().update(timeDiff);
        }

        //Current Player indicator
        _indicator.update(timeDiff);
    }

    /**
     * Layers are drawn from the bottom up: background, debug overlay, target pile, fans of players
     * still in play, indicator, then cards from lowest to highest z.
     */
    protected void render(Canvas canvas) {
        if (canvas == null)
            return; //Just in case

        // The null source rect draws the whole bitmap stretched to the canvas size.
        canvas.drawBitmap(this._tableBackground, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);

        // The debug frame and labels are drawn only when Tools.DEBUG is on.
        if (Tools.DEBUG) {
            canvas.drawRect(0, 0, canvas.getWidth() - 1, canvas.getHeight() - 1, _debugFramePaint);
            canvas.drawText("DEBUG", canvas.getWidth() * 0.15f, canvas.getHeight() * 0.2f, _debugTextPaint);
            canvas.drawText("DEBUG", canvas.getWidth() * 0.70f, canvas.getHeight() * 0.2f, _debugTextPaint);
            canvas.drawText("DEBUG", canvas.getWidth() * 0.15f, canvas.getHeight() * 0.6f, _debugTextPaint);
            canvas.drawText("DEBUG", canvas.getWidth() * 0.70f, canvas.getHeight() * 0.6f, _debugTextPaint);
        }

        // Rendered under the cards
        _targetPile.render(canvas);

        // DO NOT RENDER table pile (opt)

        // Render players
        for (int i = 0; i< _allPlayers.size(); i++) {
            // Fans of players out of the game are not drawn, but their cards are still drawn
            // through _allCardsZ.
            if (_allPlayers.get(i).isInGamePlay())
                _allPlayers.get(i).getFan().render(canvas);
        }

        // Render Current player indicator : before the cards!!
        _indicator.render(canvas);

        // Render cards per Z order (bottommost first)
        for (CardBitmap item : _allCardsZ)
            item.render(canvas);
    }

    /**
     * Must run after createFromParcel and before the engine is used, because it sets the singleton
     * and restores the context.
     */
    public static void CompleteParcelableInit(GameEngine instance, Context context) {
        _instance = instance;
        _instance.updateParcelable(context);
    }

    /**
     * Card contexts are restored first; then the table pile's cards and every fan's cards are each
     * passed, with _allCards, to ReplaceBitmapCardsWithPointers.
     */
    private void updateParcelable(Context context) {
        _context = context;

        //All bitmaps are deserialized ...
        for (int i=0; i<_allCards.size(); i++) {
            _allCards.get(i).initContext(_context);
        }
        CardBitmapHelper.ReplaceBitmapCardsWithPointers(_tablePile.getCards(), _allCards);
        for (int i=0; i<_allPlayers.size(); i++) {
            CardBitmapHelper.ReplaceBitmapCardsWithPointers(_allPlayers.get(i).getFan().getCards(), _allCards);
        }

        // Names are set up here only for non-multiplayer games
        if (!getCfg().isMultiplayer())
            updatePlayersNames(getCfg().getPlayersNames().getAllPlayers());
    }

    /**
     * The names list must not be longer than _allPlayers. The local player's name art is sized to
     * a full card backside and the others to half, so a 200x300 backside gives 100x150.
     */
    public void updatePlayersNames(List<PlayersNamesItem> names) {
        for (int i = 0; i<names.size(); i++) {
            // The backside size is read again on every pass, giving the same value each time.
            float cardWidth = CardBitmap.GetBMP_BACKSIDE(_context).getWidth();
            float cardHeight = CardBitmap.GetBMP_BACKSIDE(_context).getHeight();
            float sizeFactor =  i == MAIN_PLAYER_INDEX ? 1.0f : 0.5f;
            _allPlayers.get(i).getFan().setupPlayerName(
                    _context,
                    names.get(i).FaceId,
                    names.get(i).Name,
                    cardWidth * sizeFactor,
                    cardHeight * sizeFactor,
                    i == MAIN_PLAYER_INDEX);
        }
    }

    @Override
    public int describeContents() {
        // Zero: the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The context, bitmaps, paints, _allCardsZ, target pile, indicator and timing are not
        // written and must be rebuilt after restore.
        dest.writeBooleanArray(new boolean[] {
                _firstGameCalled,
                _dispatchDrawHandled,
                _forceStop } );
        dest.writeParcelable(_gsm, 0);
        dest.writeParcelable(_historyHelper, 0);
        dest.writeParcelable(_gameScores, 0);
        dest.writeList(_allCards);
        dest.writeParcelable(_tablePile, 0);
        dest.writeList(_allPlayers);
        dest.writeParcelable(_gameCfg, 0);
    }

    /**
     * Unparcels through the Parcel constructor; callers then need CompleteParcelableInit.
     */
    public static final Parcelable.Creator<GameEngine> CREATOR
            = new Parcelable.Creator<GameEngine>() {
        @Override
        public GameEngine createFromParcel(Parcel in) {
            return new GameEngine(in);
        }
        @Override
        public GameEngine[] newArray(int size) {
            return new GameEngine[size];
        }
    };
}
