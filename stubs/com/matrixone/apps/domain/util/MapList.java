// Stand-in for the platform's list of maps (com.matrixone.apps.domain.util.MapList).
package com.matrixone.apps.domain.util;

import java.util.ArrayList;
import java.util.Map;

public class MapList extends ArrayList<Map<String, Object>>
{
	private static final long serialVersionUID = 1L;
}
