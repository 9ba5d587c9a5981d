package com.pelvaro.wing.core.xmlclient.socketpool;

/**
 * Per-key counters kept by SocketPoolManager. out and pooled change by the deltas the pool
 * reports.
 */
class SocketPoolRecord {
    //Number of sockets that have been sent out into the user domain
    int out = 0;
    //Number of sockets that are in the pool waiting to be used
    int pooled = 0;
    //Storage for accumulating out sockets when averaging
    int accum_out = 0;
    //Storage for accumulating the ratio of out to all known sockets
    double accum_ratio = 0;
    //Number of passes that have up until now been made on this key
    int passCount = 0;
}
