/*
 * List of rows that copies the given collection's elements into a new ArrayList at construction.
 */
package com.valbetro.qo.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 行的列表
 */
public class AL extends ArrayList {
	public AL(Collection c) {
		super(c);
	}
}
