/*
 * Prints false and exits.
 */
package com.valbetro.core.rmd.mq.impl;

public class test { 

	public static void main(String args[])throws Exception{
		System.out.println(false);
	}
}
