package com.nortevia.xecure.ui.crypto;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Objects handed between the core and the screens it starts (callbacks, blocker results). */
public class ActivityData {
	public static Map<String, Object> parameters = Collections.synchronizedMap(new HashMap<String, Object>());
}
