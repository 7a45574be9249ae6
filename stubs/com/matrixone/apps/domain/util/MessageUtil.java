// Stand-in for the platform's message formatter (MessageUtil): a catalog entry for the locale,
// with its {N} arguments filled in.
package com.matrixone.apps.domain.util;

import java.text.MessageFormat;
import java.util.Locale;

import matrix.db.Context;

public class MessageUtil
{
	public static String getMessage(Context context, String objectId, String key, Object[] args, String company, Locale locale, String catalog)
	{
		return MessageFormat.format(EnoviaResourceBundle.getProperty(context, catalog, locale, key), args);
	}
}
