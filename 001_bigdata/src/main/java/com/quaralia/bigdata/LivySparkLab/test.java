/*
 * An entry point whose main accepts arguments and does nothing.
 */
package com.quaralia.bigdata.LivySparkLab;

public class test {

    public static void main(String[] args) throws Exception {
    }
}
