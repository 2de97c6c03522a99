/*
 * HashMap-backed FoResponseI; FoService puts its result list under the key "ArrayList", and an
 * unset key reads as null.
 */
package com.valbetro.qo.fo;

import java.util.HashMap;

public class FoResponse implements FoResponseI {
	HashMap parameters = new HashMap();

	public Object getParameter(String name) {
		return parameters.get(name);
	}

	public void setParameter(String name, Object value) {
		parameters.put(name, value);
	}
}
