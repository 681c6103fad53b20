/*
 * Declares an unchecked exception type, nested in a holder class, that carries a message and
 * optionally a cause.
 */
package com.bravaro.zmsetapp;

public class ExceptionSuit {
    
    public static final class ZMInstallerException extends RuntimeException{    
        public ZMInstallerException(String msg){
            super(msg);
        }
        public ZMInstallerException(String msg, Exception e){
            super(msg,e);
        }
        
    }
}
