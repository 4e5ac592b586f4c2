/*
 * Builds Retrofit clients for RalfRequest: each call makes a fresh adapter with the given
 * endpoint, Gson conversion, and a connection client whose connect and read timeouts both come
 * from timeoutSeconds.
 */
package net.lanranor.contentmanager;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.HttpURLConnection;

import net.lanranor.BuildConfig;
import retrofit.RestAdapter;
import retrofit.client.Request;
import retrofit.client.UrlConnectionClient;
import retrofit.converter.GsonConverter;

public class RestManager {

	public static RalfRequest createRalfClient(String endpoint, int timeoutSeconds) {
		RestAdapter restAdapter = new RestAdapter.Builder()
				.setEndpoint(endpoint)
				.setClient(new TimeoutClient(timeoutSeconds * 1000))
				.setConverter(new GsonConverter(new Gson()))
				.setLogLevel(BuildConfig.RESTFULL_LOG ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
				.build();

		// Retrofit returns a proxy whose methods send the annotated requests.
		return restAdapter.create(RalfRequest.class);
	}

	private static class TimeoutClient extends UrlConnectionClient {

		private final int mTimeoutMillis;

		TimeoutClient(int timeoutMillis) {
			mTimeoutMillis = timeoutMillis;
		}

		@Override
		protected HttpURLConnection openConnection(Request request) throws IOException {
			// The base client opens the connection for the request; only the timeouts are changed
			// here.
			HttpURLConnection connection = super.openConnection(request);
			// createRalfClient passes seconds times 1000, so 60 gives 60000 ms; the read timeout
			// bounds each wait for data, not the whole request.
			connection.setConnectTimeout(mTimeoutMillis);
			connection.setReadTimeout(mTimeoutMillis);

			return connection;
		}
	}
}
