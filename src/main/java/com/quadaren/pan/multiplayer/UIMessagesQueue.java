/*
 * Keeps pending UI messages in arrival order, with at most one message of each Type at a time.
 * Every operation locks the list, so producers and the consumer can run on different threads.
 */
package com.quadaren.pan.multiplayer;

import com.quadaren.pan.misc.Tools;
import com.quadaren.pan.multiplayer.messages.UIMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds UIMessages that were not delivered to UI yet, checks duplicates
 *
 */
public class UIMessagesQueue {

	private final List<UIMessage> _uiMessages = new ArrayList<UIMessage>();
	
	/**
	 * A message whose Type is already queued is dropped, even if its data differs, so the older
	 * message is kept.
	 */
	public void addUIMessage(UIMessage message) {
		Tools.LogDebug("UIMessagesQueue addUIMessage");
		synchronized (_uiMessages) {
			boolean found = false;
			for (int i=0; i < _uiMessages.size(); i++) {
				if (_uiMessages.get(i).Type == message.Type) {
					found = true;
					break;
				}
			}

            if (found == false) {
                _uiMessages.add(message);
            }
		}
	}
	
	/**
	 * Only looks at the head and returns null when the queue is empty. The caller removes the
	 * message with removeFirstUIMessage after handling it.
	 */
	public UIMessage getFirstUIMessage() {
		synchronized (_uiMessages) {
			return _uiMessages.size() > 0 ? _uiMessages.get(0) : null;
		}
	}
	
	public void removeFirstUIMessage() {
		Tools.LogDebug("UIMessagesQueue removeFirstUIMessage");
		synchronized (_uiMessages) {
			if (_uiMessages.size() > 0) {
				_uiMessages.remove(0);
			}
		}
	}
	
	public void clear() {
		Tools.LogDebug("UIMessagesQueue clear");
		synchronized (_uiMessages) {
			_uiMessages.clear();
		}
	}
}
