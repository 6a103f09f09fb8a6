package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the Play licensing library's caching policy; the stand-in checker keeps no answer.
 */
public class ServerManagedPolicy {

	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
