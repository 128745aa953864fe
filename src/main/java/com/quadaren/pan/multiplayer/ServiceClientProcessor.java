/*
 * Runs the client side of a multiplayer session: it picks a host, keeps liveness and the host list
 * current, answers setup messages from the host and sends game messages to it. The host list from
 * the connections object and the user list from ServiceUsers are shared with other threads and
 * used as their own locks. setHostSelected takes the host lock and then the user lock. The first
 * user entry stands for the chosen host. Outgoing records go through MultiPlayerServiceHelper, and
 * every visible state change ends in a broadcaster call, so the UI rereads the queues.
 */
package com.quadaren.pan.multiplayer;

import com.quadaren.pan.misc.JsonHelper;
import com.quadaren.pan.misc.Settings;
import com.quadaren.pan.misc.TaskFactory;
import com.quadaren.pan.misc.Tools;
import com.quadaren.pan.multiplayer.messages.GameMessage;
import com.quadaren.pan.multiplayer.messages.GameStoppedMessage;
import com.quadaren.pan.multiplayer.messages.OnlineMessage;
import com.quadaren.pan.multiplayer.messages.SetupMessageToClient;
import com.quadaren.pan.multiplayer.messages.SetupMessageToHost;
import com.quadaren.pan.multiplayer.messages.UIMessage;
import com.quadaren.pan.multiplayer.model.ServiceHostItem;
import com.quadaren.pan.multiplayer.model.ServiceUserItem;

import java.util.ArrayList;
import java.util.List;

public class ServiceClientProcessor {
    private IServerConnections _connections = null;
    private ServiceUsers _serviceUsers  = null;
    private ServiceBroadcaster _broadcaster = null;
    private MultiPlayerService _service = null;
    /**
     * Wraps the broadcaster's game queue. It hands out sequence numbers for outgoing game messages
     * and takes incoming tracked ones.
     */
    private GameMessagesTrackedBuffer _trackedBuffer = null;
    /**
     * Volatile because it is written while handling host messages and read through
     * isGameStartConfirmed. HostStartsGame clears it and setGameStartConfirmed sets it.
     */
    private volatile boolean _isGameStartConfirmed = false;
    /**
     * Makes taking a sequence number and starting the game record happen for one sender at a time.
     */
    private final Object _sendGameMessageLocker=new Object();

    public ServiceClientProcessor(IServerConnections connections,
                                  ServiceUsers serviceUsers,
                                  ServiceBroadcaster broadcaster,
                                  MultiPlayerService service) {
        _connections = connections;
        _serviceUsers = serviceUsers;
        _broadcaster = broadcaster;
        _service = service;
        _trackedBuffer = new GameMessagesTrackedBuffer(_broadcaster.getGameMessagesQueue());
    }

    /**
     * For each user whose host connection has outlived TIME_HOST_LIFE_SPAN, builds a HostClosed
     * message with reason OpponentLost and handles it as if the host had sent it. A running game
     * therefore stops through the same path as a real close. While configuring, it also drops
     * stale hosts.
     */
    public void pingRefresher(long nowMillis) {
        List<ServiceUserItem> serviceUsers = _serviceUsers.getUsers();
        synchronized (serviceUsers) {
            for (int i = 0; i < serviceUsers.size(); i++) {
                ServiceUserItem serviceUser = serviceUsers.get(i);
                Tools.LogDebug("MPService _pingChecker Client - host \"" + serviceUser.PlayerName + "\" [" + serviceUser.Address + "]");

                if (!serviceUser.isConnectionToHostStillAlive(MultiPlayerService.TIME_HOST_LIFE_SPAN, nowMillis)) {
                    Tools.LogDebug("MPService _pingChecker - isConnectionToHostStillAlive FALSE");
                    SetupMessageToClient setupMsg = new SetupMessageToClient(SetupMessageToClient.EType.HostClosed,
                            GameStoppedMessage.ToJson(GameStoppedMessage.EReason.OpponentLost, serviceUser.PlayerName, serviceUser.Address));

                    // This runs while the user list is locked. The HostClosed branch only changes
                    // status and broadcasts, so it does not lock that list again.
                    processSetupFromHostMessage(serviceUser.Address, setupMsg);
                }
            }
        } //synchronized (serviceUsers)

        if (_service.getStatus() == MultiPlayerService.EStatus.Configuring) {
            boolean removedHosts = false;

            List<ServiceHostItem> hosts = _connections.getHosts();
            synchronized (hosts) {
                for (int i = 0; i < hosts.size(); i++) {
                    ServiceHostItem host = hosts.get(i);

                    // Suppose the life span were 10000 and nowMillis 50000. A host updated at
                    // 39999 would be removed and one updated at 40000 kept.
                    if (host.UpdatedAtMillis < (nowMillis - MultiPlayerService.TIME_HOST_LIFE_SPAN)) {
                        hosts.remove(i);
                        // Stepping back makes the element that shifted into index i get checked
                        // next instead of skipped.
                        i--;
                        removedHosts = true;
                    }
                }
            }

            // The UI is notified once, after the lock is released, and only if at least one host
            // was removed.
            if (removedHosts) {
                _service.hostsUpdated();
            }
        }
    }

    /**
     * Serializes the host list to JSON inside its lock, so the list cannot change
     * mid-serialization. Without a connections object it returns the JSON of an empty list.
     */
    public String getHosts() {
        String result;
        if (_connections != null) {
            List<ServiceHostItem> hosts = _connections.getHosts();
            synchronized (hosts) {
                result = JsonHelper.ToJson(hosts);
            }
        } else {
            result = JsonHelper.ToJson(new ArrayList<ServiceHostItem>());
        }
        return result;
    }

    /**
     * An empty address only deselects. Otherwise the named host is marked Selected, sent a
     * CanJoinQuery carrying the first local player's name, and stored as the single user entry. An
     * unknown address leaves the user list empty.
     */
    public void setHostSelected(String selectedHostAddress) {
        List<ServiceHostItem> hosts = _connections.getHosts();
        synchronized (hosts) {
            for (ServiceHostItem host: hosts) {
                host.Connected = false;
                host.Selected = false;
            }

            List<ServiceUserItem> serviceUsers = _serviceUsers.getUsers();
            synchronized (serviceUsers) {
                // The previous choice is read from the first user entry. It is sent a Quit only if
                // it is still in the host list.
                if (serviceUsers.size() > 0) {
                    String previousAddress = serviceUsers.get(0).Address;

                    for (ServiceHostItem host : hosts) {
                        if (host.Address.equals(previousAddress)) {
                            SetupMessageToHost setupMsg = new SetupMessageToHost(SetupMessageToHost.EType.Quit, GameStoppedMessage.ToJson(GameStoppedMessage.EReason.OpponentStopped, _service.getMyPlayerName(), _service.getMyAddress()));

                            MultiPlayerServiceHelper.AddMessagesRecordAsync(_connections, previousAddress, OnlineMessage.EType.SetupToHost, JsonHelper.ToJson(setupMsg));
                            break;
                        }
                    }
                }

                // Cleared even when nothing new is chosen, so the earlier host no longer counts as
                // this client's host.
                serviceUsers.clear();

                if (selectedHostAddress.length() > 0) {
                    for (ServiceHostItem host : hosts) {
                        if (host.Address.equals(selectedHostAddress)) {
                            host.Selected = true;

                            SetupMessageToHost setupMsg = new SetupMessageToHost(SetupMessageToHost.EType.CanJoinQuery, Settings.getInstance().PlayersNames.getValue().getAllPlayers().get(0).Name);
                            MultiPlayerServiceHelper.AddMessagesRecordAsync(_connections, selectedHostAddress, OnlineMessage.EType.SetupToHost, JsonHelper.ToJson(setupMsg));

                            // Connected stays false here. It only becomes true when the host
                            // answers with JoinAccepted.
                            serviceUsers.add(new ServiceUserItem(host.Address, host.PlayerName, false, _connections.getNowServerMillis()));
                            break;
                        }
                    }
                }
            } // synchronized (serviceUsers)
        } // synchronized (hosts)

        _broadcaster.broadcastMessage(UIMessage.EType.HostsUpdated, "");
    }

    public void setHostsOrder(List<String> hostsOrder) {
        _connections.applyHostsOrder(hostsOrder);
    }

    /**
     * Switches this device to hosting on a background task. It sends Quit records to every current
     * user synchronously, waits a second, replaces the users with robots, reconfigures the
     * connections and then sets the role to Host.
     */
    public void startHost() {
        _service.setRole(MultiPlayerService.ERole.HostStarting);
        TaskFactory.StartNew(new TaskFactory.TaskFactoryCallback() {
            @Override
            public void doInBackground() {
                try {
                    List<ServiceUserItem> serviceUsers = _serviceUsers.getUsers();
                    synchronized (serviceUsers) {
                        for (ServiceUserItem serviceUser : serviceUsers) {
                            SetupMessageToHost setupMsg = new SetupMessageToHost(SetupMessageToHost.EType.Quit, GameStoppedMessage.ToJson(GameStoppedMessage.EReason.OpponentStopped, _service.getMyPlayerName(), _service.getMyAddress()));

                            MultiPlayerServiceHelper.AddMessagesRecord(_connections, serviceUser.Address, OnlineMessage.EType.SetupToHost, JsonHelper.ToJson(setupMsg));
                        }
                    }
                } catch (Exception ex) {
                    // A failure while sending Quit records is only logged, so the switch to
                    // hosting still goes ahead.
                    Tools.Log(ex.toString());
                }

                try { Thread.sleep(1000); }
                catch (InterruptedException e) { Tools.Log(e.toString()); }

                _serviceUsers.cleanUsersAndAddRobots();

                _connections.setup(true, false, "");

                _service.setRole(MultiPlayerService.ERole.Host);
                _broadcaster.broadcastMessage(UIMessage.EType.RoleChanged, "");
            }

            @Override
            public void onPostExecute(Exception ex) {
                // If the role is still HostStarting here, the background work did not reach the
                // point of setting Host, so the role falls back to None.
                if (_service.getRole() == MultiPlayerService.ERole.HostStarting) {
                    _service.setRole(MultiPlayerService.ERole.None);
                    _broadcaster.broadcastMessage(UIMessage.EType.RoleChanged, "");
                }
            }
        });
    }

    /**
     * Needs exactly one user entry, which is the host. Zero or several entries throw through
     * LogAndThrowRuntimeException. Without a connections object nothing is sent.
     */
    public void sendGameMessageToHost(GameMessage gameMessage) {
        synchronized (_sendGameMessageLocker) {
            if (_connections != null) {
                List<ServiceUserItem> serviceUsers = _serviceUsers.getUsers();
                if (serviceUsers.size() == 1) {
                    MultiPlayerServiceHelper.AddGamesRecordAsync(_connections, serviceUsers.get(0).Address, _trackedBuffer.getSeqNumberToSend(), gameMessage);
                } else {
                    Tools.LogAndThrowRuntimeException("sendGameMessageToHost found multiple hosts [" + serviceUsers.size() + "]");
                }
            }
        }
    }

    public void processSetupFromHostMessage(String hostAddress, SetupMessageToClient setupMessage) {
        // A wrong role is only logged, and the message is still processed.
        if (_service.getRole() != MultiPlayerService.ERole.Client) {
            Tools.LogDebug("Error - message should be addressed to Client but it looks for [" + _service.getRole().toString() + "]");
        }

        switch (setupMessage.Type) {
            // Marks only the first host with a matching address as connected, then asks the UI to
            // redraw the host list.
            case JoinAccepted:
            {
                List<ServiceHostItem> hosts = _connections.getHosts();
                synchronized (hosts) {
                    for (ServiceHostItem host : hosts) {
                        if (host.Address.equals(hostAddress)) {
                            host.Connected = true;
                            break;
                        }
                    }
                }
                _broadcaster.broadcastMessage(UIMessage.EType.HostsUpdated, "");

                break;
            }

            // Same lookup as JoinAccepted, but it clears Connected.
            case JoinRejected:
            {
                List<ServiceHostItem> hosts = _connections.getHosts();
                synchronized (hosts) {
                    for (ServiceHostItem host : hosts) {
                        if (host.Address.equals(hostAddress)) {
                            host.Connected = false;
                            break;
                        }
                    }
                }
                _broadcaster.broadcastMessage(UIMessage.EType.HostsUpdated, "");
                break;
            }

            case HostStartsGame:
            {
                // Cleared so the next setGameStartConfirmed broadcasts again for this new game.
                _isGameStartConfirmed=false;
                _service.setStatus(MultiPlayerService.EStatus.Playing);

                List<ServiceUserItem> serviceUsers = _serviceUsers.getUsers();
                synchronized (serviceUsers) {
                    // Sequence numbers restart under the user lock, before the connections switch
                    // to game traffic from the host.
                    _trackedBuffer.resetSeqNumber();

                    if (serviceUsers.size() > 0) {
                        _connections.setup(false, true, serviceUsers.get(0).Address); //from this moment Host starting to send Games messages
                        // Tells the host that HostStartsGame arrived. The data names the message
                        // kind and type being confirmed.
                        sendRequestConfirmation(serviceUsers.get(0).Address, MultiPlayerServiceHelper.GetDataInfoForRequestConfirmation(OnlineMessage.EType.SetupToClient.toString(), setupMessage.Type.toString()));
                    }
                }

                _broadcaster.broadcastMessage(UIMessage.EType.StatusChanged, "");
                break;
            }

            case HostClosed:
            {
                // During play, a close ends the game, with status set to Off, and passes the stop
                // reason text to the UI. Outside play it only refreshes the host list.
                if (_service.getStatus() == MultiPlayerService.EStatus.Playing) {
                    _service.setStatus(MultiPlayerService.EStatus.Off);
                    GameStoppedMessage gameQuitMsg = GameStoppedMessage.FromJson(setupMessage.Data);
                    String message = gameQuitMsg.getInfo(_service.getBaseContext());
                    _broadcaster.broadcastMessage(UIMessage.EType.StatusChanged, message);
                } else {
                    _broadcaster.broadcastMessage(UIMessage.EType.HostsUpdated, "");
                }
                break;
            }

            case IsAliveRequest:
            {
                // Liveness checks are answered with a RequestConfirmation to the first user entry.
                // With no users nothing is sent.
                List<ServiceUserItem> serviceUsers = _serviceUsers.getUsers();
                synchronized (serviceUsers) {
                    if (serviceUsers.size() > 0) {
                        sendRequestConfirmation(serviceUsers.get(0).Address,
                                MultiPlayerServiceHelper.GetDataInfoForRequestConfirmation(OnlineMessage.EType.SetupToClient.toString(), setupMessage.Type.toString()));
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Wraps dataInfo in a RequestConfirmation setup message and sends it to the given host address
     * asynchronously.
     */
    public void sendRequestConfirmation(String hostAddress, String dataInfo) {
        SetupMessageToHost setupMsg = new SetupMessageToHost(SetupMessageToHost.EType.RequestConfirmation, dataInfo);
        MultiPlayerServiceHelper.AddMessagesRecordAsync(_connections, hostAddress, OnlineMessage.EType.SetupToHost, JsonHelper.ToJson(setupMsg));
    }

    /**
     * Passes an incoming sequenced game message on to the tracked buffer.
     */
    public void addGameMessageTracked(int seqNumber, GameMessage gameMessage) {
        _trackedBuffer.addGameMessage(seqNumber, gameMessage);
    }

    /**
     * Only the first user entry, the chosen host, is told about the closing, with the given stop
     * message serialized inside a Quit.
     */
    public void informOthersAboutGameClosing(GameStoppedMessage gameQuitMsg) {
        List<ServiceUserItem> serviceUsers = _serviceUsers.getUsers();
        synchronized (serviceUsers) {
            if (serviceUsers.size() > 0) {
                ServiceUserItem serviceUser = serviceUsers.get(0);

                SetupMessageToHost setupMsg = new SetupMessageToHost(SetupMessageToHost.EType.Quit, JsonHelper.ToJson(gameQuitMsg));
                MultiPlayerServiceHelper.AddMessagesRecordAsync(_connections, serviceUser.Address, OnlineMessage.EType.SetupToHost, JsonHelper.ToJson(setupMsg));
            }
        }
    }

    public void setGameStartConfirmed() {
        // The status broadcast goes out only on the first call after HostStartsGame reset the
        // flag. Repeated confirmations stay silent.
        if (!_isGameStartConfirmed) {
            _isGameStartConfirmed = true;
            _broadcaster.broadcastMessage(UIMessage.EType.StatusChanged, "");
        }
    }

    public boolean isGameStartConfirmed() {
        return _isGameStartConfirmed;
    }
}
