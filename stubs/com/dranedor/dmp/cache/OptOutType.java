/*
 * Stand-in for the company's DMP cache library (com.dranedor.dmp.cache), which no registry
 * serves: only what the DMP producer calls.
 */
package com.dranedor.dmp.cache;

public enum OptOutType {
    global, weve, noOptout
}
