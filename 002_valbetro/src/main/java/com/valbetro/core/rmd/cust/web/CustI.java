/*
 * Empty interface: it adds no methods and serves only as a type.
 */
package com.valbetro.core.rmd.cust.web;

public interface CustI {
}
