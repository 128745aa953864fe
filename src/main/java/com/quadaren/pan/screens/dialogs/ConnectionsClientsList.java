/*
 * Wires the client rows of the connections screen to a DragListView and fills them from the bound
 * multiplayer service. refreshList reads the host processor's clients as JSON, and clearList uses
 * an empty list. Both hold the adapter's lock while updateClientsListView turns each
 * ServiceUserItem into a TabHostItem and hands the result to the adapter's setData. After a drag,
 * the new row order goes to the host processor as a list of addresses. ClientDragItem copies a
 * row's look into the floating view shown while dragging.
 */
package com.quadaren.pan.screens.dialogs;

import android.content.Context;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.util.Pair;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.quadaren.pan.R;
import com.quadaren.pan.misc.JsonHelper;
import com.quadaren.pan.misc.Settings;
import com.quadaren.pan.misc.SoundsHelper;
import com.quadaren.pan.misc.Tools;
import com.quadaren.pan.models.TabHostItem;
import com.quadaren.pan.multiplayer.MultiPlayerService;
import com.quadaren.pan.multiplayer.MultiPlayerServiceFacade;
import com.quadaren.pan.multiplayer.model.ServiceUserItem;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.List;

public class ConnectionsClientsList 
{
	private TextView 					_tvNoClients;
	private DragListView 			    _listView;

	public ConnectionsClientsList(View view, ConnectionsClientsAdapter.ICallback callback)
	{
		ConnectionsClientsAdapter listAdapter =new ConnectionsClientsAdapter(new ArrayList<Pair<Long, TabHostItem>>(), R.layout.dialog_connections_row_client, R.id.host_client_dragger, callback, view.getContext());
		
		_tvNoClients=(TextView)view.findViewById(R.id.connections_no_clients);
		
    	_listView =(DragListView)view.findViewById(R.id.connections_listview_clients);
        _listView.setCustomDragItem(new ClientDragItem(view.getContext(), R.layout.dialog_connections_row_client));
        _listView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        _listView.setAdapter(listAdapter, true);
        _listView.setCanDragHorizontally(false);
        
        _listView.setDragListListener(new DragListView.DragListListener() 
        {

			@Override
			public void onItemDragStarted(int position) 
			{
			}

			@Override
			public void onItemDragEnded(int fromPosition, int toPosition)
			{
		    	List<String> addresses =new ArrayList<String>();
		    	// Collects every row's address in list order and passes the whole sequence, not
		    	// just the moved row, to setClientsOrder. Nothing is sent when no service is
		    	// bound.
		    	List<Pair<Long, TabHostItem>> list =_listView.getAdapter().getItemList();

		    	for(Pair<Long, TabHostItem> item : list)
		    		addresses.add(item.second.Address);

		    	MultiPlayerService multiPlayerService =MultiPlayerServiceFacade.GetBoundService();
    			if(multiPlayerService!=null)
    				multiPlayerService.getHostProcessor().setClientsOrder(addresses);
			}

			@Override
			public void onItemDragging(int itemPosition, float x, float y) 
			{	
			}
        	
        });
	}
	
	public void setEnabled(boolean enabled)
	{
		_listView.setEnabled(enabled);
		_listView.setClickable(enabled);
	}
	
	public void setVisibility(boolean visible)
	{
		_listView.setVisibility(visible ? View.VISIBLE : View.GONE);
		
		// Hiding the list also hides the no-clients label. Showing it leaves the label to the next
		// update, which decides it from the client count.
		if(!visible)
			_tvNoClients.setVisibility(View.GONE);
	}

	public boolean getVisibility()
	{
		return _listView.getVisibility()==View.VISIBLE;
	}
	
	public void clearList()
	{
		ConnectionsClientsAdapter cca=(ConnectionsClientsAdapter)_listView.getAdapter();
		synchronized(cca.getLocker())
		{
			List<ServiceUserItem> clients =new ArrayList<ServiceUserItem>();
			// An empty list makes setData remove every row, and the label is hidden because the
			// count is not 2.
			updateClientsListView(clients);
		}
	}
	
    public void refreshList()
    {
    	Tools.LogDebug("ConnectionsTabHost - refreshTab!");

    	ConnectionsClientsAdapter cca=(ConnectionsClientsAdapter)_listView.getAdapter();
    	synchronized(cca.getLocker())
    	{
	    	List<ServiceUserItem> clients;
	    	MultiPlayerService multiPlayerService =MultiPlayerServiceFacade.GetBoundService();
	
			if(multiPlayerService!=null)
				clients =JsonHelper.FromJson(multiPlayerService.getHostProcessor().getClients(), new TypeToken<List<ServiceUserItem>>() {});
			else
				clients =new ArrayList<ServiceUserItem>();
			
			updateClientsListView(clients);
    	}
    }
	
	public boolean canStartButtonExecute()
	{
		// True only when this device is bound as Host and at least one selected row is a network
		// client; selected CPU rows alone do not count. For example, one selected CPU row plus an
		// unselected client gives false.
		if(MultiPlayerServiceFacade.GetBoundService()!=null &&
		   MultiPlayerServiceFacade.GetBoundService().getRole()==MultiPlayerService.ERole.Host
		)
		{
			List<Pair<Long, TabHostItem>> netPlayers =((ConnectionsClientsAdapter)_listView.getAdapter()).getItemList();
	    	for(int i=0; i<netPlayers.size(); ++i)
	    	{
	    		if(netPlayers.get(i).second.Selected && !netPlayers.get(i).second.IsCPU)
	    			return true;
	    	}
		}
		
		return false;
	}
	
	private void updateClientsListView(List<ServiceUserItem> clients)
	{
		try
		{
			Tools.LogDebug("updateClientsListView - clients size: "+clients.size());
			
			ConnectionsClientsAdapter cca=(ConnectionsClientsAdapter)_listView.getAdapter();
		
			List<TabHostItem> players =new ArrayList<TabHostItem>();
			ServiceUserItem client;
			
			for(int i=0; i<clients.size(); ++i)
			{
	        	client =clients.get(i);
	        	
	        	// Every item is stamped with the local multiplayer version, and CPU rows get the
	        	// CPU icon.
	        	players.add(
	        		new TabHostItem(
	        			client.Selected, 
	        			(client.IsCPU ? R.drawable.connections_type_cpu : R.drawable.connections_type_server),
	        			client.PlayerName, 
	        			client.Address,
	        			client.IsCPU,
	        			Settings.getInstance().getMultiplayerVersion()
					)
	        	);
			}
	        
	        // The sound plays only when setData appended a row and the incoming list has more than
	        // two players.
	        if(cca.setData(players))
	        {
	        	//New item added => play sound
	        	if(players.size()>2)
	        		SoundsHelper.play(_listView.getContext(), SoundsHelper.ESounds.CONN_NEW_ROW);
	        }
		}
		catch(Exception ex)
		{
	        // Failures are logged and not rethrown, and the label below is still updated.
	        Tools.Log("updateClientsListView - ex: "+ex.toString());
		}

        // The label shows only when exactly two clients arrived and the list itself is visible.
        _tvNoClients.setVisibility(clients.size()==2 && getVisibility() ? View.VISIBLE : View.GONE);
	}
	
	//--------------
	
	private static class ClientDragItem extends DragItem
	{
        public ClientDragItem(Context context, int layoutId)
        {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView)
        {
        	// Copies the checkbox state, visibility and enabled flag so the floating view looks
        	// like the row being dragged.
        	CheckBox cb_selectedCV= (CheckBox)	clickedView.findViewById(R.id.row_client_selected);
        	CheckBox cb_selectedDV= (CheckBox)	dragView.findViewById  (R.id.row_client_selected);

        	cb_selectedDV.setChecked(cb_selectedCV.isChecked());
        	cb_selectedDV.setVisibility(cb_selectedCV.getVisibility());
        	cb_selectedDV.setEnabled(cb_selectedCV.isEnabled());
        	
        	ImageView iv_connTypeCV= (ImageView)	clickedView.findViewById(R.id.row_client_conn_type);
        	ImageView iv_connTypeDV= (ImageView)	dragView.findViewById  (R.id.row_client_conn_type);

        	// Builds a new drawable from the constant state so the drag view does not share the
        	// row's drawable instance.
        	iv_connTypeDV.setImageDrawable(iv_connTypeCV.getDrawable().getConstantState().newDrawable());
        	
        	TextView et_nameCV= (TextView)	clickedView.findViewById(R.id.row_client_name);
        	TextView et_nameDV= (TextView)	dragView.findViewById  (R.id.row_client_name);

        	et_nameDV.setText(et_nameCV.getText());
        	
        	TextView et_addressCV= (TextView)	clickedView.findViewById(R.id.row_client_address);
        	TextView et_addressDV= (TextView)	dragView.findViewById  (R.id.row_client_address);

        	et_addressDV.setVisibility(et_addressCV.getVisibility());
        	et_addressDV.setText(et_addressCV.getText());
            
         	View ll_rowCV   =clickedView.findViewById(R.id.row_client);
            // Reads the position tag set in onBindViewHolder; passing dragging as true gives the
            // drag view the selected-row background.
            int position		    =(Integer)	ll_rowCV.getTag();
            ConnectionsClientsAdapter.SetRowVisuals(dragView, position, true);

        }
    }

}
