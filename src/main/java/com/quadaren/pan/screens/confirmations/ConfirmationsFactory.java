/*
 * Static helpers that each create a ConfirmationDialog with an empty title and a fixed fragment id
 * and tag. Each marks the dialog non-cancelable, so back press or an outside touch cannot close
 * it, and shows it on the given FragmentManager.
 */
package com.quadaren.pan.screens.confirmations;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.res.Resources;

import com.quadaren.pan.R;
import com.quadaren.pan.misc.Constants;

public class ConfirmationsFactory 
{
	public static void ShowExitConfirmation(Resources rm, FragmentManager fm)
	{
		// This id is what onDialogFragmentResult receives, together with Boolean true for yes and
		// false for no.
		ConfirmationDialog cd =ConfirmationDialog.Create("", rm.getString(R.string.exit_confirmation), Constants.Ids.EXIT_CONFIRMATION_DLG_FRAG_ID);
		cd.setCancelable(false);
		cd.show(fm, Constants.Ids.EXIT_CONFIRMATION_DLG_FRAG_TAG);
	}

	public static void ShowConsumePurchaseTestingConfirmation(FragmentManager fm)
	{
		//Testing
		ConfirmationDialog cd =ConfirmationDialog.Create("", "consume purchased product?", Constants.Ids.CONSUME_INAPP_DLG_FRAG_ID);
		cd.setCancelable(false);
		cd.show(fm, Constants.Ids.CONSUME_INAPP_DLG_FRAG_TAG);
	}
	
	public static void ShowMultiplayerStopConfirmation(Resources rm, FragmentManager fm, int startChoice)
	{
		// The choice travels as data, so the activity receives "T" or "F" followed by the choice,
		// e.g. 2 gives "T2".
		ConfirmationDialog cd =ConfirmationDialog.Create("", rm.getString(R.string.multiplayer_game_stop_confirmation), 
					Constants.Ids.MULTIPLAYER_STOP_CONFIRMATION_DLG_FRAG_ID, String.valueOf(startChoice));
		cd.setCancelable(false);
		cd.show(fm, Constants.Ids.MULTIPLAYER_STOP_CONFIRMATION_DLG_FRAG_TAG);
	}

	public static void ShowSmartDifficultyConfirmation(Resources rm, DialogFragment df, FragmentManager fm)
	{
		ConfirmationDialog cd =ConfirmationDialog.Create("", rm.getString(R.string.turn_smart_diff_on_question), Constants.Ids.SMART_DIFFLEVEL_CONFIRMATION_DLG_FRAG_ID);
		cd.setCancelable(false);
		// Request code 1 records df as the target fragment; the dialog's buttons still report to
		// the activity.
		cd.setTargetFragment(df, 1);
		cd.show(fm,Constants.Ids.SMART_DIFFLEVEL_CONFIRMATION_DLG_FRAG_TAG);
	}
	
}
