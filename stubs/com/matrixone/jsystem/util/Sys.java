// Stand-in for the platform's system helper (com.matrixone.jsystem.util.Sys).
package com.matrixone.jsystem.util;

public class Sys
{
	public static String getEnv(String name)
	{
		return System.getenv(name);
	}
}
