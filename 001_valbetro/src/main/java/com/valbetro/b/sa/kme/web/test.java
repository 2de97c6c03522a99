/*
 * Standalone entry point whose main only prints false to standard output.
 */
package com.valbetro.b.sa.kme.web;

public class test 
{

  public static void main(String[] args) throws Exception
  {
    System.out.println(false);

  }
}
