package com.pelvaro.wing.core.xmlclient.transactions.rade;

/**
   <br>Tracks the version of RADE XML DTD that the
   client protocol components support.<br>
 */
public class RadeDtd
{
    /**
     * The RADE protocol marshaller declares these values as DTD version 1.0.
     */
    public final static int currentRadeVersionMajor   = 1;
    public final static int currentRadeVersionMinor   = 0;
}
