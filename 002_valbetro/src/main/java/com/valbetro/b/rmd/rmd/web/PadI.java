/*
 * Interface with no methods, so implementers have nothing to provide.
 */
package com.valbetro.b.rmd.rmd.web;

public interface PadI {
}
