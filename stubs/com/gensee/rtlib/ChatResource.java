/*
 * Stand-in for the live-class SDK's chat resources (its emoticons), which no registry serves.
 * Nothing in this app shows a chat, so there is nothing to load.
 */
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource {

	public static void initChatResource(Context context) {
	}
}
