/*
 * Holds string constants for the SDK; the operator names are the values Settings.operatorOf
 * returns, with Unknown for an absent or unmatched SIM operator.
 */
package com.talrator.common;

public class Consts {
    /**
     * Mobile operators, as Settings.getOperator names them.
     */
    public static class Operators {
        public static final String ChinaMobile = "ChinaMobile";
        public static final String ChinaUnicom = "ChinaUnicom";
        public static final String ChinaTelecom = "ChinaTelecom";
        public static final String Unknown = "Unknown";
    }
}
