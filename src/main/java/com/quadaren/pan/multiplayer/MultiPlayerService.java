/*
 * Runs the multiplayer session as an Android bound service: it builds a server connection (a
 * ParseServerHelper), a user list, a broadcaster and host and client processors, then keeps them
 * alive with a periodic ping loop started by initializeMultiplayerService. The connection object
 * calls back into this class (IMultiPlayerServiceCallback) with setup messages, game records,
 * host-list updates and errors, and the class routes them to the processor matching the current
 * role. Role and status are shared state, written from the ping loop, from io-scheduler callbacks
 * and from TaskFactory background tasks. The ping loop retries logging in while idle and shuts the
 * session down after a long silence.
 */
package com.quadaren.pan.multiplayer;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.quadaren.pan.R;
import com.quadaren.pan.misc.JsonHelper;
import com.quadaren.pan.misc.Settings;
import com.quadaren.pan.misc.TaskFactory;
import com.quadaren.pan.misc.Tools;
import com.quadaren.pan.models.PlayersNamesItem;
import com.quadaren.pan.multiplayer.messages.GameMessage;
import com.quadaren.pan.multiplayer.messages.GameStoppedMessage;
import com.quadaren.pan.multiplayer.messages.OnlineMessage;
import com.quadaren.pan.multiplayer.messages.SetupMessageToClient;
import com.quadaren.pan.multiplayer.messages.SetupMessageToHost;
import com.quadaren.pan.multiplayer.messages.UIMessage;
import com.quadaren.pan.multiplayer.model.ServiceUserItem;
import com.quadaren.pan.multiplayer.parseserver.ParseServerHelper;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class MultiPlayerService extends Service implements IMultiPlayerServiceCallback {
    public final static int TIME_HOST_LIFE_SPAN = 45000;
    /**
     * 45000 - 15000 = 30000 ms, the minimum gap the ping loop leaves between two connection
     * attempts.
     */
    public final static int TIME_CLIENT_LIFE_SPAN = TIME_HOST_LIFE_SPAN - 15000;
    /**
     * 45000 - 20000 = 25000 ms; the ping interval below is derived from it.
     */
    public final static int TIME_HOSTS_TABLE_UPDATER = TIME_HOST_LIFE_SPAN - 20000;
    /**
     * 25000 / 5 = 5000 ms, the delay between two ticks of the ping loop.
     */
    public final static int TIME_PING_CHECKER = TIME_HOSTS_TABLE_UPDATER / 5;

    // When set up (configured)
    public final static int TIME_SERVICE_VALIDITY_WHEN_CONFIGURING = 60000*10;
    /**
     * Both windows are 600000 ms (10 minutes); the ping loop picks one by the current status.
     */
    public final static int TIME_SERVICE_VALIDITY_WHEN_PLAYING = 60000*10;

    public final static int TIME_RESPONSE_DELAY_ALLOWED = 30000;
    /**
     * 2 × 30000 = 60000 ms.
     */
    public final static int TIME_MESSAGE_VALIDITY = (TIME_RESPONSE_DELAY_ALLOWED*2);
    public enum EErrorType {ServerNotAvailable, Other};
    public enum EStatus {Off, Configuring, Playing};
    public enum ERole {None, HostStarting, Host, ClientStarting, Client};

    /**
     * Set by MultiPlayerServiceFacade once a bind connects, and cleared on destroy, on stop and on
     * unbind, so null means no instance is reachable.
     */
    public static MultiPlayerService BoundService = null;

    private IServerConnections _connections = null;
    private ServiceUsers _serviceUsers = null;
    private ServiceBroadcaster _broadcaster = null;
    private ServiceHostProcessor _hostProcessor = null;
    private ServiceClientProcessor _clientProcessor = null;

    /**
     * Local clock time of the last sign of activity, compared against the validity window on each
     * tick.
     */
    private long _lastResponseLocalMillis = 0;
    /**
     * Local time of the last login attempt, start or result, used to throttle retries.
     */
    private long _lastConnectingTryLocal = 0;
    private ERole _role = ERole.None;
    private EStatus _status = EStatus.Off;
    /**
     * Volatile because the io-scheduler callbacks in initConnections write it while the ping loop
     * reads it.
     */
    private volatile boolean _connecting = false;

    private Handler _pingHandler = null;
    /**
     * One tick of the periodic loop: first the inactivity shutdown, then per-role work. The
     * finally block re-posts the tick even on the early return, and the loop ends only when
     * _pingHandler becomes null.
     */
    private Runnable _pingChecker = new Runnable() {
        public void run() {
            try {
                final long nowLocalMillis = System.currentTimeMillis();
                final long timeServiceValidity = _status == EStatus.Playing ? TIME_SERVICE_VALIDITY_WHEN_PLAYING : TIME_SERVICE_VALIDITY_WHEN_CONFIGURING;

                // Zero means no tick since the start or the last inactivity shutdown, so that tick
                // only seeds the time. The field is private and refreshed only by game records
                // while Playing, so outside play the 10-minute window counts from that tick.
                if(_lastResponseLocalMillis==0) {
                    _lastResponseLocalMillis = nowLocalMillis;
                } else if(_lastResponseLocalMillis < nowLocalMillis - timeServiceValidity) {
                    // A session in play gets a GameStoppedMessage text with the MyPlayerInactive
                    // reason; outside play the UI only gets "INACTIVE".
                    if( _status == EStatus.Playing) {
                        _status = EStatus.Off;
                        Tools.LogDebug("MPService _pingChecker - no server response");
                        _broadcaster.broadcastMessage(UIMessage.EType.StatusChanged, new GameStoppedMessage(GameStoppedMessage.EReason.MyPlayerInactive,"","").getInfo(getBaseContext()));
                    } else {
                        _status = EStatus.Off;
                        Tools.LogDebug("MPService _pingChecker - no server response");
                        _broadcaster.broadcastMessage(UIMessage.EType.StatusChanged, "INACTIVE");
                    }
                    // Resetting to zero makes the first tick after a later restart seed the time
                    // again. Passing true skips informing other players and keeps the UI queue, so
                    // the message just broadcast survives.
                    _lastResponseLocalMillis = 0;
                    uninitializeMultiplayerService(true);
                    return;
                }

                // HostStarting and ClientStarting match no case, so those ticks do nothing.
                switch(_role) {
                    case Host:
                        _hostProcessor.pingRefresher(_connections.getNowServerMillis());
                        break;
                    case Client:
                        _clientProcessor.pingRefresher(_connections.getNowServerMillis());
                        break;
                    case None:
                        // A retry needs all three: not playing, no attempt in flight, and the last
                        // try older than 30000 ms. Example: a try at t is skipped at t+25000 and
                        // retried at the first tick after t+30000, so with 5000 ms ticks retries
                        // come about every 30 to 35 seconds.
                        if(_status != EStatus.Playing)
                            if(_connecting==false)
                                if(_lastConnectingTryLocal < nowLocalMillis - TIME_CLIENT_LIFE_SPAN)
                                    initConnections();
                        break;
                }

            } finally {
                // onDestroy sets the handler to null, which stops the loop after the current tick.
                if (_pingHandler!=null) {
                    _pingHandler.postDelayed(_pingChecker, TIME_PING_CHECKER);
                }
            }
        }
    };

    private final IBinder mBinder = new LocalBinder();
    /**
     * Gives in-process clients this exact instance; the facade casts the IBinder to this class.
     */
    public class LocalBinder extends Binder {
        public MultiPlayerService getService() {
            return MultiPlayerService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Tools.LogDebug("MPService onStartCommand -  startId: " + startId + ", intent: " + intent);
        // START_NOT_STICKY tells Android not to recreate the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Tools.LogDebug("MPService onBind");
        return mBinder;
    }

    @Override
    public void onCreate() {
        Tools.LogDebug("MPService onCreate");
        try {
            // Built once per instance (initConnections builds the connections and processors again
            // after an uninitialize). Any failure stops the service instead of leaving it
            // half-built.
            if(_connections==null) {
                    _connections = new ParseServerHelper(this, getMyPlayerName(), getBaseContext());
                    _serviceUsers = new ServiceUsers(getBaseContext().getResources().getString(R.string.multiplayer_cpu1_player_name),getBaseContext().getResources().getString(R.string.multiplayer_cpu2_player_name));
                    _broadcaster = new ServiceBroadcaster(this);
                    _hostProcessor = new ServiceHostProcessor(_connections, _serviceUsers, _broadcaster, this);
                    _clientProcessor = new ServiceClientProcessor(_connections, _serviceUsers, _broadcaster, this);
            }
        } catch (Exception ex) {
            Tools.Log("MPService onCreate error [" + ex.toString() + "]");
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        Tools.LogDebug("MPService onDestroy");

        if (_pingHandler!=null) {
            _pingHandler.removeCallbacks( _pingChecker );
            _pingHandler = null;
        }

        // Other players are told while the role is still set; the teardown then runs on a
        // TaskFactory task.
        informOthersAboutMeClosingGame();

        TaskFactory.StartNew(new TaskFactory.TaskFactoryCallback() {
            @Override
            public void doInBackground() {
                if(_connections != null)
                    _connections.tearDown(true);
            }
            @Override
            public void onPostExecute(Exception ex) {
            }
        });
        BoundService = null;
    }

    public ServiceHostProcessor getHostProcessor() {
        return _hostProcessor;
    }

    public ServiceClientProcessor getClientProcessor() {
        return _clientProcessor;
    }

    public GameMessagesQueue getGameMessagesQueue() {return _broadcaster.getGameMessagesQueue();}
    public UIMessagesQueue getUIMessagesQueue() {return _broadcaster.getUIMessagesQueue();}

    /**
     * Must be called for the ping loop to run. Only the call that finds no handler starts the
     * loop, so later calls just reset role, status and the connecting flag.
     */
    public void initializeMultiplayerService() {
        Tools.LogDebug("MPService initializeMultiplayerService");
        _role = ERole.None;
        _status = EStatus.Off;
        _connecting = false;
        if (_pingHandler==null) {
            _pingHandler = new Handler();
            _pingChecker.run(); // Starts the periodic ping loop.
        }
    }

    /**
     * Marks an attempt in flight and broadcasts the None/Off role first, then logs in
     * asynchronously. Success runs setup and turns this device into a Client in Configuring.
     * Failure tears the connection down without dropping the object, so the ping loop retries with
     * it 30 s later.
     */
    private void initConnections() {
        // uninitializeMultiplayerService drops the connections; the next login builds them again.
        if (_connections == null) {
            _connections = new ParseServerHelper(this, getMyPlayerName(), getBaseContext());
            _hostProcessor = new ServiceHostProcessor(_connections, _serviceUsers, _broadcaster, this);
            _clientProcessor = new ServiceClientProcessor(_connections, _serviceUsers, _broadcaster, this);
        }
        _connecting = true;
        _lastConnectingTryLocal = System.currentTimeMillis();
        userLogged(false);
        _connections.initialize().subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Consumer<String>() {
            @Override
            public void accept(@NonNull String s) throws Exception {
                Tools.LogDebug("MPService initializeMultiplayerService");
                _lastConnectingTryLocal = System.currentTimeMillis();
                _connections.setup(false, false, "");
                _connecting = false;
                userLogged(true);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Exception {
                _lastConnectingTryLocal = System.currentTimeMillis();
                if(_connections!=null)
                    _connections.tearDown(false);
                _connecting = false;
                userLogged(false);
            }
        });
    }

    /**
     * Every change, logged or not, is announced to the UI as RoleChanged with an empty payload.
     */
    private void userLogged(boolean isLogged) {
        Tools.LogDebug("MPService userLogged:" + isLogged);
        if(isLogged) {
            _role = ERole.Client;
            _status = EStatus.Configuring;
        } else {
            _role = ERole.None;
            _status = EStatus.Off;
        }
        _broadcaster.broadcastMessage(UIMessage.EType.RoleChanged, "");
    }

    public void stopMultiplayerService() {
        Tools.LogDebug("MPService stopMultiplayerService");
        uninitializeMultiplayerService(false);
        BoundService = null;
        stopSelf();
    }

    /**
     * Teardown, nulling of _connections and the role/status reset run on a background task, so
     * callers can still see the old role briefly. The next initConnections rebuilds the dropped
     * connection and processors. Queues and users are cleared right away on the calling thread.
     */
    public void uninitializeMultiplayerService(boolean dueToSelfInactivity) {
        Tools.LogDebug("MPService uninitializeMultiplayerService");
        if(!dueToSelfInactivity)
            informOthersAboutMeClosingGame();
        TaskFactory.StartNew(new TaskFactory.TaskFactoryCallback() {
            @Override
            public void doInBackground() {
                if(_connections!=null) {
                    _connections.tearDown(true);
                    _connections = null;
                }
                _role = ERole.None;
                _status = EStatus.Off;
            }
            @Override
            public void onPostExecute(Exception ex) {
            }
        });
        // Kept on inactivity so the UI can still read the inactivity message.
        if(!dueToSelfInactivity)
            _broadcaster.getUIMessagesQueue().clear();
        _broadcaster.getGameMessagesQueue().clear();
        _serviceUsers.getUsers().clear();
    }

    /**
     * Only a Host or Client sends the stop notice; the host also forgets its user list, while
     * other roles send nothing.
     */
    private void informOthersAboutMeClosingGame() {
        switch (_role) {
            case Host:
                _hostProcessor.informOthersAboutGameClosing(new GameStoppedMessage(GameStoppedMessage.EReason.OpponentStopped, getMyPlayerName(), getMyAddress()));
                _serviceUsers.getUsers().clear();
                break;
            case Client:
                _clientProcessor.informOthersAboutGameClosing(new GameStoppedMessage(GameStoppedMessage.EReason.OpponentStopped, getMyPlayerName(), getMyAddress()));
                break;
        }
    }

    public boolean isGameStarted() {
        return _status == EStatus.Playing;
    }

    public EStatus getStatus() {return _status; }
    public void setStatus(EStatus status) {
        _status = status;
    }

    public ERole getRole() {return _role; }
    public void setRole(ERole role) {
        _role = role;
    }

    public boolean isConnecting() {
        return _connecting;
    }

    /**
     * Roles other than Host and Client count as not confirmed.
     */
    public boolean isGameStartConfirmed() {
        boolean gameStartConfirmed = false;
        switch (_role) {
            case Host:
                gameStartConfirmed = getHostProcessor().isGameStartConfirmed();
                break;
            case Client:
                gameStartConfirmed = getClientProcessor().isGameStartConfirmed();
                break;
        }
        return gameStartConfirmed;
    }

    /**
     * Returns an empty string while no connection exists, for example after
     * uninitializeMultiplayerService.
     */
    public String getMyAddress() {
        String addressInfo = "";
        if(_connections!=null) {
            addressInfo = _connections.getUserAddress();
        }
        return addressInfo;
    }

    /**
     * By operator precedence the test is (Host and address matches) or Client. A host therefore
     * refreshes the user with the sender's address, and a client refreshes the first user in the
     * list. Only one user is refreshed per call, and other roles refresh none.
     */
    private void processGotUpdated(String addressFrom) {
        List<ServiceUserItem> users = _serviceUsers.getUsers();
        synchronized (users) {
            for (ServiceUserItem user : users) {
                if (_role == ERole.Host && user.Address.equals(addressFrom) || _role == ERole.Client) {
                    user.gotResponse(_connections,_connections.getNowServerMillis());
                    return;
                }
            }
        }
    }

    /**
     * CPU players never count, so only a human user's address can pass.
     */
    private boolean isValidSender(String addressFrom) {
        List<ServiceUserItem> users = _serviceUsers.getUsers();
        for (ServiceUserItem user : users) {
            if(user.IsCPU == false) {
                if(user.Address.equals(addressFrom))
                    return true;
            }
        }
        return false;
    }

    public String getMyPlayerName() {
        // The first entry of the configured player names is taken as the local player.
        return Settings.getInstance().PlayersNames.getValue().getAllPlayers().get(0).Name;
    }

    //IMultiPlayerServiceCallback implementation
    public  void hostsUpdated() {
        _broadcaster.broadcastMessage(UIMessage.EType.HostsUpdated, "");
    }

    /**
     * The sender used for checks is the address inside the message. SetupToHost is accepted from
     * anyone while Configuring and only from known users otherwise; SetupToClient always needs a
     * known user; other types are dropped.
     */
    public void onMessagesTriggered(String addressFrom, OnlineMessage msg) {
        processGotUpdated(msg.AddressFrom);
        switch (msg.Type) {
            case SetupToHost:
                // Process this message only when in configuring status or messages come from the expected source.
                if (_status == EStatus.Configuring || isValidSender(msg.AddressFrom)) {
                    SetupMessageToHost m = JsonHelper.FromJson(msg.Data, SetupMessageToHost.class);
                    _hostProcessor.processSetupFromClientMessage (msg.AddressFrom, m);
                }
                break;
            case SetupToClient:
                if (isValidSender(msg.AddressFrom)) {
                    SetupMessageToClient m = JsonHelper.FromJson(msg.Data, SetupMessageToClient.class);
                    _clientProcessor.processSetupFromHostMessage (msg.AddressFrom, m);
                }
                break;
        }
    }

    /**
     * Game records refresh the activity time only while Playing, which is what holds off the
     * inactivity shutdown in the ping loop. A client treats a TURNSTART record as confirmation
     * that the game started.
     */
    public void onGamesTriggered(String addressFrom, int seqNumber, GameMessage msg) {
        processGotUpdated(addressFrom);
        if(_status == EStatus.Playing) {
            _lastResponseLocalMillis = System.currentTimeMillis();
            switch (_role) {
                case Host:
                    _hostProcessor.addGameMessageTracked(seqNumber, msg);
                    break;
                case Client:
                    _clientProcessor.addGameMessageTracked(seqNumber, msg);
                    if(msg.Type == GameMessage.EType.TURNSTART)
                        _clientProcessor.setGameStartConfirmed();
                    break;
            }
        }
    }

    /**
     * Only the first error while a role is set does anything: the role becomes None at once, so
     * errors arriving before the background task runs are ignored. The ping loop later retries the
     * login with the kept connection object.
     */
    public void connectionError(EErrorType errorType, String data) {
        Tools.LogDebug("IMultiPlayerServiceCallback connectionError:" + errorType.toString() + ":" + data );
        if( _role != MultiPlayerService.ERole.None) {
            _role = ERole.None;
            TaskFactory.StartNew(new TaskFactory.TaskFactoryCallback() {
                @Override
                public void doInBackground() {
                    _connections.tearDown(false);
                    _broadcaster.getUIMessagesQueue().clear();
                    _broadcaster.getGameMessagesQueue().clear();
                    _serviceUsers.getUsers().clear();
                    if(_status == EStatus.Playing) {
                        _status = EStatus.Off;
                        _broadcaster.broadcastMessage(UIMessage.EType.StatusChanged, new GameStoppedMessage(GameStoppedMessage.EReason.ServerError,"","").getInfo(getBaseContext()));
                    } else {
                        _status = EStatus.Off;
                        _broadcaster.broadcastMessage(UIMessage.EType.RoleChanged, "");
                    }
                }
                @Override
                public void onPostExecute(Exception ex) {
                }
            });
        }
    }
}
