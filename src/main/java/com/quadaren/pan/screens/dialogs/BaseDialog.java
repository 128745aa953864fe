/*
 * Abstract base for dialog fragments shown full screen with no title bar over a transparent
 * background. Subclasses supply getDialogId and getDialogTag and end the dialog through
 * closeDialog or closeDialogWithResult. Both dismiss the dialog and pass the id and a result to
 * the activity's IDialogFragmentCallback. The fragment is retained across recreation, and
 * alreadySeen tells a subclass whether its state has been saved at least once.
 */
package com.quadaren.pan.screens.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import com.quadaren.pan.MainActivity;
import com.quadaren.pan.misc.Tools;
import com.quadaren.pan.screens.IDialogFragmentCallback;

public abstract class BaseDialog extends DialogFragment
{
	/**
	 * Becomes true in onSaveInstanceState and is restored from the "ALREADY_SEEN" key in onCreate,
	 * so it is false only until the first state save.
	 */
	private boolean _alreadySeen=false;
	protected boolean alreadySeen()
	{
		return _alreadySeen;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{		
		Tools.Log("BaseDialog - onCreate");
		super.onCreate(savedInstanceState);
		
		if(savedInstanceState!=null)
		{
			boolean alreadySeen =savedInstanceState.getBoolean("ALREADY_SEEN", false);
			if(alreadySeen)
			{
				_alreadySeen =true;
			}
		}
		
        setRetainInstance(true); 
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		Tools.Log("BaseDialog - onActivityCreated");
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		Tools.Log("BaseDialog - onCreateDialog");
		Dialog dialog =super.onCreateDialog(savedInstanceState);
		// requestFeature must run before the dialog gets content, hence here, before the dialog is
		// returned and shown.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

    @Override
    public void onStart() {
    	Tools.Log("BaseDialog - onStart");
    	super.onStart();
    	// Runs after super.onStart, which shows the dialog, so the full-screen size and
    	// transparent background apply to the shown window.
    	getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    	getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
    
	@Override
	public void onResume() 
	{
		Tools.Log("BaseDialog - onResume");
		super.onResume();
		
		MainActivity.BannerAdsBackgroundVisibility(getActivity(), false);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		Tools.Log("BaseDialog - onSaveInstanceState");
		super.onSaveInstanceState(outState);		
		
		_alreadySeen =true;
		outState.putBoolean("ALREADY_SEEN", _alreadySeen);
	}

	@Override
	public void onDestroyView() 
	{
		Tools.Log("BaseDialog - onDestroyView");
		Dialog dialog =getDialog();

		// Clearing the dismiss message keeps a retained dialog from closing itself when its view
		// is destroyed on a configuration change.
		if ((dialog != null) && getRetainInstance())
			dialog.setDismissMessage(null);

		super.onDestroyView();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		Tools.Log("BaseDialog - onDismiss");
		super.onDismiss(dialog);
	}
		
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}

	//----------
	
	public abstract int getDialogId();
	
	public abstract String getDialogTag();

	//----------

	public void closeDialogWithResult(Object result)
	{
		// getDialog can be null; the dialog is dismissed only if present, but the callback fires
		// in either case. The activity must implement IDialogFragmentCallback or the cast throws.
		Dialog dlg =this.getDialog();
		if(dlg!=null)
			dlg.dismiss();
		((IDialogFragmentCallback)getActivity()).onDialogFragmentResult(this.getDialogId(), result);
	}

	public void closeDialog()
	{
		Dialog dlg =this.getDialog();
		if(dlg!=null)
			dlg.dismiss();
		((IDialogFragmentCallback)getActivity()).onDialogFragmentResult(this.getDialogId(), null);
	}
	
}
