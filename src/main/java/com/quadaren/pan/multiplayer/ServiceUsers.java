/*
 * Owns the one user list shared by the multiplayer code. getUsers returns the live list, and
 * callers lock on that list themselves, as the methods here do. The list can be reordered to match
 * a given sequence of addresses, or reset to hold only two CPU robots.
 */
package com.quadaren.pan.multiplayer;

import com.quadaren.pan.misc.Tools;
import com.quadaren.pan.multiplayer.model.ServiceUserItem;

import java.util.ArrayList;
import java.util.List;

public class ServiceUsers {
	
	private String _robotName1 = "";
	private String _robotName2 = "";

	private final List<ServiceUserItem> _users = new ArrayList<ServiceUserItem>();

	public ServiceUsers(String robot1Name, String robot2Name) {
		_robotName1 = robot1Name;
	    _robotName2 = robot2Name;
	}

	public List<ServiceUserItem> getUsers() {
		return _users;
	}	

	/**
	 * Listed addresses come first, in the given order, followed by the unlisted users in their
	 * current order. Unknown addresses are skipped. For example, [A, B, C] with [C, X, A] becomes
	 * [C, A, B].
	 */
	public void applyClientsOrder(List<String> uidList) {
		Tools.LogDebug("ServiceUsers - applyHostsOrder");
		
		synchronized (_users) {
	
			List<ServiceUserItem> tmpUsers = new ArrayList<ServiceUserItem>();
	
			for (String address : uidList) {
				for (ServiceUserItem curItem : _users) {
					if (address.equals(curItem.Address)) {
						tmpUsers.add(curItem);
						break;
					}
				}
			}
	
			for (ServiceUserItem curItem : _users) {
				boolean found = false;
				for (String address : uidList) {
					if (address.equals(curItem.Address)) {
						found = true;
						break;
					}
				}
	
				if (found == false) {
					tmpUsers.add(curItem);
				}
			}
	
			_users.clear();
			for (ServiceUserItem tmpItem : tmpUsers) {
				_users.add(tmpItem);
			}
			
		}
	
	}

	/**
	 * Afterwards the list holds exactly two CPU entries, at addresses "robot1" and "robot2", with
	 * time 0.
	 */
	public void cleanUsersAndAddRobots() {
		Tools.LogDebug("ServiceUsers - cleanUsersAndAddRobots");
		
		synchronized (_users) {
			_users.clear();

			_users.add(new ServiceUserItem(
					"robot1", 
					_robotName1, 
					true,
					0));

			_users.add(new ServiceUserItem(
					"robot2", 
					_robotName2, 
					true,
					0));
		}		
	}

}
