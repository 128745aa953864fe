/*
 * Drives the app's MultiPlayerService under Robolectric against a live Parse Server, with the test
 * writing and reading the Parse rows the other peer would. setUp clears the LocalBroadcastManager
 * singleton, initializes Settings, creates the service, waits for its login as a Client and saves
 * a ParseHost row for a made-up host; tearDown closes any PanHost, deletes that row and waits for
 * logout. send and saveGameRecord write rows in the app's JSON wrapping, nextMessage reads back
 * the app's messages one at a time, and waitUntil idles the main looper because server answers
 * arrive on other threads. gameStartsOnlyOnceEveryOpponentConfirmed instead runs a
 * ServiceHostProcessor over a proxied IServerConnections.
 */
package com.quadaren.pan.multiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.parse.ParseQuery;
import com.quadaren.pan.MainActivity;
import com.quadaren.pan.R;
import com.quadaren.pan.engine.GameEngine;
import com.quadaren.pan.engine.PanHost;
import com.quadaren.pan.misc.JsonHelper;
import com.quadaren.pan.misc.Settings;
import com.quadaren.pan.misc.SettingsPreferences;
import com.quadaren.pan.misc.TaskFactory;
import com.quadaren.pan.misc.Tools;
import com.quadaren.pan.multiplayer.messages.GameMessage;
import com.quadaren.pan.multiplayer.messages.OnlineMessage;
import com.quadaren.pan.multiplayer.messages.SetupMessageToClient;
import com.quadaren.pan.multiplayer.messages.SetupMessageToHost;
import com.quadaren.pan.multiplayer.model.ServiceUserItem;
import com.quadaren.pan.multiplayer.parseserver.classes.ParseGame;
import com.quadaren.pan.multiplayer.parseserver.classes.ParseHost;
import com.quadaren.pan.multiplayer.parseserver.classes.ParseMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The app's MultiPlayerService (bound to MainActivity for the end notice) against the Parse Server
 * that server/start.sh runs; the test plays the other peer through the Parse SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiPlayerServiceTest {
    /**
     * A fresh random id per test instance, so this host row never matches rows other runs left on
     * the shared server.
     */
    private final String _host = "test-host-" + UUID.randomUUID();
    private MultiPlayerService _service;
    private ParseHost _hostRow;
    /**
     * Set only by lostHostEndsInEndNoticeThatKeepsThePause, before any assertion, so tearDown
     * closes it even when that test fails.
     */
    private PanHost _app = null;

    @Before
    public void setUp() throws Exception {
        // As in a new process: no receivers left by activities of earlier tests.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // A null target is allowed for a static field; with the field null, the next
        // LocalBroadcastManager.getInstance builds an empty manager.
        broadcasts.set(null, null);
        Context context = RuntimeEnvironment.getApplication();
        Settings.Initialize(context, new SettingsPreferences(context));
        _service = Robolectric.buildService(MultiPlayerService.class).create().get();
        _service.initializeMultiplayerService();
        // Login is asynchronous; the role turning to Client is what marks it done.
        waitUntil(() -> _service.getRole() == MultiPlayerService.ERole.Client);

        _hostRow = new ParseHost();
        _hostRow.setHostId(_host);
        _hostRow.setName("Hosting Hanna");
        _hostRow.setVersion(Settings.getInstance().getMultiplayerVersion());
        // hostRowReachesClientHostList looks for this "12" in the client's host list JSON.
        _hostRow.setSettings("12");
        _hostRow.save();
    }

    @After
    public void tearDown() throws Exception {
        if (_app != null) _app.close();
        _hostRow.delete();
        _service.stopMultiplayerService();
        waitUntil(() -> _service.getMyAddress().isEmpty());
    }

    @Test
    public void hostRowReachesClientHostList() throws Exception {
        // getHosts gives JSON text, so the row's host id is matched as its "Address" field.
        waitUntil(() -> _service.getClientProcessor().getHosts().contains("\"Address\":\"" + _host + "\""));
        assertTrue(_service.getClientProcessor().getHosts().contains("\"Settings\":\"12\""));
    }

    @Test
    public void joinAcceptedAndGameRecordsReachClient() throws Exception {
        joinAndStartGame();
        GameMessage first = _service.getGameMessagesQueue().getFirstGameMessage();
        // The TURNSTART record (sequence 1) was saved before GAMESTART (sequence 0), so GAMESTART
        // coming first shows the queue orders by sequence number, not by arrival.
        assertEquals(GameMessage.EType.GAMESTART, first.Type);
        assertEquals("deal", first.Data);
    }

    @Test
    public void lostHostEndsInEndNoticeThatKeepsThePause() throws Exception {
        PanHost app = _app = new PanHost();
        // Robolectric's shadow answers bindService for this component with the test's own service
        // binder, so the facade binds to the same instance the test drives.
        shadowOf(app.activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app.activity, MultiPlayerService.class), _service.onBind(null));
        MultiPlayerServiceFacade.BindService(app.activity, service -> { });
        joinAndStartGame();
        // The rules dialog holds the game paused when the notice comes.
        app.runFor(500);
        app.touch(app.activity.findViewById(R.id.button_widget_rules));
        assertTrue(app.runUntil(() -> GameEngine.getInstance().isPausedGame(), 2000));

        // The ping loop's check, 46 s on: the host has been silent longer than 45 s.
        _service.getClientProcessor().pingRefresher(System.currentTimeMillis() + 46000);
        assertTrue(app.runUntil(() -> Tools.IsDialogFragmentAvailable(app.activity.getFragmentManager(), "UIMESSAGE_GAME_END_DLG_FRAG_TAG"), 5000));
        assertEquals(MultiPlayerService.EStatus.Off, _service.getStatus());
        assertEquals("The connection to Hosting Hanna was lost.", ((TextView) app.find(android.R.id.message)).getText().toString());
        // Confirming the notice with its positive button must not resume play, since the rules
        // dialog opened earlier still holds the pause.
        app.touch(app.find(android.R.id.button1));
        app.runFor(200);
        assertTrue(GameEngine.getInstance().isPausedGame());
    }

    @Test
    public void hostAcceptsJoinAndStartsGame() throws Exception {
        _service.getClientProcessor().startHost();
        waitUntil(() -> _service.getRole() == MultiPlayerService.ERole.Host);
        String host = _service.getMyAddress();
        // Once the role is Host, getMyAddress is the host id its advertised ParseHost row carries,
        // and exactly one such row exists.
        ParseQuery<ParseHost> hostRows = ParseQuery.getQuery(ParseHost.class).whereEqualTo(ParseHost.ColumnHostId, host);
        assertEquals(1, hostRows.count());

        // An address no service holds; the test plays this client through Parse rows alone.
        String client = "test-client-" + UUID.randomUUID();
        send(host, client, OnlineMessage.EType.SetupToHost, new SetupMessageToHost(SetupMessageToHost.EType.CanJoinQuery, "Joining Jo"));
        waitUntil(() -> _service.getHostProcessor().getClients().contains("\"PlayerName\":\"Joining Jo\""));
        // Marking the client connected is what makes the host answer JoinAccepted to that address.
        _service.getHostProcessor().setClientConnected(client, true);
        assertEquals(SetupMessageToClient.EType.JoinAccepted, nextMessage(client, SetupMessageToClient.class).Type);
        _service.getHostProcessor().startGame();
        assertEquals(SetupMessageToClient.EType.HostStartsGame, nextMessage(client, SetupMessageToClient.class).Type);
        // The client confirms it got HostStartsGame; the helper builds data naming that message
        // type and subtype.
        send(host, client, OnlineMessage.EType.SetupToHost, new SetupMessageToHost(SetupMessageToHost.EType.RequestConfirmation,
                MultiPlayerServiceHelper.GetDataInfoForRequestConfirmation("SetupToClient", "HostStartsGame")));
        waitUntil(() -> _service.isGameStartConfirmed());
        // count re-runs the query, so the advertised host row is gone once the start is confirmed.
        assertEquals(0, hostRows.count());

        saveGameRecord(host, client, 0, new GameMessage(GameMessage.EType.MOVE, "9h"));
        waitUntil(() -> _service.getGameMessagesQueue().getFirstGameMessage() != null);
        assertEquals("9h", _service.getGameMessagesQueue().getFirstGameMessage().Data);

        // The launcher's second instance, outside the task root, finishes and leaves the game alone
        MultiPlayerService.BoundService = _service;
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Not being task root makes this look like a second launcher start; it must finish in
        // create and leave the running game Playing.
        shadowOf(second.get()).setIsTaskRoot(false);
        assertTrue(second.create().get().isFinishing());
        assertEquals(MultiPlayerService.EStatus.Playing, _service.getStatus());
    }

    @Test
    public void gameStartsOnlyOnceEveryOpponentConfirmed() throws Exception {
        String confirmation = MultiPlayerServiceHelper.GetDataInfoForRequestConfirmation("SetupToClient", "HostStartsGame");
        // A one-element array lets the proxy's lambda reach the processor that is only built after
        // it.
        ServiceHostProcessor[] host = {null};
        // Written from whatever thread sends the messages and read by the test thread.
        List<String> sentTo = new CopyOnWriteArrayList<>();
        // The first opponent confirms while the host is still telling the others
        IServerConnections connections = (IServerConnections) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IServerConnections.class}, (proxy, method, args) -> {
                    // Every other method answers null; getUserAddress gives the host's own
                    // address.
                    if (method.getName().equals("getUserAddress")) return "hanna";
                    if (!method.getName().equals("addMessagesRecord")) return null;
                    sentTo.add((String) args[0]);
                    // On the message to jo, a second thread delivers jo's confirmation and the
                    // send waits up to 500 ms for it, so the confirmation is processed while
                    // startGame is still sending.
                    if (args[0].equals("jo")) {
                        Thread confirm = new Thread(() -> host[0].processSetupFromClientMessage("jo",
                                new SetupMessageToHost(SetupMessageToHost.EType.RequestConfirmation, confirmation)));
                        confirm.start();
                        confirm.join(500);
                    }
                    return null;
                });
        // jo and kim are added as connected clients that startGame must tell.
        ServiceUsers users = new ServiceUsers("cpu 1", "cpu 2");
        for (String client : new String[] {"jo", "kim"}) {
            ServiceUserItem user = new ServiceUserItem(client, client, false, 0);
            user.Connected = true;
            users.getUsers().add(user);
        }
        host[0] = new ServiceHostProcessor(connections, users, new ServiceBroadcaster(_service), _service);
        host[0].startGame();
        waitUntil(() -> sentTo.contains("kim"));
        // Tasks run one after another, so a later one ends after any cleanup started by then
        CountDownLatch drained = new CountDownLatch(1);
        TaskFactory.StartNew(new TaskFactory.TaskFactoryCallback() {
            public void doInBackground() { drained.countDown(); }
            public void onPostExecute(Exception ex) { }
        });
        assertTrue(drained.await(10, TimeUnit.SECONDS));
        // Only jo has confirmed, so the start must still be unconfirmed: an early confirmation
        // does not count for kim.
        assertFalse(host[0].isGameStartConfirmed());
        host[0].processSetupFromClientMessage("kim", new SetupMessageToHost(SetupMessageToHost.EType.RequestConfirmation, confirmation));
        waitUntil(() -> host[0].isGameStartConfirmed());
    }

    @Test
    public void tenSilentMinutesEndTheSessionAndTheLoopLogsInAgain() throws Exception {
        String first = _service.getMyAddress();
        // 601000 ms is 10 minutes and 1 second ago, just past the ten silent minutes.
        setMillis("_lastResponseLocalMillis", System.currentTimeMillis() - 601000);
        // Advancing the main looper by one ping-check interval runs the loop's next tick, which
        // ends the session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MultiPlayerService.TIME_PING_CHECKER));
        assertEquals(MultiPlayerService.EStatus.Off, _service.getStatus());
        // Logout runs asynchronously, so the address clears and the role drops to None only later.
        waitUntil(() -> _service.getMyAddress().isEmpty() && _service.getRole() == MultiPlayerService.ERole.None);
        // The next tick starts a new 10 minutes and, 30 s after the last try, logs in again
        setMillis("_lastConnectingTryLocal", System.currentTimeMillis() - 31000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MultiPlayerService.TIME_PING_CHECKER));
        waitUntil(() -> _service.getRole() == MultiPlayerService.ERole.Client);
        assertFalse(_service.getMyAddress().isEmpty() || _service.getMyAddress().equals(first));
    }

    /** The service's clock field as if that time had passed since it was set. */
    private void setMillis(String field, long millis) throws Exception {
        Field f = MultiPlayerService.class.getDeclaredField(field);
        f.setAccessible(true);
        f.setLong(_service, millis);
    }

    /** Joins the test's host, which accepts, starts the game and sends its first two records. */
    private void joinAndStartGame() throws Exception {
        waitUntil(() -> _service.getClientProcessor().getHosts().contains(_host));
        // Selecting the host makes the service send CanJoinQuery to the host's address, which the
        // test reads as that host.
        _service.getClientProcessor().setHostSelected(_host);
        assertEquals(SetupMessageToHost.EType.CanJoinQuery, nextMessage(_host, SetupMessageToHost.class).Type);
        String client = _service.getMyAddress();

        send(client, _host, OnlineMessage.EType.SetupToClient, new SetupMessageToClient(SetupMessageToClient.EType.JoinAccepted, ""));
        waitUntil(() -> _service.getClientProcessor().getHosts().contains("\"Connected\":true"));
        send(client, _host, OnlineMessage.EType.SetupToClient, new SetupMessageToClient(SetupMessageToClient.EType.HostStartsGame, ""));
        // HostStartsGame makes the client ask for confirmation and puts the service into Playing.
        assertEquals(SetupMessageToHost.EType.RequestConfirmation, nextMessage(_host, SetupMessageToHost.class).Type);
        assertEquals(MultiPlayerService.EStatus.Playing, _service.getStatus());

        // Both records name _host as sender; sequence 1 is saved before sequence 0, which
        // joinAcceptedAndGameRecordsReachClient relies on to check ordering.
        saveGameRecord(_host, _host, 1, new GameMessage(GameMessage.EType.TURNSTART, "turn"));
        saveGameRecord(_host, _host, 0, new GameMessage(GameMessage.EType.GAMESTART, "deal"));
        waitUntil(() -> _service.isGameStartConfirmed() && _service.getGameMessagesQueue().getFirstGameMessage() != null);
    }

    /**
     * One read counter for all addresses, used as the query's skip; it resets with each test
     * instance, so a test must read from a single addressTo in send order.
     */
    private int _messagesRead = 0;

    /** The next message the app sent to the test's peer at addressTo, unwrapped. */
    private <T> T nextMessage(String addressTo, Class<T> type) throws Exception {
        ParseQuery<ParseMessage> query = ParseQuery.getQuery(ParseMessage.class);
        // Oldest first, skipping the messages already read, so element 0 is the next unread one.
        query.whereEqualTo(ParseMessage.ColumnAddressTo, addressTo).orderByAscending("createdAt").setSkip(_messagesRead);
        List<ParseMessage> messages = query.find();
        // Polls up to 100 times 50 ms, about 5 s; if still empty, get(0) below throws and the test
        // fails.
        for (int i = 0; i < 100 && messages.isEmpty(); i++) {
            Thread.sleep(50);
            messages = query.find();
        }
        _messagesRead++;
        // Two levels: the row's data is an OnlineMessage in JSON whose Data field holds the inner
        // message's JSON.
        return JsonHelper.FromJson(JsonHelper.FromJson(messages.get(0).getData(), OnlineMessage.class).Data, type);
    }

    private void send(String addressTo, String addressFrom, OnlineMessage.EType type, Object setupMessage) throws Exception {
        ParseMessage message = new ParseMessage();
        message.setAddressTo(addressTo);
        message.setAddressFrom(addressFrom);
        // Wraps as nextMessage unwraps: inner message to JSON, inside an OnlineMessage from
        // addressFrom, to JSON again.
        message.setData(JsonHelper.ToJson(new OnlineMessage(type, addressFrom, JsonHelper.ToJson(setupMessage))));
        message.save();
    }

    private void saveGameRecord(String host, String sender, int seqNumber, GameMessage gameMessage) throws Exception {
        ParseGame record = new ParseGame();
        record.setHostId(host);
        record.setCreatedById(sender);
        record.setSeqNumber(seqNumber);
        record.setData(JsonHelper.ToJson(gameMessage));
        record.save();
    }

    /** Idles the main looper until done holds; the server's answers arrive on other threads. */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds with a 20 ms sleep, about 10 s plus idling; the assert after fails
        // the test if done never holds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
