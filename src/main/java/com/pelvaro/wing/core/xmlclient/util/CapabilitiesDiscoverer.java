/*
 * Finds which capabilities a service supports and caches them on the service object, so a
 * capabilities transaction runs only until a call stores a list for that service. Later calls
 * return the cached list without contacting the server.
 */
package com.pelvaro.wing.core.xmlclient.util;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.wi.util.Trace;
import com.pelvaro.wing.core.mpssource.MPSService;
import com.pelvaro.wing.core.mpssource.MPSServiceCapabilityType;
import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.transactions.nfuse.CapabilitiesTransaction;
import com.pelvaro.wing.core.xmlclient.types.TransactionStatusException;
import com.pelvaro.wing.core.xmlclient.types.WireException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CapabilitiesDiscoverer {

	private CapabilitiesDiscoverer()
	{
		// no cons
	}

	/**
	 * Server names that parse to no known capability type are dropped. A wire error other than the
	 * two tolerated statuses, or a TransactionStatusException from the transaction, propagates
	 * before setCapabilities runs, so nothing is cached and the next call tries again.
	 */
	public static List discoverCapabilities(MPSService mpsService, IOConfig ioConfig, AccessToken accessToken)
	throws WireException, TransactionStatusException {
		List capabilities = null;
		
		if (mpsService.capabilitiesDiscovered()) {
			capabilities = mpsService.getCapabilities();
		} else {
	
			capabilities = new ArrayList();
			try {
				CapabilitiesTransaction trans = new CapabilitiesTransaction(ioConfig, mpsService, accessToken);
				trans.Transact();
				List serverCapabilities = trans.getCapabilities();
				if (serverCapabilities != null) {
					for(Iterator iter = serverCapabilities.iterator(); iter.hasNext();) {
						String serverCapName = (String)iter.next();
						MPSServiceCapabilityType capType = MPSServiceCapabilityType.parse(serverCapName);
						if (capType != null) 
							capabilities.add(capType);
					}
				}
				
			} catch(WireException e) {
				if (Trace.enabled("Network")) {
					Trace.trace(CapabilitiesDiscoverer.class, "getCapabilities - WireException: " + e.getMessage(), e);
				}
				// On a 405 or bad-request error the service is recorded with no capabilities
				if (!e.isEqual("HttpErrorPacket405") &&
					!e.isEqual("CharlotteErrorBadRequest")) {
					throw e;
				}
			}
			// Stores the list even when empty, so a tolerated error is not retried on later calls.
			mpsService.setCapabilities(capabilities);
		}
		return capabilities;
	}

	/**
	 * Runs the transaction with a null access token.
	 */
	public static List discoverCapabilities(MPSService mpsService, IOConfig ioConfig)
	throws WireException, TransactionStatusException {
		return discoverCapabilities(mpsService, ioConfig, null);
	}

}
