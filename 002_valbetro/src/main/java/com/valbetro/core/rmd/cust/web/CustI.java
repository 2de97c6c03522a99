// SKELETON: fill in
package com.valbetro.core.rmd.cust.web;

public interface CustI {
}
