/*
 * Returns a new CtxTransactionTransport when the flag is false; true throws RuntimeException.
 */
package com.pelvaro.wing.core.xmlclient.transactions;

public class TransactionTransportSwitch {
	static TransactionTransport getTransactionTransport(boolean useDotNetTransport) {
		if (useDotNetTransport) {
			throw new RuntimeException(".NET transport not supported on this platform");
		} else {
			return new CtxTransactionTransport();
		}
	}
}
