/*
 * Puts game messages that arrive out of order back in sequence, starting at 0, before passing them
 * on to the shared GameMessagesQueue. A message ahead of the expected number is held in _messages
 * until the gap is filled. The same counter also hands out numbers for outgoing messages.
 */
package com.quadaren.pan.multiplayer;

import com.quadaren.pan.misc.Tools;
import com.quadaren.pan.multiplayer.messages.GameMessage;

import java.util.ArrayList;
import java.util.List;

public class GameMessagesTrackedBuffer {
	private final Object _trackedBufferLocker = new Object();
	private GameMessagesQueue _gameMessagesQueue = null;
	private final List<BufferItem> _messages = new ArrayList<BufferItem>();
	private int _expectedTrackingNumber = 0;

	public GameMessagesTrackedBuffer(GameMessagesQueue gameMessagesQueue) {
		_gameMessagesQueue = gameMessagesQueue;
	}
	
	public void addGameMessage(int seqNumber, GameMessage msg) {
		synchronized(_trackedBufferLocker) {
			// For example, with 2 expected and 4 and 3 buffered, receiving 2 queues it and expects
			// 3. The scan then queues 3 and expects 4, queues 4 and expects 5, and stops.
			if(seqNumber == _expectedTrackingNumber) {
				_gameMessagesQueue.addGameMessage(msg);
				_expectedTrackingNumber += 1;
				
				boolean found;
				// The scan restarts after each match because the buffer is unordered and removal
				// shifts the later indices.
				do
				{
					found = false;
					for(int i=0; i<_messages.size(); i++) {
						BufferItem item = _messages.get(i);
						if(item.SeqNumber == _expectedTrackingNumber) {
							Tools.Log("[TESTX] **********");
							_gameMessagesQueue.addGameMessage(item.Message);
							_expectedTrackingNumber += 1;
							_messages.remove(i);
							found = true;
							break;
						}
					}
				}
				while(found);
			}
			else if(seqNumber > _expectedTrackingNumber) {
				// A later number is buffered; a duplicate or one already passed is dropped.
				BufferItem newItem = new BufferItem();
				newItem.SeqNumber = seqNumber;
				newItem.Message = msg;
				_messages.add(newItem);
			}
		}
	}
	
	/**
	 * Clears the held messages so that numbering starts again from 0.
	 */
	public void resetSeqNumber() {
		synchronized(_trackedBufferLocker) {
			_expectedTrackingNumber = 0;
			_messages.clear();
		}
	}
	
	/**
	 * Returns the current value and then advances it, sharing the counter used to order incoming
	 * messages.
	 */
	public int getSeqNumberToSend() {
		synchronized(_trackedBufferLocker) {
			int i = _expectedTrackingNumber;
			_expectedTrackingNumber++;
			return i;
		}
	}
	
	public class BufferItem {
		public int SeqNumber;
		public GameMessage Message;
	}
}
