/*
 * Writes the first six characters of a fixed string to tt.txt in the working directory, reads the
 * first line back and prints it through Debug.print2. Any exception prints its message to standard
 * output.
 */
package com.valbetro.sale.impl;

import com.valbetro.qo.util.Debug;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;

public class test {

public static void main(String a[]){
    try{
        FileOutputStream fos=new FileOutputStream("tt.txt");
        OutputStreamWriter osr=new OutputStreamWriter(fos);
        osr.write("tyuwwwwwww",0,6);
        osr.close();
        fos.close();
        FileReader isr=new FileReader("tt.txt");
        BufferedReader reader=new BufferedReader(isr);
        String s=reader.readLine();
        reader.close();
        Debug.print2("s="+s);
    }catch(Exception e){
        System.out.println("e="+e.getMessage());
    }

  }
}
