// SKELETON: fill in
package com.valbetro.qo.web;

public class DimBean {
	public DimBean() {
	}
}
