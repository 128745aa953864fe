/*
 * Runs the host side of a multiplayer session: it keeps the shared user list from ServiceUsers up
 * to date, answers setup messages from clients and queues setup messages to them through
 * MultiPlayerServiceHelper. Clients join through CanJoinQuery, and the host accepts or rejects
 * them with setClientConnected. startGame sends HostStartsGame to each connected human and records
 * whom it is waiting on; each matching RequestConfirmation removes that client, and when none
 * remain cleanupHostBeforeGame switches the connections to game mode, drops unconnected users and
 * sets the confirmed flag. pingRefresher turns a silent client into a Quit. Most work locks the
 * users list, and slow steps run through TaskFactory.
 */
package com.quadaren.pan.multiplayer;

import com.quadaren.pan.misc.JsonHelper;
import com.quadaren.pan.misc.TaskFactory;
import com.quadaren.pan.misc.Tools;
import com.quadaren.pan.multiplayer.messages.GameMessage;
import com.quadaren.pan.multiplayer.messages.GameStoppedMessage;
import com.quadaren.pan.multiplayer.messages.OnlineMessage;
import com.quadaren.pan.multiplayer.messages.SetupMessageToClient;
import com.quadaren.pan.multiplayer.messages.SetupMessageToHost;
import com.quadaren.pan.multiplayer.messages.UIMessage;
import com.quadaren.pan.multiplayer.model.ServiceUserItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Class that contains all Host specific methods and properties
 *
 */
public class ServiceHostProcessor {

    private IServerConnections _connections = null;
	private ServiceUsers _serviceUsers = null;
	private ServiceBroadcaster _broadcaster = null;
	private MultiPlayerService _service = null;

	private final List<String> _gameStartingOpponents = new ArrayList<String>();
	/**
	 * False from startGame until cleanupHostBeforeGame's background task has pruned the users;
	 * isGameStartConfirmed reads it.
	 */
	private boolean _gameStartConfirmed = false;
	/**
	 * Wraps the broadcaster's game message queue; its sequence number is reset by startGame and
	 * read by saveGameMessageOnServer.
	 */
	private GameMessagesTrackedBuffer _trackedBuffer = null;
	/**
	 * Guards saveGameMessageOnServer, so reading the sequence number and queuing the record happen
	 * as one step for each message.
	 */
	private final Object _sendGameMessageLocker = new Object();
	/**
	 * Built once: the Data that a client's RequestConfirmation must carry to confirm a
	 * HostStartsGame message.
	 */
	private String _gameStartRequestConfirmation;
	
	public ServiceHostProcessor (IServerConnections connections, ServiceUsers serviceUsers, 
			ServiceBroadcaster broadcaster, MultiPlayerService service) {
		_connections = connections;
		_serviceUsers = serviceUsers;
		_broadcaster = broadcaster;
		_service = service;
		_trackedBuffer = new GameMessagesTrackedBuffer(_broadcaster.getGameMessagesQueue());
		_gameStartRequestConfirmation = MultiPlayerServiceHelper.GetDataInfoForRequestConfirmation(
				OnlineMessage.EType.SetupToClient.toString(),
				SetupMessageToClient.EType.HostStartsGame.toString());
	}
	
	/**
	 * Checks each human client against the two 30000 ms limits. A failed check builds a Quit
	 * carrying an OpponentLost stop message for that client and runs it through
	 * processSetupFromClientMessage, the same path a real quit takes. The users lock is held for
	 * the whole pass; the nested lock on the same list in processSetupFromClientMessage is allowed
	 * because Java monitors are reentrant.
	 */
	public void pingRefresher(long nowMillis) {
		List<ServiceUserItem> users = _serviceUsers.getUsers();
		synchronized (users) {
			
			boolean playing = _service.getStatus() == MultiPlayerService.EStatus.Playing;

			for (int i=0; i < users.size(); i++) {
				ServiceUserItem user = users.get(i);
				if (user.IsCPU == false) {
					Tools.LogDebug("ServiceHostProcessor _pingChecker Host - client \"" + user.PlayerName + "\" [" + user.Address + "]");
					if (user.isConnectionToClientStillAlive(_connections, 30000, 30000, nowMillis ) == false) {
						// looks that client has lost connection - treat as removed from gang
						SetupMessageToHost msgToHost = 
								new SetupMessageToHost(
										SetupMessageToHost.EType.Quit, 
										GameStoppedMessage.ToJson(
												GameStoppedMessage.EReason.OpponentLost,
												user.PlayerName,
												user.Address));
						processSetupFromClientMessage(user.Address, msgToHost);
						if (playing) { // if game already started
							break; // the game is stopped, so no need to process next clients
						}
						i--; // the lost client left the list, so the next one now sits at index i
					}
				}
			}
		}
	}
	
	/**
	 * Serializes under the list lock, so the JSON never sees a list that is changing; with no
	 * ServiceUsers it returns the JSON of an empty list.
	 */
	public String getClients() {
		if (_serviceUsers != null) {
			List<ServiceUserItem> users = _serviceUsers.getUsers();
			synchronized(users) {
				return JsonHelper.ToJson(users);
			}
		} else {
			return JsonHelper.ToJson(new ArrayList<ServiceUserItem>());
		}
	}
	
	public void stopHost() {
		
		// Set before the background work starts, so the role already shows the host is closing.
		_service.setRole(MultiPlayerService.ERole.ClientStarting);
		
		TaskFactory.StartNew(new TaskFactory.TaskFactoryCallback() {

			@Override
			public void doInBackground() {
				
				List<ServiceUserItem> users = _serviceUsers.getUsers();
				synchronized(users) {
					for (ServiceUserItem user : users) {
						if (user.IsCPU == false) {

							MultiPlayerServiceHelper.AddMessagesRecord(
									_connections,
									user.Address, 
									OnlineMessage.EType.SetupToClient, 
									JsonHelper.ToJson(new SetupMessageToClient(
											SetupMessageToClient.EType.HostClosed, 
											GameStoppedMessage.ToJson(
													GameStoppedMessage.EReason.OpponentStopped,
													_service.getMyPlayerName(),
													_service.getMyAddress()
													)
											)));
						}
					}
					// Cleared while the same lock is held, so every user removed here was first
					// sent HostClosed.
					_serviceUsers.getUsers().clear();
				}
				
				try {
					// The one-second pause comes between the HostClosed sends and the connection
					// reset below.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Tools.Log(e.toString());
				}
				
				// Switches the connections back out of host mode, with no address.
				_connections.setup(false, false, "");
	
				_service.setRole(MultiPlayerService.ERole.Client);
				_broadcaster.broadcastMessage(UIMessage.EType.RoleChanged, "");
				
			}
	
			@Override
			public void onPostExecute(Exception error) {
				// The role is still ClientStarting only if the background step never reached
				// setRole(Client), for example when it failed; the role then falls back to None.
				if (_service.getRole() == MultiPlayerService.ERole.ClientStarting) {
					_service.setRole(MultiPlayerService.ERole.None);
					_broadcaster.broadcastMessage(UIMessage.EType.RoleChanged, "");
				}
				
			}
		});
	}

	/**
	 * Sets Selected and Connected together for every user at that address, since the loop has no
	 * break. Humans are sent JoinAccepted or JoinRejected without waiting, and ClientsUpdated is
	 * broadcast even when no address matched.
	 */
	public void setClientConnected(String clientAddress, Boolean connect) {
		List<ServiceUserItem> users = _serviceUsers.getUsers();
		synchronized(users) {
			for (ServiceUserItem user : users) {
				if (user.Address.equals(clientAddress)) {
					user.Selected = connect;
					user.Connected = connect;
					if (user.IsCPU == false) {
						SetupMessageToClient.EType msgType = 
								connect ? SetupMessageToClient.EType.JoinAccepted : SetupMessageToClient.EType.JoinRejected;
						MultiPlayerServiceHelper.AddMessagesRecordAsync( 
								_connections, 
								user.Address, 
								OnlineMessage.EType.SetupToClient,
								JsonHelper.ToJson(new SetupMessageToClient(msgType, ""))
								);
					}
				}
			}
		}
		_broadcaster.broadcastMessage(UIMessage.EType.ClientsUpdated, "");
	}	

	public void setClientsOrder(List<String> clientsUid) {
		_serviceUsers.applyClientsOrder(clientsUid);
	}

	/**
	 * Skipped when there are no connections; the record goes out under the host's own address with
	 * the buffer's current sequence number.
	 */
	public void saveGameMessageOnServer(GameMessage gameMessage) {
		synchronized (_sendGameMessageLocker) {
			if (_connections != null) {
				MultiPlayerServiceHelper.AddGamesRecordAsync(
						_connections, 
						_connections.getUserAddress(), 
						_trackedBuffer.getSeqNumberToSend(), 
						gameMessage);
			}
		}
	}

	public void startGame() {
		// Status, sequence number and flag change at once; the HostStartsGame sends follow in the
		// background. For example, users [CPU, A connected, B connected, C not connected] leave
		// [A, B] waiting and send two messages.
		_service.setStatus(MultiPlayerService.EStatus.Playing);
		_trackedBuffer.resetSeqNumber();
		_gameStartConfirmed = false;
		_broadcaster.broadcastMessage(UIMessage.EType.StatusChanged, "");
		
		TaskFactory.StartNew(new TaskFactory.TaskFactoryCallback () {

			@Override
			public void doInBackground() {
				List<ServiceUserItem> users = _serviceUsers.getUsers();
				synchronized (users) {
				// Locks are taken users first, then the opponents list. RequestConfirmation takes
				// only the opponents list, so no pair of locks is taken in the other order.
				synchronized (_gameStartingOpponents) {
					// Rebuilt on every start with the address of each user sent HostStartsGame;
					// these are the confirmations still awaited. Confirmations wait for the whole
					// list, since they take its lock too.
					_gameStartingOpponents.clear();
					
					for (int i=0; i<users.size(); i++) {
						if (users.get(i).IsCPU == false && users.get(i).Connected) {
							SetupMessageToClient setupMsgToClient = new SetupMessageToClient(SetupMessageToClient.EType.HostStartsGame, "");
							_gameStartingOpponents.add(users.get(i).Address);
							MultiPlayerServiceHelper.AddMessagesRecord(_connections,
									users.get(i).Address, 
									OnlineMessage.EType.SetupToClient, 
									JsonHelper.ToJson(setupMsgToClient));
						}
					}
				}
				}				
			}

			@Override
			public void onPostExecute(Exception error) {
				
			}
			
		});
	}

	/**
	 * Status goes Off at once. With informOthers, every human except the one at the host's own
	 * address gets HostClosed with OpponentStopped, and the user list is then emptied; without it
	 * the list is kept.
	 */
	public void stopGame(final boolean informOthers) {
		_service.setStatus(MultiPlayerService.EStatus.Off);
		
		TaskFactory.StartNew(new TaskFactory.TaskFactoryCallback () {

			@Override
			public void doInBackground() {
			
				if (informOthers) {
					GameStoppedMessage gameStoppedMsg = 
							new GameStoppedMessage(
									GameStoppedMessage.EReason.OpponentStopped,
									_service.getMyPlayerName(),
									_service.getMyAddress());
					informOthersAboutGameClosing(gameStoppedMsg);
								
					_serviceUsers.getUsers().clear();
				}
			}

			@Override
			public void onPostExecute(Exception error) {
				
			}
			
		});

	}
	
	/**
	 * A wrong role is only logged, and the message is still processed.
	 */
	public void processSetupFromClientMessage(String clientAddress, SetupMessageToHost message) {

        if (_service.getRole() != MultiPlayerService.ERole.Host) {
            Tools.LogDebug("Error - message should be addressed to Client but it looks for [" + _service.getRole().toString() + "]");
        }

        switch (message.Type) {
            case CanJoinQuery:
                // Repeated queries from an address already in the list are ignored. A new entry is
                // human, named by the message Data and stamped with the server clock.
                boolean addUser = true;
				List<ServiceUserItem> users = _serviceUsers.getUsers();
				synchronized(users) {
					for (ServiceUserItem user : users) {
						if (user.Address.equals(clientAddress)) {
							addUser = false;
							break;
						}
					}
                    if (addUser) {
                        users.add(new ServiceUserItem(clientAddress, message.Data, false, _connections.getNowServerMillis()));
                        _broadcaster.broadcastMessage(UIMessage.EType.ClientsUpdated, "");
                    }
				}
                break;
            case Quit:
                // During play the quitting client stays in the list. Everyone else, except the
                // address named in the stop message, gets HostClosed; the game then stops, and the
                // broadcast carries the stop message's info text. An unknown address changes
                // nothing.
                if (_service.getStatus() == MultiPlayerService.EStatus.Playing) {
                    // if client quit when we are already playing
                    List<ServiceUserItem> users2 = _serviceUsers.getUsers();
                    synchronized (users2) {
                        for (int i = 0; i < users2.size(); i++) {
                            if (users2.get(i).Address.equals(clientAddress)) {

                                GameStoppedMessage gameStoppedMsg = GameStoppedMessage.FromJson(message.Data);
                                String info = gameStoppedMsg.getInfo(_service.getBaseContext());

                                informOthersAboutGameClosing(gameStoppedMsg);

                                // in case some other client quit the game during game play - all games are stopped
                                _service.setStatus(MultiPlayerService.EStatus.Off);
                                _broadcaster.broadcastMessage(UIMessage.EType.StatusChanged, info);

                                break;
                            }
                        }
                    }
                } else {
                    // if client quit when we are still in preparation state

                    List<ServiceUserItem> users2 = _serviceUsers.getUsers();
                    synchronized(users2) {
                        for (int i = 0; i < users2.size(); i++) {
                            if (users2.get(i).Address.equals(clientAddress)) {
                                users2.remove(i);

                                _broadcaster.broadcastMessage(UIMessage.EType.ClientsUpdated, "");
                                break;
                            }
                        }
                    }
                }
                break;
            case RequestConfirmation:
                // Other confirmations are ignored. Every entry for the address is removed: from
                // [A, B], A confirming leaves [B], and B confirming leaves [], which starts the
                // cleanup. A later confirmation meets an empty list and starts the cleanup again.
                if (message.Data.equals(_gameStartRequestConfirmation)) {
                    synchronized (_gameStartingOpponents) {
                        // looks client is correctly confirming starting game
                        // that means he is ready, so no need to monitor anymore
                        for (int i = 0; i < _gameStartingOpponents.size(); i++) {
                            if (_gameStartingOpponents.get(i).equals(clientAddress)) {
                                _gameStartingOpponents.remove(i);
                                i--;
                            }
                        }
                        if (_gameStartingOpponents.size() == 0) { // if all opponents confirmed
                            cleanupHostBeforeGame();
                        }
                    }
                }
                break;
        }
    }	
	
	public void addGameMessageTracked(int messageTrackedNumber, GameMessage message) {
		_trackedBuffer.addGameMessage(messageTrackedNumber, message);
	}
	
	/**
	 * Runs in the background, so the confirmed flag turns true some time after this returns.
	 * Connections are first set up in game mode with the host's own address, then unconnected
	 * users are dropped.
	 */
	private void cleanupHostBeforeGame() {

		TaskFactory.StartNew(new TaskFactory.TaskFactoryCallback() {

			@Override
			public void doInBackground() {
				
				_connections.setup(true, true, _connections.getUserAddress());

				List<ServiceUserItem> users = _serviceUsers.getUsers();
				synchronized(users) {
					// removing all users that are not connected
					for (int i=0; i<users.size(); i++) {
						if (users.get(i).Connected == false) {
							users.remove(i);
							i--;
						}
					}

                    // Set only after the pruning, and while the users lock is still held.
                    _gameStartConfirmed = true;
					_broadcaster.broadcastMessage(UIMessage.EType.StatusChanged, "");
					
				}
				
			}

			@Override
			public void onPostExecute(Exception error) {
				
			}
			
		});
		
		
	}
	
	public boolean isGameStartConfirmed() {
		return _gameStartConfirmed;
	}

	/**
	 * Sends without waiting, to each human whose address differs from the stop message's
	 * PlayerAddress. The HostClosed message wraps the stop message as JSON.
	 */
	public void informOthersAboutGameClosing(GameStoppedMessage gameStoppedMsg) {

		List<ServiceUserItem> users = _serviceUsers.getUsers();
		synchronized (users) {
			for (int i=0; i<users.size(); i++) {
				ServiceUserItem user = users.get(i);
				if (user.IsCPU == false && user.Address.equals(gameStoppedMsg.PlayerAddress) == false) {
					MultiPlayerServiceHelper.AddMessagesRecordAsync( 
							_connections, 
							user.Address, 
							OnlineMessage.EType.SetupToClient,
							JsonHelper.ToJson( new SetupMessageToClient(
									SetupMessageToClient.EType.HostClosed,
									JsonHelper.ToJson(gameStoppedMsg))));
				}
			}
		}
	}
}
