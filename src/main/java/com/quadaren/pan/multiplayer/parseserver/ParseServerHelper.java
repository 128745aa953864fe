/*
 * Implements the multiplayer server connection on Parse. The constructor initialises the SDK once
 * per process and creates a LiveQuery client; initialize() logs in and sets the address and clock
 * offset; setup() switches between publishing a host, watching the hosts and watching a game.
 * LiveQuery triggers come in through the three callback fields, which update _hosts or decode the
 * JSON payload and pass it to IMultiPlayerServiceCallback. _hosts is shared with those callbacks
 * and locked on itself, while the host row's refresh timer is guarded by the instance lock. setup
 * and the record methods read the address that initialize sets.
 */
package com.quadaren.pan.multiplayer.parseserver;

import android.content.Context;

import com.quadaren.pan.R;
import com.quadaren.pan.misc.JsonHelper;
import com.quadaren.pan.misc.Settings;
import com.quadaren.pan.misc.Tools;
import com.quadaren.pan.multiplayer.IMultiPlayerServiceCallback;
import com.quadaren.pan.multiplayer.IServerConnections;
import com.quadaren.pan.multiplayer.MultiPlayerService;
import com.quadaren.pan.multiplayer.messages.GameMessage;
import com.quadaren.pan.multiplayer.messages.OnlineMessage;
import com.quadaren.pan.multiplayer.model.ServiceHostItem;
import com.quadaren.pan.multiplayer.parseserver.classes.ParseGame;
import com.quadaren.pan.multiplayer.parseserver.classes.ParseHost;
import com.quadaren.pan.multiplayer.parseserver.classes.ParseMessage;
import com.quadaren.pan.multiplayer.parseserver.data.GamesHelper;
import com.quadaren.pan.multiplayer.parseserver.data.HostsHelper;
import com.quadaren.pan.multiplayer.parseserver.data.MessagesHelper;
import com.parse.LiveQueryException;
import com.parse.Parse;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseLiveQueryClient;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SubscriptionHandling;

import io.reactivex.Observable;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import bolts.Task;

/**
 * IServerConnections over the Parse Server named by the parse_server_url and parse_app_id
 * strings. The user's address is the objectId of an anonymous Parse user made by initialize().
 * The lobby is the Hosts table (a host publishes its row and refreshes it; clients watch the
 * rows), messages to a user are Messages rows addressed to it, and a game's records are Games
 * rows of its host. Rows are watched through LiveQuery and passed on to the service callback.
 */
public class ParseServerHelper implements IServerConnections {
    /**
     * Static because the SDK and its subclass registrations are process-wide; read and set under
     * the class lock in the constructor.
     */
    private static boolean _parseInitialized = false;

    private final IMultiPlayerServiceCallback _callback;
    private final String _playerName;
    private final ParseLiveQueryClient _liveQueryClient;
    private final List<ServiceHostItem> _hosts = new ArrayList<ServiceHostItem>();
    /**
     * Empty until initialize() completes; volatile because it is written on the Observable's
     * thread and read on others.
     */
    private volatile String _userAddress = "";
    /**
     * Server time minus local time, in milliseconds; getNowServerMillis adds it to the local
     * clock.
     */
    private volatile long _serverOffsetMillis = 0;
    /**
     * Non-null while this user publishes a host row; touched only inside the synchronized publish
     * and remove methods.
     */
    private Timer _hostUpdater = null;

    public ParseServerHelper(IMultiPlayerServiceCallback callback, String playerName, Context context) {
        _callback = callback;
        _playerName = playerName;
        String serverUrl = context.getString(R.string.parse_server_url);
        synchronized (ParseServerHelper.class) {
            if (!_parseInitialized) {
                ParseObject.registerSubclass(ParseHost.class);
                ParseObject.registerSubclass(ParseMessage.class);
                ParseObject.registerSubclass(ParseGame.class);
                Parse.initialize(new Parse.Configuration.Builder(context.getApplicationContext())
                        .applicationId(context.getString(R.string.parse_app_id))
                        .server(serverUrl)
                        .build());
                _parseInitialized = true;
            }
        }
        // The LiveQuery server shares the REST server's address: http becomes ws, https wss.
        _liveQueryClient = ParseLiveQueryClient.Factory.getClient(URI.create(serverUrl.replaceFirst("^http", "ws")));
    }

    /**
     * Logs in as a new anonymous user, whose objectId becomes this user's address, and takes the
     * server's clock from the user's creation time. Emits the address.
     */
    public Observable<String> initialize() {
        return Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                // A new user each time: logging in over the last anonymous user would link the new
                // id to that user, which this server fails with an internal error.
                ParseUser.logOutInBackground().waitForCompletion();
                // The send time is taken just before the login, so that the round trip can be
                // halved.
                long sentAt = System.currentTimeMillis();
                Task<ParseUser> login = ParseAnonymousUtils.logInInBackground();
                login.waitForCompletion();
                // A failed login is rethrown, so the Observable emits an error and the address
                // stays as it was.
                if (login.isFaulted()) throw login.getError();
                ParseUser user = login.getResult();
                // createdAt is taken as the server's time at the round trip's midpoint; e.g. sent
                // at 1000, back at 1200 and created at 5100 gives 5100 - 1100 = 4000 ms.
                _serverOffsetMillis = user.getCreatedAt().getTime() - (sentAt + System.currentTimeMillis()) / 2;
                _userAddress = user.getObjectId();
                return _userAddress;
            }
        });
    }

    /**
     * Not playing (force false): a host publishes its Hosts row, a client watches the Hosts rows
     * of this multiplayer version. Playing (force true): the lobby is left and the Games records
     * of the host at address, by other users, are watched. Messages to this user are watched in
     * every case.
     */
    public void setup(boolean host, boolean force, String address) {
        try {
            // Any previous game watch is dropped first in every branch, so at most one game is
            // watched.
            GamesHelper.StopLiveQuery(_liveQueryClient);
            if (force) {
                HostsHelper.StopLiveQuery(_liveQueryClient);
                // A host that starts playing takes its row out of the lobby, which also stops the
                // refresh timer.
                if (host) removeMyHost();
                GamesHelper.StartLiveQuery(_liveQueryClient, address, _userAddress, _gamesCallback);
            } else if (host) {
                HostsHelper.StopLiveQuery(_liveQueryClient);
                // A host lists no other hosts, so the list is emptied under its lock.
                synchronized (_hosts) {
                    _hosts.clear();
                }
                publishMyHost();
            } else {
                // A client has no lobby row, so any row left from an earlier host role is removed.
                removeMyHost();
                int version = Settings.getInstance().getMultiplayerVersion();
                HostsHelper.StartLiveQuery(_liveQueryClient, version, _hostsCallback);
                // Rows that already exist enter through updateHosts as if they were created, and
                // updateHosts merges any that share an address.
                for (ParseHost parseHost : HostsHelper.GetAllValidHosts(version)) {
                    updateHosts(SubscriptionHandling.Event.CREATE, parseHost);
                }
                // One notification after the whole initial list, rather than one per row.
                _callback.hostsUpdated();
            }
            // Started in every branch, so messages to this address arrive in each role.
            MessagesHelper.StartLiveQuery(_liveQueryClient, _userAddress, _messagesCallback);
        } catch (ParseException e) {
            Tools.Log("ParseServerHelper setup error [" + e.toString() + "]");
            _callback.connectionError(MultiPlayerService.EErrorType.ServerNotAvailable, e.toString());
        }
    }

    /**
     * Stops watching and drops the host list; this user's Hosts row is removed in the background
     * when async, else before returning.
     */
    public void tearDown(boolean async) {
        // All three watches are unsubscribed before the LiveQuery client disconnects.
        HostsHelper.StopLiveQuery(_liveQueryClient);
        MessagesHelper.StopLiveQuery(_liveQueryClient);
        GamesHelper.StopLiveQuery(_liveQueryClient);
        _liveQueryClient.disconnect();
        synchronized (_hosts) {
            _hosts.clear();
        }
        Runnable remove = new Runnable() {
            @Override
            public void run() {
                try {
                    removeMyHost();
                } catch (ParseException e) {
                    Tools.Log("ParseServerHelper tearDown error [" + e.toString() + "]");
                }
            }
        };
        // With async the delete runs on a new thread and the caller does not wait for the network.
        if (async) new Thread(remove).start();
        else remove.run();
    }

    /**
     * Hosts at the given addresses come first, in that order; the others follow as they were.
     */
    public void applyHostsOrder(List<String> addresses) {
        synchronized (_hosts) {
            // e.g. hosts A, B, C with addresses [C, X] become C, A, B: unknown addresses are
            // skipped and the rest keep their order.
            List<ServiceHostItem> ordered = new ArrayList<ServiceHostItem>();
            for (String address : addresses) {
                for (ServiceHostItem host : _hosts) {
                    if (host.Address.equals(address)) {
                        ordered.add(host);
                        break;
                    }
                }
            }
            for (ServiceHostItem host : _hosts) {
                if (!ordered.contains(host)) ordered.add(host);
            }
            _hosts.clear();
            _hosts.addAll(ordered);
        }
    }

    public List<ServiceHostItem> getHosts() {
        // Returns the list itself, which the LiveQuery callbacks change while holding its lock.
        return _hosts;
    }

    public long getNowServerMillis() {
        return System.currentTimeMillis() + _serverOffsetMillis;
    }

    public String getUserAddress() {
        return _userAddress;
    }

    public void addMessagesRecord(String addressTo, OnlineMessage message) {
        // The whole message goes into the data field as JSON; both addresses are also stored as
        // separate fields.
        ParseMessage parseMessage = new ParseMessage();
        parseMessage.setAddressTo(addressTo);
        parseMessage.setAddressFrom(message.AddressFrom);
        parseMessage.setData(JsonHelper.ToJson(message));
        save(parseMessage);
    }

    /**
     * hostId is the game's host and seqNumber the record's sequence number.
     */
    public void addGamesRecord(List<String> hosts, String hostId, int seqNumber, GameMessage message) {
        ParseGame parseGame = new ParseGame();
        parseGame.setHostId(hostId);
        // The record's creator is this user; setup's Games watch passes on only records created by
        // others.
        parseGame.setCreatedById(_userAddress);
        parseGame.setSeqNumber(seqNumber);
        parseGame.setData(JsonHelper.ToJson(message));
        save(parseGame);
    }

    /**
     * Saves synchronously on the calling thread; a failure is logged and reported as
     * ServerNotAvailable instead of thrown.
     */
    private void save(ParseObject record) {
        try {
            record.save();
        } catch (ParseException e) {
            Tools.Log("ParseServerHelper save error [" + e.toString() + "]");
            _callback.connectionError(MultiPlayerService.EErrorType.ServerNotAvailable, e.toString());
        }
    }

    /**
     * Saves this user's Hosts row and saves it again every TIME_HOSTS_TABLE_UPDATER, so clients
     * see a fresh updatedAt while the host lives.
     */
    private synchronized void publishMyHost() throws ParseException {
        final ParseHost parseHost = new ParseHost();
        parseHost.setHostId(_userAddress);
        parseHost.setName(_playerName);
        parseHost.setVersion(Settings.getInstance().getMultiplayerVersion());
        // The settings string joins the difficulty and reversing-spades ordinals as digits; e.g.
        // ordinals 1 and 0 give "10".
        parseHost.setSettings("" + Settings.getInstance().GameDifficulty.getValue().ordinal()
                + Settings.getInstance().ReversingSpades.getValue().ordinal());
        parseHost.save();
        // Any previous timer is cancelled, so only one refresh schedule runs per helper.
        if (_hostUpdater != null) _hostUpdater.cancel();
        // A daemon timer, so it does not keep the process alive.
        _hostUpdater = new Timer(true);
        _hostUpdater.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    parseHost.setName(_playerName);
                    parseHost.save();
                } catch (ParseException e) {
                    Tools.Log("ParseServerHelper host refresh error [" + e.toString() + "]");
                }
            }
        }, MultiPlayerService.TIME_HOSTS_TABLE_UPDATER, MultiPlayerService.TIME_HOSTS_TABLE_UPDATER);
    }

    private synchronized void removeMyHost() throws ParseException {
        if (_hostUpdater != null) {
            _hostUpdater.cancel();
            _hostUpdater = null;
        }
        // With no address yet there is no row to match, so no delete is sent.
        if (_userAddress.length() > 0) HostsHelper.DeleteFromHosts(_userAddress);
    }

    /**
     * This user's own row is never listed. An updated host keeps its Selected and Connected flags
     * and its place in the list.
     */
    private void updateHosts(SubscriptionHandling.Event event, ParseHost parseHost) {
        // Rows without a host id are skipped as well.
        if (parseHost.getHostId() == null || parseHost.getHostId().equals(_userAddress)) return;
        // A row leaving the query's results is treated the same as a deleted one.
        boolean gone = event == SubscriptionHandling.Event.LEAVE || event == SubscriptionHandling.Event.DELETE;
        ServiceHostItem item = new ServiceHostItem(parseHost.getObjectId(), parseHost.getHostId(), parseHost.getName(),
                parseHost.getVersion(), parseHost.getSettings(), parseHost.getUpdatedAt().getTime());
        synchronized (_hosts) {
            for (int i = 0; i < _hosts.size(); i++) {
                // Hosts are matched by Address; the first match is replaced or removed, and the
                // method stops there.
                if (_hosts.get(i).Address.equals(item.Address)) {
                    if (gone) {
                        _hosts.remove(i);
                    } else {
                        item.Selected = _hosts.get(i).Selected;
                        item.Connected = _hosts.get(i).Connected;
                        _hosts.set(i, item);
                    }
                    return;
                }
            }
            // An unknown host that is gone is ignored; an unknown live host is appended at the
            // end.
            if (!gone) _hosts.add(item);
        }
    }

    /**
     * All three watches report their errors the same way, as ServerNotAvailable.
     */
    private void liveQueryError(LiveQueryException exception) {
        _callback.connectionError(MultiPlayerService.EErrorType.ServerNotAvailable, exception.toString());
    }

    private final HostsHelper.Callback _hostsCallback = new HostsHelper.Callback() {
        @Override
        public void onTriggerCalled(SubscriptionHandling.Event event, ParseHost parseHost) {
            updateHosts(event, parseHost);
            // The service is notified after every single trigger, once the list has been updated.
            _callback.hostsUpdated();
        }

        @Override
        public void onError(LiveQueryException exception) {
            liveQueryError(exception);
        }
    };

    private final MessagesHelper.Callback _messagesCallback = new MessagesHelper.Callback() {
        @Override
        public void onTriggerCalled(ParseMessage parseMessage) {
            // The sender comes from the row's addressFrom field, beside the message decoded from
            // the data JSON.
            _callback.onMessagesTriggered(parseMessage.getAddressFrom(), JsonHelper.FromJson(parseMessage.getData(), OnlineMessage.class));
        }

        @Override
        public void onError(LiveQueryException exception) {
            liveQueryError(exception);
        }
    };

    private final GamesHelper.Callback _gamesCallback = new GamesHelper.Callback() {
        @Override
        public void onTriggerCalled(ParseGame parseGame) {
            // The record's creator and sequence number are passed alongside the decoded
            // GameMessage.
            _callback.onGamesTriggered(parseGame.getCreatedById(), parseGame.getSeqNumber(), JsonHelper.FromJson(parseGame.getData(), GameMessage.class));
        }

        @Override
        public void onError(LiveQueryException exception) {
            liveQueryError(exception);
        }
    };
}
