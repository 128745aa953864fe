/*
 * Keeps the rows of a draggable list of multiplayer clients in step with fresh data and draws each
 * row. setData merges incoming items into the existing rows by Address: it updates matches in
 * place, removes rows no longer present and appends new ones with fresh stable ids. Each row's
 * checkbox marks a client as selected. Its click listener writes the choice to the row and to the
 * host processor of the bound multiplayer service, redraws the list and notifies ICallback. Once
 * three rows are selected, unselected rows hide their checkboxes.
 */
package com.quadaren.pan.screens.dialogs;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadaren.pan.R;
import com.quadaren.pan.misc.Settings;
import com.quadaren.pan.models.TabHostItem;
import com.quadaren.pan.multiplayer.MultiPlayerService;
import com.quadaren.pan.multiplayer.MultiPlayerServiceFacade;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Each row is a Pair of a stable id and the item. The id is returned by getUniqueItemId and keeps the
 * drag library tracking rows. Rows are matched to incoming data by Address.
 */
public class ConnectionsClientsAdapter extends DragItemAdapter<Pair<Long, TabHostItem>, ConnectionsClientsAdapter.ViewHolder>
{
    private int mLayoutId =-1;
    private int mGrabHandleId =-1;
    private ICallback mCallback =null;
    private Context mContext =null;
    /**
     * Shared lock: the checkbox listener and ConnectionsClientsList's refreshList and clearList
     * hold it, so a click does not run while setData is reshaping the rows.
     */
    private Object _locker =new Object();
    
    public Object getLocker()
    {
    	return _locker;
    }
    
	public static interface ICallback { void selectionChanged(); }
    
    public ConnectionsClientsAdapter(ArrayList<Pair<Long, TabHostItem>> list, int layoutId, int grabHandleId, ICallback callback, Context context)
    {
    	mContext =context;
        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        setHasStableIds(true);
        setItemList(list);
        mCallback =callback;
    }
    
    public boolean setData(List<TabHostItem> items)
    {
    	List<Pair<Long, TabHostItem>> currList =this.getItemList();    	
    	
    	//Update existing rows, remove the ones missing from the new items
    	int i;
    	// Walks from the end so removing row i does not shift the rows still to be checked. A
    	// match copies the new values into the existing item, keeping its Pair and id.
    	for(i=currList.size()-1; i>=0; --i)
    	{
    		boolean found =false;
    		for(int j=0; j<items.size(); ++j)
    		{
    			if(currList.get(i).second.Address.equals(items.get(j).Address))
    			{
    				currList.get(i).second.copyFrom(items.get(j));
    				found =true;
    				break;
    			}
    		}
    		
    		if(!found)
    			this.removeItem(i);
    	}
    	
    	//Items - Curr => add new
    	boolean newItem =false;
    	
    	for(i=0; i<items.size(); ++i)
    	{
    		boolean found =false;
    		
    		int j=0;
    		for(j=0; j<currList.size(); ++j)
    		{
    			if(items.get(i).Address.equals(currList.get(j).second.Address))
    			{
    				found =true;
    				break;
    			}
    		}
    		
    		if(!found)
    		{
    			// The new id is one above the largest current id, so ids stay unique among rows.
    			// For example, ids 1, 2 and 4 give 5, and an empty list gives 1.
    			long maxValue =0;
    			for(j=0; j<currList.size(); ++j)
    				if(currList.get(j).first>maxValue)
    					maxValue =currList.get(j).first; 
    			
    			this.addItem(this.getItemList().size(), new Pair<Long, TabHostItem>(maxValue+1L, items.get(i)));
    			newItem =true;
    		}
    	}

    	this.notifyDataSetChanged();

    	// True only when at least one row was appended; removals and in-place updates alone return
    	// false.
    	return newItem;
    }
    
    @Override
    public ConnectionsClientsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return new ConnectionsClientsAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ConnectionsClientsAdapter.ViewHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);
        
        TabHostItem item =mItemList.get(position).second;
        // Holders are recycled, so the listener must learn on each bind which row it now stands
        // for.
        holder.myCustomListener.updatePosition(position);
        
        boolean correctVersion =true;
        
        // CPU rows always pass. A network client whose Version differs from the local multiplayer
        // version gets a disabled checkbox and a warning in place of its address.
        if(item.Version!=Settings.getInstance().getMultiplayerVersion()
        	&&
        	!item.IsCPU
		)
        	correctVersion =false;
        
        holder.cb_selected.setChecked(item.Selected);
        holder.cb_selected.setEnabled(correctVersion);

        // With three rows selected, unselected rows hide the checkbox but keep its space, so no
        // fourth can be picked while selected rows can still be cleared.
        if(item.Selected==false && isMaxSelectedReached())
        	holder.cb_selected.setVisibility(View.INVISIBLE);
        else
        	holder.cb_selected.setVisibility(View.VISIBLE);
        
        holder.iv_connType.setImageResource(item.ConnTypeResId);
        
        holder.tv_name.setText(item.Name);
        
        if(item.IsCPU)
        {
        	holder.tv_address.setVisibility(View.GONE);
        }
        else
        {
	        holder.tv_address.setVisibility(View.VISIBLE);
	        holder.tv_address.setText(
	        	correctVersion ? item.Address : mContext.getString(R.string.connections_client_wrong_version)
	        );
        }
        
        SetRowVisuals(holder.ll_row, position, false);
        
        // The position tag is read by the drag view binder when this row starts dragging.
        holder.ll_row.setTag(position);
    }
    
	public boolean isMaxSelectedReached()
	{
		List<Pair<Long, TabHostItem>> clients =getItemList();
		int selectedNumber =0;
		
		for(Pair<Long, TabHostItem> client : clients)
		{
			if(client.second.Selected)
				++selectedNumber;
		}
		
		// Counts selected rows: two selected gives false, three gives true.
		return selectedNumber>=3;
	}

    public static void SetRowVisuals(View v, int position, boolean dragging)
    {
    	v.setBackgroundResource(dragging ? R.drawable.shape_listview_row_selected : R.drawable.shape_listview_row);
    }
    
    @Override
    public long getUniqueItemId(int position)
    {
        return mItemList.get(position).first;
    }

    public class ViewHolder extends DragItemAdapter.ViewHolder
    {
        public LinearLayout ll_row;
        public CheckBox 	cb_selected;
        public ImageView 	iv_connType;
        public TextView  	tv_name;
        public TextView  	tv_address;
        public ClientRowItemListener myCustomListener = new ClientRowItemListener();
        
        public ViewHolder(final View itemView)
        {
            // Dragging starts only from the grab handle view, not from a long press.
            super(itemView, mGrabHandleId, false); //dragOnLongPress=false

            ll_row		=(LinearLayout) itemView.findViewById(R.id.row_client);
            cb_selected=(CheckBox)		itemView.findViewById(R.id.row_client_selected);
            iv_connType=(ImageView)		itemView.findViewById(R.id.row_client_conn_type);
            tv_name	   =(TextView)		itemView.findViewById(R.id.row_client_name);
            tv_address =(TextView)		itemView.findViewById(R.id.row_client_address);
            
            cb_selected.setOnClickListener(myCustomListener);
        }
        
        @Override
        public void onItemClicked(View view)
        {
        }

        @Override
        public boolean onItemLongClicked(View view)
        {
        	// Returning true consumes the long click so it triggers nothing else.
        	return true;
        }

    }
    
    private class ClientRowItemListener implements View.OnClickListener 
    {
		private int position;
		public void updatePosition(int position)
		{
			this.position = position;
		}
		
		@Override
    	public void onClick(View v)
		{
			synchronized(getLocker())
			{
				// The row may have gone since the last bind if setData shrank the list, so stale
				// positions are ignored.
				if(position>=0 && position<getItemList().size())
				{
					CheckBox cb =((CheckBox)v);
					boolean checked =cb.isChecked();
					
					TabHostItem item =getItemList().get(this.position).second;
		    		item.Selected =checked;
		    		
		    		MultiPlayerService multiPlayerService =MultiPlayerServiceFacade.GetBoundService();
		    		if(multiPlayerService!=null)
		    			multiPlayerService.getHostProcessor().setClientConnected(item.Address, checked);
		    		
		    		// Redraws every row, not just this one, because a change can cross the
		    		// three-selected limit and alter checkbox visibility elsewhere.
		    		notifyDataSetChanged();
		    		
		    		mCallback.selectionChanged();
				}
			}
    	}
	}
}
