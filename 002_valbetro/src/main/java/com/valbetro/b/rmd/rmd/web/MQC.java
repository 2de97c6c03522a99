// SKELETON: fill in
package com.valbetro.b.rmd.rmd.web;

public class MQC {
	public MQC() {
	}
}
