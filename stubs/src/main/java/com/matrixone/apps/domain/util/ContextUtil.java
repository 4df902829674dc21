// Stand-in of the platform: switches a context to the platform's super user and back.
package com.matrixone.apps.domain.util;

import java.util.ArrayDeque;
import java.util.Deque;

import matrix.db.Context;

public class ContextUtil
{
	private static final String SUPER_USER = "superuser";

	// Users the pushed contexts had, last pushed first
	private static final Deque<String> pushedUsers = new ArrayDeque<String>();

	public static void pushContext(Context context)
	{
		pushedUsers.push(context.getUser());
		context.setUser(SUPER_USER);
	}

	public static void popContext(Context context)
	{
		context.setUser(pushedUsers.pop());
	}
}
