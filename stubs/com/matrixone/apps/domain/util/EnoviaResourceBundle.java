// Stand-in for the platform's message catalog reader (EnoviaResourceBundle): a catalog is a
// .properties resource on the classpath, looked up for the locale.
package com.matrixone.apps.domain.util;

import java.util.Locale;
import java.util.ResourceBundle;

import matrix.db.Context;

public class EnoviaResourceBundle
{
	public static String getProperty(Context context, String catalog, Locale locale, String key)
	{
		return ResourceBundle.getBundle(catalog, locale).getString(key);
	}
}
