/*
 * A standalone main that only prints false and uses none of the knowledge classes.
 */
package com.valbetro.b.sa.knowledge.impl;

public class test {
	public static void main(String args[]) throws Exception{
		System.out.println(false);
	}
}
