/*
 * Lists the health states a name-server check can report.
 */
package cern.dip.nsmon;

public enum DnsStatusEnum { 
        NOMINAL, 
        UNREACHABLE, 
        UNRESPONSIVE, 
        ERROR
}
