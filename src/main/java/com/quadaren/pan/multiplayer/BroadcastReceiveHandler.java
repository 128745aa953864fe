/*
 * Drains the bound multiplayer service's UI message queue and updates the screens from it. Host,
 * client and role changes refresh an open connections dialog. A switch to the Off status ends
 * multiplayer: either it quietly falls back to single player, or it pauses, stops the service,
 * starts single player and shows an end-of-game notice. That notice is parked in static fields
 * while the activity has already saved its state, and ProcessRemainingDialog shows it once called
 * again later.
 */
package com.quadaren.pan.multiplayer;

import android.app.Activity;

import com.quadaren.pan.MainActivity;
import com.quadaren.pan.PanApplication;
import com.quadaren.pan.engine.GameEngine;
import com.quadaren.pan.misc.Constants;
import com.quadaren.pan.misc.Tools;
import com.quadaren.pan.multiplayer.messages.UIMessage;
import com.quadaren.pan.screens.confirmations.ConfirmationDialog;
import com.quadaren.pan.screens.dialogs.ConnectionsDialog;
import com.quadaren.pan.screens.dialogs.DialogsFactory;

public class BroadcastReceiveHandler {
	private static final Object _locker = new Object();

	/**
	 * When bSkipOpenedDialogs is true, the end notice is shown even if an exit or stop
	 * confirmation is already open.
	 */
	public static synchronized void ProcessUIMessage(final Activity act, boolean bSkipOpenedDialogs) {
		MultiPlayerService service = MultiPlayerServiceFacade.GetBoundService();
		if(service != null)
		{
			synchronized(_locker) {
				// The message is only peeked here; it is removed after it has been handled, at the
				// bottom of the loop.
				UIMessage uiMessage = service.getUIMessagesQueue().getFirstUIMessage();

				while(uiMessage != null) {
					switch(uiMessage.Type)
					{
						case RoleChanged:
						case HostsUpdated:
						case ClientsUpdated:
							{
								ConnectionsDialog dlg = (ConnectionsDialog)DialogsFactory.FindInstance(act.getFragmentManager(), "ConnectionsDialog");
								if (dlg != null) {
									dlg.applyStatusAndRoleChanged();
								}
							}
							break;
						case StatusChanged:
							{
								final MultiPlayerService.EStatus status = service.getStatus();

								ConnectionsDialog dlg = (ConnectionsDialog)DialogsFactory.FindInstance(act.getFragmentManager(), "ConnectionsDialog");
								if (status == MultiPlayerService.EStatus.Playing) {
									if (dlg != null) {
										dlg.applyStatusAndRoleChanged();
									}
								}
								else if (status == MultiPlayerService.EStatus.Off) {
									// An "INACTIVE" reason with the connections dialog open closes
									// that dialog and resumes single player straight away, without
									// any notice.
									if (uiMessage.Data.equals("INACTIVE") && dlg != null) {
										dlg.closeDialog();

										MultiPlayerServiceFacade.StopServiceProperly(((PanApplication)act.getApplicationContext()).getCurrentActivity(), false);

										//start the game (single player)
										GameEngine.getInstance().startGameSinglePlayer();
										GameEngine.getInstance().unpauseGame();
									}
									else
									{
										//unless skipping is requested, an already opened exit or stop confirmation suppresses the end message
										boolean bStopDirectly = !bSkipOpenedDialogs && (Tools.IsDialogFragmentAvailable(act.getFragmentManager(), "EXIT_CONFIRMATION_DLG_FRAG_TAG") ||
											Tools.IsDialogFragmentAvailable(act.getFragmentManager(), "MULTIPLAYER_STOP_CONFIRMATION_DLG_FRAG_TAG"));

										// When an exit or stop confirmation is open and skipping
										// was not requested, this message does nothing: the game
										// is not paused, the service is not stopped and no notice
										// is shown, yet the message is still removed.
										if(!bStopDirectly)
										{
											// The earlier paused state is read before pauseGame
											// and passed to the notice as "true" or "false".
											boolean bPrevPaused = GameEngine.getInstance().isPausedGame();

											//show message that the game will end
											GameEngine.getInstance().pauseGame();

											MultiPlayerServiceFacade.StopServiceProperly(((PanApplication)act.getApplicationContext()).getCurrentActivity(), false);
											GameEngine.getInstance().startGameSinglePlayer();

											ConfirmationDialog confirmationDlg = ConfirmationDialog.CreateMonit("", uiMessage.Data, Constants.Ids.UIMESSAGE_GAME_END_DLG_FRAG_ID, String.valueOf(bPrevPaused));
											confirmationDlg.setCancelable(false);
											ShowDialog(act, confirmationDlg, "UIMESSAGE_GAME_END_DLG_FRAG_TAG");
										}
									}
								}
							}
							break;
						default:
							break;
					}

					uiMessage = null;

					// The bound service is looked up again rather than reusing service. If none is
					// bound, the loop ends and the current message stays in the queue.
					if (MultiPlayerServiceFacade.GetBoundService() != null) {
						MultiPlayerServiceFacade.GetBoundService().getUIMessagesQueue().removeFirstUIMessage();
						uiMessage = MultiPlayerServiceFacade.GetBoundService().getUIMessagesQueue().getFirstUIMessage();
					}
				}
			}
		}
	}

	/**
	 * Only one pending notice is held at a time, and a later one replaces one that has not yet
	 * been shown.
	 */
	private static ConfirmationDialog _dialog  = null;
	private static String _dialogTag = "";

	private static void ShowDialog(Activity activity, ConfirmationDialog dialog, String dialogTag) {
		_dialog = dialog;
		_dialogTag = dialogTag;
		// Once the activity has saved its state, showing a DialogFragment would commit a fragment
		// transaction too late, so the dialog waits for ProcessRemainingDialog.
		if(!((MainActivity)activity).isSavedStateAlready()) {
			ProcessRemainingDialog(activity);
		}
	}

	public static void ProcessRemainingDialog(Activity activity) {
		// An empty tag means nothing is pending. After showing, both fields are cleared so the
		// same dialog is never shown twice.
		if(_dialog != null && _dialogTag.length() > 0) {
			_dialog.show(activity.getFragmentManager(), _dialogTag);
			_dialog = null;
			_dialogTag = "";
		}
	}
}
