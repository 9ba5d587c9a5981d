/*
 * Runs the client calls in the order each one needs: check the user's credentials, list that
 * user's applications, resolve the server address of the first application, then get a session
 * ticket for that address. One IOConfig, one environment and one MPSService are shared by all
 * three transactions and the STA client, and the same access token goes to each step. The address
 * step needs an application name from the list, and the ticket step needs the server address from
 * the address step, so the order can't change.
 */
package com.pelvaro.example;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.authentication.tokens.UserDomainPasswordCredentials;
import com.pelvaro.wing.StaticEnvironmentAdaptor;
import com.pelvaro.wing.config.MPSConnectionConfig;
import com.pelvaro.wing.config.STAGroup;
import com.pelvaro.wing.core.mpssource.MPSService;
import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.STAClientImpl;
import com.pelvaro.wing.core.xmlclient.transactions.NFuseDtd;
import com.pelvaro.wing.core.xmlclient.transactions.nfuse.AddressTransaction;
import com.pelvaro.wing.core.xmlclient.transactions.nfuse.ApplistTransaction;
import com.pelvaro.wing.core.xmlclient.transactions.nfuse.ValidateCredentialsTransaction;
import com.pelvaro.wing.core.xmlclient.types.App;
import com.pelvaro.wing.types.ServiceAddress;
import com.pelvaro.wing.types.ServiceAddressTicket;

import java.util.Arrays;
import java.util.Vector;

/**
 * Uses the library against the stand-ins started by com.pelvaro.stubs.StandIns on their default
 * ports: validates a user, lists their applications, resolves the first one's server address and
 * gets an STA ticket for it.
 */
public class Example {

	/**
	 * Nothing here catches exceptions, so any checked exception from a step ends the program with
	 * a stack trace.
	 */
	public static void main(String[] args) throws Exception {
		StaticEnvironmentAdaptor env = new StaticEnvironmentAdaptor();
		IOConfig io = new IOConfig(10000, 2, false, 0, env);
		MPSService service = new MPSService(new MPSConnectionConfig("http", "127.0.0.1", 8080));
		AccessToken user = new UserDomainPasswordCredentials("alice", "PELVARO", "Alice-pw-1");

		ValidateCredentialsTransaction validate = new ValidateCredentialsTransaction(io, user, service);
		// Runs before the list request, so if it throws, no list is requested.
		validate.Transact();
		System.out.println("Credentials of PELVARO\\alice are valid");

		ApplistTransaction applist = new ApplistTransaction(io, user, service);
		applist.setServerType(NFuseDtd.ServerType_all);
		applist.addClientType(NFuseDtd.ClientType_ica30);
		applist.addDesiredAttribute(NFuseDtd.DesiredDetails_defaults);
		applist.Transact();
		// The Vector is raw, so each element is cast to App when read.
		Vector apps = applist.getAppData();
		for (int i = 0; i < apps.size(); i++) {
			App app = (App) apps.get(i);
			System.out.println("App: " + app.getFriendlyName() + " (" + app.getName() + "), folder "
					+ app.getFolder());
		}
		// This check comes after the printing loop, so an empty list prints only "No applications"
		// and returns before address resolution, which needs an application name.
		if (apps.isEmpty()) {
			System.out.println("No applications");
			return;
		}
		// Only the first listed application is resolved and ticketed; the others are just printed.
		App app = (App) apps.get(0);

		AddressTransaction address = new AddressTransaction(io, service, NFuseDtd.Addresstype_dot_port);
		address.setNameToResolve(app.getName());
		address.setAccessToken(user);
		address.setClientType(NFuseDtd.ClientType_ica30);
		address.Transact();
		System.out.println("Address of " + app.getName() + ": " + address.getServerAddress()
				+ ", SSL relay " + address.getSSLRelayAddress());

		// With false the two STAs are tried in list order, and a failed one is skipped for 60000
		// ms, as STAGroup describes.
		STAGroup stas = new STAGroup(false, Arrays.asList("http://127.0.0.1:8081/scripts/ctxsta.dll",
				"http://127.0.0.1:8082/scripts/ctxsta.dll"), 60000);
		// The SSL relay address can be null, so it is passed on as null rather than wrapped in a
		// ServiceAddress.
		ServiceAddress relay = address.getSSLRelayAddress() == null ? null
				: new ServiceAddress(address.getSSLRelayAddress());
		STAClientImpl staClient = new STAClientImpl(io, env);
		ServiceAddressTicket ticket = staClient.getTicket(stas, new ServiceAddress(address.getServerAddress()),
				null, null, relay, user, app.getName(), true);
		System.out.println("STA ticket: " + ticket.getTicket());
		// This also disposes io.
		staClient.dispose();
	}
}
