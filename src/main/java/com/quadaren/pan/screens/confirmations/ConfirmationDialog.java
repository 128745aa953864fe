/*
 * Builds a yes/no or single-OK confirmation dialog and reports the tapped button to the hosting
 * activity through IDialogFragmentCallback. The static Create methods pack title, message, id and
 * an optional data string into the fragment arguments. onCreateDialog unpacks them into _id and
 * _data, which the button listeners read when clicked. A dialog made by CreateMonit carries an
 * extra flag and shows only a positive button labelled OK. The result is Boolean true or false
 * when data is empty or null, and otherwise the data prefixed with "T" or "F".
 */
package com.quadaren.pan.screens.confirmations;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.quadaren.pan.MainActivity;
import com.quadaren.pan.R;
import com.quadaren.pan.screens.IDialogFragmentCallback;

public class ConfirmationDialog extends DialogFragment
{
	private static final String BUNDLE_TITLE	="title";
	private static final String BUNDLE_MESSAGE	="message";
	private static final String BUNDLE_ID		="id";
	private static final String BUNDLE_DATA		="data";
	private static final String BUNDLE_MONIT	="monit";
	
	/**
	 * Filled from the arguments in onCreateDialog; it stays -1 if the id key is absent.
	 */
	private int 	 _id			=-1;
	private String	 _data			="";
	
	public static ConfirmationDialog Create(String title, String message, int id)
	{
		return Create(title, message, id, "");
	}
	
	public static ConfirmationDialog Create(String title, String message, int id, String data)
	{
		ConfirmationDialog dlg = new ConfirmationDialog();
		Bundle bundle = new Bundle();
		bundle.putString(BUNDLE_TITLE, title);
		bundle.putString(BUNDLE_MESSAGE, message);
		bundle.putInt(BUNDLE_ID, id);
		bundle.putString(BUNDLE_DATA, data);
		dlg.setArguments(bundle);
		return dlg;
	}
	
	public static ConfirmationDialog CreateMonit(String title, String message, int id)
	{
		return CreateMonit(title, message, id, "");
	}

	/**
	 * Only the presence of the monit key is checked later, so the stored 0 carries no meaning of
	 * its own.
	 */
	public static ConfirmationDialog CreateMonit(String title, String message, int id, String data)
	{
		ConfirmationDialog dlg = ConfirmationDialog.Create(title, message, id, data);
		Bundle bundle =dlg.getArguments();
		bundle.putInt(BUNDLE_MONIT, 0);
		dlg.setArguments(bundle);
		return dlg;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);

        // Keeps the fragment instance, with _id and _data, across activity recreation.
        setRetainInstance(true); 
    }

	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		MainActivity.BannerAdsBackgroundVisibility(getActivity(), false);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		Bundle bundle =getArguments();
		
		if(bundle.containsKey(BUNDLE_ID))
		{
			_id =bundle.getInt(BUNDLE_ID);
		}
		
		if(bundle.containsKey(BUNDLE_DATA))
		{
			_data =bundle.getString(BUNDLE_DATA);
		}
		
		boolean monit =bundle.containsKey(BUNDLE_MONIT);
		String title  =bundle.getString(BUNDLE_TITLE);
		String message=bundle.getString(BUNDLE_MESSAGE);
		 
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(title);
		builder.setMessage(message);

		// The hosting activity must implement IDialogFragmentCallback, or the cast in the
		// listeners throws ClassCastException. Example: data "7" sends "T7" here and "F7" from the
		// negative button.
		builder.setPositiveButton((monit ? R.string.common_ok : R.string.common_yes), new DialogInterface.OnClickListener()
        {

			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				Object result =true;
				if(_data!=null && _data.length()>0)
					result ="T"+_data;
					
				((IDialogFragmentCallback)getActivity()).onDialogFragmentResult(_id, result);
			}
        	
        });
		
		// Without the monit key the dialog also gets a No button, so a plain confirmation always
		// offers two answers.
		if(!monit)
		{
			builder.setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener()
	        {
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					Object result =false;
					if(_data!=null && _data.length()>0)
						result ="F"+_data;

					((IDialogFragmentCallback)getActivity()).onDialogFragmentResult(_id, result);
				}
	        	
	        });
		}
		
		return builder.create();
	}
	
	@Override
	public void onDestroyView() 
	{
		Dialog dialog =getDialog();

		// A retained dialog would otherwise send its dismiss message when the view is torn down on
		// a configuration change and close itself; clearing it keeps the dialog open.
		if ((dialog != null) && getRetainInstance())
			dialog.setDismissMessage(null);

		super.onDestroyView();
	}

}
