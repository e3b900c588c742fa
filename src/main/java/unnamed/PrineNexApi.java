/*
 * Talks to the web shop's JSON endpoints and supplies small helpers for tracking links, text
 * checks and network notices. Each endpoint method sets the shared currentActivity, builds its
 * request and goes through postJson or getJson, which send the session cookie, read only a 200
 * body and parse it as a JSON object. The endpoint then checks the "d" member and re-parses it
 * into the object it returns. On failure it returns null or false after posting offlineNotifier or
 * showConnectionError to the UI thread. The session id lives in a global field that each call
 * copies into a fresh builder, and only authenticate and platformSignIn write it back.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.prinenex.android.PrineNexApplication;
import com.prinenex.android.R;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for the web shop API and shared UI notices. Endpoint calls report failure by
 * returning null or false, and where they have an activity they show the offline notice or a
 * connection dialog instead of throwing.
 */
public class PrineNexApi{

	/**
	 * This is the last activity handed to an endpoint method. offlineNotifier reads it when it
	 * runs, so notices go to whichever activity was set most recently.
	 */
	public static Activity currentActivity = null;

	/**
	 * Gets a human-readable carrier name
	 * @param input The carrier code
	 * @return Carrier name, or the input if the code is unknown
	 */
	public static String getCarrierName(String input)
	{
		// A switch on a String throws NullPointerException for null, so input must not be null.
		// Unknown codes come back unchanged.
		switch(input)
		{
			// Matching is exact and case-sensitive, so "aml" comes back unchanged while "AML" maps
			// to its name.
			case "AML":
				return "International Airmail";
			case "AMR":
				return "Registered Airmail w/Tracking";
			case "USEXP":
				return "USPS First-Class w/DC";
			case "USHKP":
				return "USPS First-Class w/DC via Hong Kong Post";
			// USSGP has the same name as USEXP, so a name cannot always be mapped back to a single
			// code.
			case "USSGP":
				return "USPS First-Class w/DC";
			case "EMS":
				return "Speedpost Global Express";
			case "DHL":
				return "DHL Express";
			case "SGP":
				return "Singapore Post";
			case "CHP":
				return "Swiss Post";
			case "MYP":
				return "Malaysia Post";
			case "PHP":
				return "Philippines Post";
			case "HKP":
				return "Registered Airmail via Hong Kong Post";
			case "HKSEA":
				return "Hong Kong Post Surface Mail";
			case "SZP":
				return "China Post";
			case "SEP":
				return "Sweden Post";
			case "SFX":
				return "SF-Express";

			// The ePacket codes share the CNP ending. CACNP, AUCNP and USCNP also choose their own
			// tracking pages in buildTrackingUrl.
			case "USCNP":
				return "USPS Express ePacket";
			case "UKCNP":
				return "UK Express ePacket";
			case "CACNP":
				return "Canada Express ePacket";
			case "AUCNP":
				return "Australia/New Zealand Express ePacket";
			case "FRCNP":
				return "France Express ePacket";
			case "RUCNP":
				return "Russia Express ePacket";
			case "DECNP":
				return "Germany Express ePacket";
			case "NOCNP":
				return "Norway Express ePacket";
			case "KRCNP":
				return "South Korea Express ePacket";
			case "SGCNP":
				return "Singapore Express ePacket";
			case "VNCNP":
				return "Vietnam Express ePacket";

			// AUEXP and FUSPS are also carrier codes that buildTrackingUrl checks for.
			case "AUEXP":
				return "Australia Expedited Air";
			case "RUP":
				return "Russian Post Registered Airmail";
			case "NLP":
				return "TNT-PostNL European Registered Airmail";
			case "FUSPS":
				return "USPS Expedited for Battery Products";
			case "UPSX":
				return "UPS (Large Parcels)";
			case "EURX":
				return "European Express";
			case "FEDSP":
				return "FedEx SmartPost";
		}
		return input;
	}

	/**
	 * Checks to see whether the string can be converted to a number
	 * @param str The string to be checked
	 * @return Whether or not it's a number
	 */
	public static boolean isNumeric(String str)
	{
		// Surrounding spaces also make it false; " 12" fails to parse, while "+12" and "-12"
		// succeed.
		boolean toReturn = false;
		try
		{
			// This accepts an optional leading sign and only values in int range, so "2147483648"
			// is not numeric. A null string also ends up false, because Integer.valueOf reports it
			// with NumberFormatException.
			Integer.valueOf(str);
			toReturn = true;
		}
		catch (NumberFormatException ignored)
		{
		}
		return toReturn;
	}

	/**
	 * Looks only at the active network reported by the system connectivity service. A null
	 * NetworkInfo means no active network and counts as unavailable. The call needs the
	 * network-state permission.
	 */
	public static boolean isNetworkAvailable(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// A connection that is still being set up counts as available.
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

	/**
	 * Splits long content into chunks of 4000 characters; the chunks are not logged
	 * @param tag The log tag
	 * @param str The content
	 */
	public static void logInChunks(String tag, String str)
	{
		// Content of 4000 characters or fewer is not split at all.
		if (str.length() > 4000)
		{
			// For 9000 characters this is 2, so the loop runs for i = 0, 1, 2 and covers [0,4000),
			// [4000,8000) and [8000,9000). At exactly 8000 characters the last pass yields an
			// empty tail.
			int chunksCount = str.length() / 4000;     // integer division
			for (int i = 0; i <= chunksCount; i++)
			{
				// max is the exclusive end of chunk i. Once it reaches the length, the tail from
				// 4000 * i to the end is taken instead.
				int max = 4000 * (i + 1);
				if (max >= str.length())
				{
					str.substring(4000 * i);
				}
				else
				{
					str.substring(4000 * i, max);
				}
			}
		}
	}

	/**
	 * Only the system's connectivity state decides this. A network that is connected but cannot
	 * reach the shop still counts as available, so no dialog appears.
	 */
	public static void showNoNetworkDialog(final Context context)
	{
		// The dialog appears only when there is no usable network, and the context must be able to
		// host a dialog.
		if (!isNetworkAvailable(context))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(context.getString(R.string.turn_on_wifi))
					.setTitle(context.getString(R.string.network_unavailable))
					.setCancelable(true)
					.setNegativeButton(context.getString(R.string.close),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									dialog.dismiss();
								}
							})
					.setPositiveButton(context.getString(R.string.wifi_settings),
							new DialogInterface.OnClickListener()
							{
								// AlertDialog buttons dismiss the dialog after their listener
								// runs, so this button needs no dismiss call of its own.
								public void onClick(DialogInterface dialog, int id)
								{
									// Opens the system wireless settings screen from the given
									// context.
									context.startActivity(
											new Intent(Settings.ACTION_WIRELESS_SETTINGS));
								}
							});
			// The dialog is created and shown immediately, so this method must run on the UI
			// thread.
			builder.create().show();
		}
	}

	/**
	 * Tracking Number
	 */
	public static class TrackingNumber {

		/**
		 * Normalised form of a tracking number. Null input leaves text null and length 0, and both
		 * match methods then return false.
		 */
		public String text = null;
		public int length = 0;

		/**
		 * Trimming first keeps surrounding spaces out of length: " 1z999 " gives text "1Z999" and
		 * length 5.
		 */
		public TrackingNumber(String input) {
			if (input == null) {
				return;
			}
			input = input.trim();
			// Upper-casing lets suffix and prefix checks such as "HK" match lower-case input.
			// Locale.US keeps the result independent of the device locale; a Turkish locale, for
			// example, would turn "i" into a dotted capital.
			input = input.toUpperCase(Locale.US);
			text = input;
			length = text.length();
		}

		/**
		 * Both checks compare against the upper-cased text, so callers must pass upper-case
		 * patterns; "hk" would never match.
		 */
		public boolean endsWith(String str) {
			if (text == null || str == null || !text.endsWith(str)) {
				return false;
			}
			return true;
		}

		public boolean startsWith(String str) {
			if (text == null || str == null || !text.startsWith(str)) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Generates the tracking url from the tracking number and the carrier code
	 */
	public static String buildTrackingUrl(String input, String carrier)
	{

		// Blank input yields an empty string rather than a URL.
		if (input == null || input.trim().length() == 0)
		{
			return "";
		}

		// Matching uses the trimmed, upper-cased form, but every URL below is built from input
		// exactly as given.
		TrackingNumber tracking = new TrackingNumber(input);

		// The checks run in order and the first match wins. A number ending in HK goes to Hong
		// Kong Post whatever the carrier, and the carrier codes below take precedence over the CN
		// suffix test.
		if (tracking.endsWith("HK")) {
			// Example: " ab123456789hk " matches through its upper-cased form and returns here,
			// with the untrimmed input placed in the URL.
			return AppHelper
					.joinUrl(new String[]{"http://app3.hongkongpost.hk/CGI/mt/mtZresult.jsp?tracknbr=", input});
		}

		else if ("AUCNP".equals(carrier)) {
			// The carrier tests call equals on the constant, so a null carrier matches none of
			// them and falls through.
			return AppHelper.joinUrl(new String[]{"http://auspost.com.au/track/track.html?id=", input});
		}
		else if ("CACNP".equals(carrier)) {
			return AppHelper.joinUrl(new String[]{"http://www.canadapost.ca/cpotools/apps/track/personal/findByTrackNumber?execution=e1s1&trackingNumber=", input});
		}
		else if ("USCNP".equals(carrier)) {
			// USCNP gets the same tracking page as the 22- and 23-digit numeric branch below.
			return AppHelper.joinUrl(new String[]{"https://tools.usps.com/go/TrackConfirmAction?qtc_tLabels1=", input});
		}

		else if (tracking.endsWith("CN")) {
			// The CN suffix is tested after those three carrier codes but before AUEXP, so an
			// AUEXP number ending in CN goes to this page instead.
			return AppHelper.joinUrl(new String[]{"http://www.17track.net/en/result/post.shtml?nums=", input});
		}

		else if ("AUEXP".equals(carrier)) {
			// For AUEXP, the EC prefix picks the shop's own tracking page and any other number
			// goes to the expedited carrier page.
			if (tracking.startsWith("EC"))
			{
				return AppHelper.joinUrl(new String[]{"https://support.shophelp.example/tracking/", input});
			}
			else
			{
				return AppHelper.joinUrl(new String[]{"http://auspost.com.au/track/track.html?exp=b&id=", input});
			}
		}

		// This is true only for a non-empty string of decimal digits with at most one leading
		// minus, e.g. "-123". Character.digit also accepts non-ASCII decimal digits.
		boolean onlyDigits = false;
		// The blank-input return above means text is never null or empty here, so the loop always
		// runs.
		if (tracking.text != null && !tracking.text.isEmpty()) {
			onlyDigits = true;
			for (int i = 0; i < tracking.text.length(); i++) {
				// a leading minus sign is allowed when more characters follow
				if (i == 0 && tracking.text.charAt(i) == '-') {
					if (tracking.text.length() == 1) {
						onlyDigits = false;
						break;
					}
					continue;
				}
				// Example: "1234-5" fails at the '-' because only the first position may hold a
				// minus.
				if (Character.digit(tracking.text.charAt(i), 10) < 0) {
					onlyDigits = false;
					break;
				}
			}
		}

		// All-digit numbers that match none of the lengths below, say 12 digits, fall through to
		// the prefix and suffix tests and end on the default URL.
		if (onlyDigits)
		{
			//can be USPS, DHL or FedEx

			//USPS track codes start with 9 and are 22 or 23 characters long
			if (tracking.startsWith("9") && (tracking.length == 22 || tracking.length == 23))
			{
				return AppHelper.joinUrl(new String[]{"https://tools.usps.com/go/TrackConfirmAction?qtc_tLabels1=", input});
			}
			//DHL tracking codes are 10 characters long
			else if (tracking.length == 10)
			{
				// Within the 10-digit case, the 0000 and 9000 prefixes go to the shop's own
				// tracker and all others to the express carrier.
				if (tracking.startsWith("0000") || tracking.startsWith("9000"))
				{
					return AppHelper.joinUrl(new String[]{"https://support.shophelp.example/tracking/", input});
				}
				else
				{
					return AppHelper.joinUrl(new String[]{"http://www.dhl.com.hk/content/hk/en/express/tracking.shtml?brand=DHL&AWB=", input});
				}
			}
			// FedEx
			else if (tracking.length == 15 || tracking.length == 20)
			{
				return AppHelper.joinUrl(new String[]{"https://www.fedex.com/apps/fedextrack/?cntry_code=us&tracknumbers=",input});
			}
		}

		// Reached by non-numeric input and by all-digit input of other lengths. The prefixes are
		// tested before the remaining carrier and suffix tests.
		if (tracking.startsWith("FT"))
		{
			return AppHelper.joinUrl(new String[]{"https://support.shophelp.example/tracking/", input});
		}

		else if (tracking.startsWith("6366XTS"))
		{
			return AppHelper.joinUrl(new String[]{"https://support.shophelp.example/tracking/", input});
		}

		// Ups
		else if (tracking.startsWith("1Z") && tracking.length >= 18)
		{
			// At least 18 characters are required, so a short "1Z" number goes on to the later
			// tests.
			return AppHelper.joinUrl(new String[]{"https://wwwapps.ups.com/WebTracking/track?track.x=Track&trackNums=", input});
		}


		else if ("FUSPS".equals(carrier)) {
			// The carrier code is consulted only after the FT, 6366XTS and 1Z prefix tests, so
			// those prefixes win even for FUSPS.
			return AppHelper.joinUrl(new String[]{"http://webtrack.dhlglobalmail.com/?trackingnumber=", input});
		}

		else if (tracking.endsWith("NL")) {
			// From here on the two-letter suffix tests cannot overlap, so their order among
			// themselves never changes the result.
			return AppHelper.joinUrl(new String[]{"http://www.17track.net/en/result/post.shtml?nums=", input});
		}

		else if (tracking.endsWith("SG")) {
			// Send through shipment tracking
			return AppHelper.joinUrl(new String[]{"https://support.shophelp.example/tracking/", input});
		}
		else if (tracking.endsWith("CH")) {
			return AppHelper.joinUrl(new String[]{"https://www.post.ch/EasyTrack/submitParcelData.do?p_language=en&VTI-GROUP=1&directSearch=false&formattedParcelCodes=", input});
		}

		else if (tracking.endsWith("SE")) {
			return AppHelper.joinUrl(new String[]{"http://directlinktrackedplus.com/multipletrack-client2.php?lang=en&postal_ref_mode=0&postal_ref_mode=1&postal_ref_no=", input});
		}

		else if (tracking.endsWith("MY")) {
			return AppHelper.joinUrl(new String[]{"https://support.shophelp.example/tracking/", input});
		}

		else if (tracking.endsWith("PH")) {
			return AppHelper.joinUrl(new String[]{"http://tnt.phlpost.gov.ph/index.asp?i=", input});
		}

		// default to this
		return AppHelper.joinUrl(new String[]{"http://www.17track.net/en/result/post.shtml?nums=", input});
	}

	/**
	 * Computes SHA256 and converts the value into base 64
	 * @param hash The salt appended to the data
	 * @param data The data
	 */
	public static String sha256Base64(String hash, String data)
	{
		String hashedData = "";
		try
		{
			// Every Java platform must provide SHA-256 and UTF-8, so the checked exceptions of
			// these calls are not expected in practice.
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// The digest covers data followed by hash in UTF-8. authenticate passes the password
			// as data and the email as hash.
			byte[] dataBytes = (data + hash).getBytes("UTF-8");
			// Example of the layout: data "pw" with hash "a@b" digests the UTF-8 bytes of "pwa@b".
			byte digested[] = md.digest(dataBytes);
			// NO_WRAP keeps the 32-byte digest on one 44-character line with no trailing newline.
			hashedData = Base64.encodeToString(digested, Base64.NO_WRAP);
		}
		catch (Exception ignored)
		{
		}
		// Any failure returns the empty string rather than throwing.
		return hashedData;
	}

	/**
	 * Checks if a string is null or is non-empty and contains only whitespace
	 * @param str The input string
	 * @return Whether or not the string is blank
	 */
	public static boolean isBlank(String str)
	{
		// null counts as blank but an empty string does not. A non-empty string is blank only if
		// every character is whitespace, e.g. " \t".
		if (str != null)
		{
			int strLen = str.length();
			if (strLen > 0)
			{
				for (int i = 0; i < strLen; ++i)
				{
					if (!Character.isWhitespace(str.charAt(i)))
					{
						return false;
					}
				}
			}
			else
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Invoke POST method on given URL with optional POST parameters
	 *
	 * @param url            URL to invoke the POST method on
	 * @param jsonObjectSend The optional JSON body
	 * @param session        Session ID, replaced by the one the server returns
	 * @return The resulting JSON object
	 * @throws IOException   Exception while connecting
	 * @throws JSONException JSON Exception
	 */
	public static JSONObject postJson(String url, JSONObject jsonObjectSend, StringBuilder session)
			throws IOException, JSONException
	{
		// Without a caller's builder, the session cookie the server returns has nowhere to go and
		// is dropped.
		if (session == null)
		{
			session = new StringBuilder();
		}
		// A malformed address throws MalformedURLException, which is an IOException, before any
		// connection exists.
		URL obj = new URL(url);

		// openConnection only creates the connection object; nothing goes over the network until
		// connect.
		HttpURLConnection con = (HttpURLConnection) obj.openConnection();

		try
		{
			// Host is a restricted header in the JDK's HttpURLConnection. This property is set
			// before the Host override below so that implementations which honour it will send
			// that header.
			System.setProperty("sun.net.http.allowRestrictedHeaders", "true");

			con.setRequestProperty("Host", "www.webshop.example");
			con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			// This is 28 days in seconds: 60 * 60 * 24 * 28 = 2,419,200.
			con.addRequestProperty("Cache-Control", "max-stale=" + (60 * 60 * 24 * 28));
			con.setRequestMethod("POST");
			// Output must be enabled for getOutputStream to accept a body. All request properties
			// are set before connect because they cannot change afterwards.
			con.setDoOutput(true);
			con.setUseCaches(true);
			// Connect and read each time out after 10 seconds, which reaches the caller as
			// IOException.
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			// Whatever the builder holds is sent as the session id, so callers fill it before the
			// call.
			con.setRequestProperty("Cookie", "ASP.NET_SessionId=" + session.toString() + "; path=/; domain=.webshop.example");

			// The body is written after connect, and getResponseCode then completes the request.
			// When no JSON is given, the POST goes out with no body.
			con.connect();

			if (jsonObjectSend != null)
			{
				String logSend = jsonObjectSend.toString();

				// OutputStreamWriter uses the platform default charset, which on Android is UTF-8
				// and so matches the Content-Type header.
				OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream());
				out.write(jsonObjectSend.toString());
				// Closing the writer flushes it and closes the request stream, so the whole body
				// is sent before the response is read.
				out.close();
			}

			// This waits for the status line and is where a read timeout usually surfaces as
			// IOException.
			int responseCode = con.getResponseCode();

			//read result
			StringBuilder response = new StringBuilder();
			// Only a 200 body is read. Any other status leaves the response empty, so the method
			// returns null rather than throwing.
			if (responseCode == 200)
			{
				// Lines are decoded as UTF-8 whatever charset the server declares.
				BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
				String inputLine;
				while ((inputLine = in.readLine()) != null)
				{
					// Lines are rejoined with "\n", which JSON parsing treats as whitespace.
					response.append(inputLine);
					response.append("\n");
				}
				in.close();
				logInChunks("RX", response.toString());

			}
			else
			{
				String responseMessage = con.getResponseMessage();
			}

			// For a non-200 status this is the empty string, which leads to a null return after
			// the cookie step.
			String ret = response.toString();

			// keep the session cookie
			List<String> cookies = con.getHeaderFields().get("Set-Cookie");
			// Only the first cookie containing the session name is used.
			if (cookies != null)
			{
				for (String cookie : cookies)
				{
					if (cookie.contains("ASP.NET_SessionId"))
					{
						// This takes the text between the first '=' and the first ';'. For
						// example, "ASP.NET_SessionId=abc123; path=/; HttpOnly" gives "abc123", so
						// the cookie is expected to carry at least one attribute after the value.
						String cookieVal = cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf(';'));

						// The id is replaced in place so the caller's builder carries the new
						// value after the call.
						session.delete(0, session.length());
						session.append(cookieVal);
						break;
					}
				}
			}

			JSONObject jo = null;
			// An empty body yields null. A non-empty body that is not a JSON object throws
			// JSONException.
			if (ret.length() > 0)
			{
				jo = new JSONObject(ret);
			}

			return jo;

		}
		finally
		{
			// This runs on every path, including after exceptions.
			con.disconnect();
		}
	}

	/**
	 * Posts a one-button apology dialog to the activity's UI thread and returns at once. A null
	 * activity fails here with NullPointerException, which the callers' surrounding try blocks
	 * catch.
	 */
	public static void showConnectionError(Activity activity)
	{
		// Callers run on worker threads, so the dialog is built and shown on the UI thread.
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);

					dlgAlert.setTitle(activity.getString(R.string.our_apologies));
					dlgAlert.setMessage(activity.getString(R.string.connection_error));
					dlgAlert.setPositiveButton(activity.getString(R.string.close),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
								}
							});
					AlertDialog dialog = dlgAlert.create();
					dialog.show();
				}
				catch (Exception e)
				{
					// The activity is gone, so the dialog is dropped, as the callers expect.
				}
			}
		});
	}

	/**
	 * Must run on the UI thread, which is why callers post it with runOnUiThread. With a network
	 * present the failure is shown as a network error; without one it is shown as offline mode.
	 * The current activity's layout must contain R.id.coordinatorLayout.
	 */
	public static Runnable offlineNotifier = new Runnable()
	{
		public void run()
		{
			if (currentActivity != null)
			{
				// A server-side failure while online gets a short notice; the offline notice gets
				// a long one.
				if (isNetworkAvailable(currentActivity))
				{
					Snackbar.make(currentActivity.findViewById(R.id.coordinatorLayout),
							currentActivity.getString(R.string.network_error), Snackbar.LENGTH_SHORT)
							.show();
				}
				else
				{
					Snackbar.make(currentActivity.findViewById(R.id.coordinatorLayout),
							currentActivity.getString(R.string.offline_mode_notice), Snackbar.LENGTH_LONG)
							.show();
				}
			}
		}
	};

	/**
	 * Invoke GET method on given URL with optional GET parameters
	 *
	 * @param url               URL to invoke the GET method on
	 * @param expirationInHours number of hours the data can be stale for to be used
	 * @param params            The optional parameters
	 * @return The resulting JSON object
	 * @throws IOException   Exception while connecting
	 * @throws JSONException JSON Exception
	 */
	public static JSONObject getJson(String url, int expirationInHours, List<Pair<String, String>> params)
			throws IOException, JSONException
	{

		// The base URL is kept as given and the encoded pairs are appended to it.
		StringBuilder requestUrl = new StringBuilder(url);

		String queryUrl = "";

		// Each kept pair is written as "&key=value", e.g. ("SearchKeywords", "usb cable") becomes
		// "&SearchKeywords=usb+cable". Every URL passed in here already carries a "?" query.
		if (params != null && params.size() != 0)
		{
			StringBuilder bld = new StringBuilder();
			for (Pair<String, String> pair : params)
			{
				// Pairs with a blank key are dropped. A null value still sends the key, with
				// nothing after '='.
				if (isBlank(pair.first))
				{
					continue;
				}

				bld.append("&");
				// URLEncoder uses form encoding: a space becomes '+', and '&' or '=' inside a key
				// or value are escaped, so they cannot split the query.
				bld.append(URLEncoder.encode(pair.first, "UTF-8"));
				bld.append("=");
				if (pair.second != null)
				{
					bld.append(URLEncoder.encode(pair.second, "UTF-8"));
				}
			}
			queryUrl = bld.toString();
		}
		// Example: pairs ("a", "1") and ("b", null) turn base into base + "&a=1&b=". With no
		// pairs, the base is used unchanged.
		url = requestUrl.append(queryUrl).toString();

		URL obj = new URL(url);

		HttpURLConnection con = (HttpURLConnection) obj.openConnection();

		try
		{
			System.setProperty("sun.net.http.allowRestrictedHeaders", "true");

			con.setRequestProperty("Host", "www.webshop.example");
			con.setRequestProperty("Content-Type", "text/html; charset=utf-8");
			// Hours are converted to seconds, e.g. 3 hours gives max-stale=10800.
			con.addRequestProperty("Cache-Control", "max-stale=" + expirationInHours * 60 * 60);
			con.addRequestProperty("x-ftapp", "true");

			con.setRequestMethod("GET");
			// A GET carries no body, so output stays off.
			con.setDoOutput(false);
			con.setUseCaches(true);
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			con.connect();


			int responseCode = con.getResponseCode();

			//read result
			StringBuilder response = new StringBuilder();
			// As in postJson, only a 200 body is read, and an empty body returns null.
			if (responseCode == 200)
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
				String inputLine;
				while ((inputLine = in.readLine()) != null)
				{
					response.append(inputLine);
					response.append("\n");
				}
				in.close();
				logInChunks("RX", response.toString());

			}
			else
			{
				String responseMessage = con.getResponseMessage();
			}

			JSONObject jo = null;
			String ret = response.toString();
			if (ret.length() > 0)
			{
				jo = new JSONObject(ret);
			}

			return jo;


		}
		finally
		{
			con.disconnect();
		}
	}

	/**
	 * Invoke POST method on GetShoppingCart
	 *
	 * @param context the activity or fragment context using this call
	 * @return The resulting JSON object
	 */
	public static JSONObject getShoppingCart(Context context)
	{
		// Only an Activity replaces currentActivity; any other context leaves the previous one in
		// place.
		if (context instanceof Activity)
		{
			currentActivity = (Activity) context;
		}

		StringBuilder session = new StringBuilder();

		JSONObject jObject;
		try
		{
			// The stored global session id is sent. The id the server returns stays in this local
			// builder and is not stored globally.
			jObject = postJson("https://www.webshop.example/support/ws/Apps.asmx/GetShoppingCart", null, session.append(PrineNexApplication.session));
		}
		catch (Exception ex)
		{
			// Network errors, timeouts and a non-object body all land here, because postJson
			// throws for each of them.
			ex.printStackTrace();
			if (currentActivity != null)
			{
				// The notice goes to whichever activity is current, which can be one from an
				// earlier call when context is not an Activity.
				currentActivity.runOnUiThread(offlineNotifier);
			}
			return null;
		}

		// postJson returns null for a non-200 status or an empty 200 body.
		if (jObject == null)
		{
			// Building or showing the dialog can fail for a context that cannot host one. That
			// failure is ignored and null is still returned. Only an activity can show it, on its
			// UI thread.
			if (context instanceof Activity)
			{
				((Activity) context).runOnUiThread(new Runnable()
				{
					public void run()
					{
						try
						{
							AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
							// Unlike the other endpoints, this dialog uses fixed English text
							// rather than string resources.
							dlgAlert.setTitle("Our apologies");
							dlgAlert.setMessage(
									"An error has occurred. It has been logged and will be fixed shortly. " +
											"Please visit http://support.shophelp.example/ for support.");
							dlgAlert.setPositiveButton("Close",
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.dismiss();
										}
									});
							AlertDialog dialog = dlgAlert.create();
							dialog.show();
						}
						catch (Exception ignored)
						{
						}
					}
				});
			}
			return null;
		}

		try
		{
			// This throws when "d" is missing or is not a JSON object, and the catch turns that
			// into the offline notice and null.
			jObject.getJSONObject("d");

			if (!jObject.has("d") || jObject.getJSONObject("d") == null)
			{
				if (currentActivity != null)
				{
					currentActivity.runOnUiThread(offlineNotifier);
				}
				return null;
			}
		}
		catch (Exception ex)
		{
			if (currentActivity != null)
			{
				currentActivity.runOnUiThread(offlineNotifier);
			}
			return null;
		}

		String json = jObject.toString();

		JSONObject cart;
		try
		{
			// getString gives the JSON text of the "d" object, which is parsed again into a
			// separate object that is returned.
			cart = new JSONObject(jObject.getString("d"));
		}
		catch (JSONException e)
		{
			return null;
		}

		return cart;
	}

	/**
	 * Invoke POST method on GetWishlistNames
	 *
	 * @param activity the activity using this call
	 * @return a string array of wishlist names with the first entry reserved for the unnamed list
	 */
	public static String[] getWishlistNames(Activity activity) throws JSONException
	{

		// The shared field is assigned even when activity is null, so a notice posted later
		// through currentActivity may then find no activity.
		currentActivity = activity;

		// The body is an empty JSON object, so the POST always carries "{}".
		JSONObject jsonObjectSend = new JSONObject();

		JSONObject jObject;
		StringBuilder session = new StringBuilder();
		try
		{
			jObject = postJson("https://www.webshop.example/support/ws/Apps.asmx/GetWishlistNames", jsonObjectSend, session.append(PrineNexApplication.session));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			if (activity != null)
			{
				activity.runOnUiThread(offlineNotifier);
			}
			return null;
		}

		if (jObject == null)
		{
			try
			{
				// The empty catch covers a null activity, so the method still returns null.
				showConnectionError(activity);
			}
			catch (Exception ex)
			{
			}
			return null;
		}

		try
		{
			// Here "d" must be a JSON array.
			jObject.getJSONArray("d");
			String json = jObject.toString();
			if (!jObject.has("d") || jObject.getJSONArray("d") == null)
			{
				if (activity != null)
				{
					activity.runOnUiThread(offlineNotifier);
				}
				return null;
			}
		}
		catch (Exception ex)
		{
			if (activity != null)
			{
				activity.runOnUiThread(offlineNotifier);
			}
			return null;
		}

		try
		{
			List<String> list = new ArrayList<String>();

			// Elements are read with getString, so numbers or booleans in the array become text
			// rather than being rejected.
			JSONArray nameJson = jObject.getJSONArray("d");

			// Entry 0 is the empty name for the unnamed list, so server names start at index 1.
			list.add("");
			// Example: a reply of {"d":["Gifts","Later"]} gives {"", "Gifts", "Later"}.
			for (int i = 0; i < nameJson.length(); i++)
			{
				list.add(nameJson.getString(i));
			}

			return list.toArray(new String[list.size()]);
		}
		catch (JSONException e)
		{
			return null;
		}
	}

	/**
	 * Invoke GET method on given URL with optional parameters
	 *
	 * @param activity      the activity using this call
	 * @param SKU           The product SKU
	 * @param CategoryID    The category ID currently browsed
	 * @param PageIndex     The page index
	 * @param Filters       The filters
	 * @return The resulting JSON object
	 */
	public static JSONObject searchProducts(Activity activity, int SKU, int CategoryID, int PageIndex, String SearchKeywords, String Filters, String SortOption) throws JSONException
	{
		currentActivity = activity;

		List<Pair<String, String>> list = new ArrayList<>();
		// API is always 1, and the numeric fields go out as decimal strings, e.g. CategoryID -1 as
		// "-1".
		list.add(new Pair<String, String>("API", "1"));
		list.add(new Pair<String, String>("SKU", String.valueOf(SKU)));
		list.add(new Pair<String, String>("CategoryID", String.valueOf(CategoryID)));
		list.add(new Pair<String, String>("PageIndex", String.valueOf(PageIndex)));
		list.add(new Pair<String, String>("SearchKeywords", SearchKeywords));
		list.add(new Pair<String, String>("Filters", Filters));
		// SearchKeywords and Filters may be null; they then go out as an empty value, the same as
		// a null SortOption.
		list.add(new Pair<String, String>("SortOption", SortOption == null ? "" : SortOption));

		JSONObject jObject;
		try
		{
			// Results for CategoryID -1 may be served up to 1 hour stale, and all others up to 3
			// hours.
			jObject = getJson("https://www.webshop.example/support/ws/API.ashx?get=products", (CategoryID == -1) ? 1 : 3, list);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			if (activity != null)
			{
				activity.runOnUiThread(offlineNotifier);
			}
			return null;
		}

		// A non-200 status or an empty body lands here and is shown as a connection error rather
		// than as offline mode.
		if (jObject == null)
		{
			try
			{
				showConnectionError(activity);
			}
			catch (Exception ex)
			{
			}
			return null;
		}

		try
		{
			// "d" must already be an object. A string holding object text fails at getJSONObject
			// and ends in the offline notice.
			jObject.getJSONObject("d");

			if (!jObject.has("d") || jObject.getJSONObject("d") == null)
			{
				if (activity != null)
				{
					activity.runOnUiThread(offlineNotifier);
				}
				return null;
			}
		}
		catch (Exception ex)
		{
			if (activity != null)
			{
				activity.runOnUiThread(offlineNotifier);
			}
			return null;
		}

		String json = jObject.toString();

		JSONObject products;
		try
		{
			products = new JSONObject(jObject.getString("d"));
		}
		catch (JSONException e)
		{
			return null;
		}

		return products;
	}

	/**
	 * Invoke GET method on given URL
	 *
	 * @param activity the activity using this call
	 * @param SKUs     The array of SKUs to retrieve
	 * @return The resulting JSON object
	 */
	public static JSONObject getSpecificProducts(Activity activity, int[] SKUs)
	{

		currentActivity = activity;

		List<Pair<String, String>> list = new ArrayList<>();
		String outStr = "";
		try
		{

			StringBuilder bld = new StringBuilder();
			for (int sku : SKUs)
			{
				// SKUs are joined with a trailing comma, e.g. {12, 34} gives "12,34,". A null
				// array fails inside this try, so the request goes out with no parameters.
				bld.append(sku);
				bld.append(",");
			}
			// The whole list travels as one parameter, and URL encoding sends its commas as %2C.
			list.add(new Pair<String, String>("SKUs", bld.toString()));

			outStr = list.toString();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}


		JSONObject jObject;
		try
		{
			// Specific products may be served up to 24 hours (86,400 seconds) stale.
			jObject = getJson("https://www.webshop.example/support/ws/API.ashx?get=specificproducts", 24, list);
		}
		catch (Exception ex)
		{
			// Unlike searchProducts, this method declares no checked exception, and every failure
			// becomes null.
			ex.printStackTrace();
			if (activity != null)
			{
				activity.runOnUiThread(offlineNotifier);
			}
			return null;
		}

		if (jObject == null)
		{
			try
			{
				showConnectionError(activity);
			}
			catch (Exception ex)
			{
			}
			return null;
		}

		try
		{
			jObject.getJSONObject("d");

			if (!jObject.has("d") || jObject.getJSONObject("d") == null)
			{
				if (activity != null)
				{
					activity.runOnUiThread(offlineNotifier);
				}
				return null;
			}
		}
		catch (Exception ex)
		{
			if (activity != null)
			{
				activity.runOnUiThread(offlineNotifier);
			}
			return null;
		}

		String json = jObject.toString();

		JSONObject products;
		try
		{
			products = new JSONObject(jObject.getString("d"));
		}
		catch (JSONException e)
		{
			return null;
		}

		return products;
	}

	/**
	 * Invoke POST method to BatchUpdateShoppingCart
	 *
	 * @param context    the activity or fragment context using this call
	 * @param SKUs       the array of SKUs to be updated
	 * @param Quantities the corresponding quantities for each of the SKUs
	 * @return The resulting JSON object
	 */
	public static JSONObject batchUpdateCart(Context context, int[] SKUs, int[] Quantities) throws JSONException
	{
		if (context instanceof Activity)
		{
			currentActivity = (Activity) context;
		}

		JSONObject jsonObjectSend = new JSONObject();
		String outStr = "";
		try
		{
			// The two arrays are sent side by side, and their lengths are not compared here.
			JSONArray skuArr = new JSONArray();
			// A null SKUs or Quantities array throws inside this try before either array is added,
			// so the catch prints it and the request goes out as an empty object.
			for (int sku : SKUs)
			{
				skuArr.put(sku);
			}
			JSONArray quantityArr = new JSONArray();
			for (int quant : Quantities)
			{
				quantityArr.put(quant);
			}

			jsonObjectSend.put("SKUs", skuArr);
			jsonObjectSend.put("Quantities", quantityArr);

			outStr = jsonObjectSend.toString();

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}


		JSONObject jObject;
		StringBuilder session = new StringBuilder();
		try
		{
			jObject = postJson("https://www.webshop.example/support/ws/Apps.asmx/BatchUpdateShoppingCart", jsonObjectSend, session.append(PrineNexApplication.session));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// Notices go through currentActivity because context may not be an Activity.
			if (currentActivity != null)
			{
				currentActivity.runOnUiThread(offlineNotifier);
			}
			return null;
		}

		if (jObject == null)
		{
			// This path shows no dialog, unlike the other calls, so it also suits a non-Activity
			// context.
			Log.wtf("API", "Cart batch update result = null");
			return null;
		}

		try
		{
			jObject.getJSONObject("d");

			if (!jObject.has("d") || jObject.getJSONObject("d") == null)
			{
				if (currentActivity != null)
				{
					currentActivity.runOnUiThread(offlineNotifier);
				}
				return null;
			}
		}
		catch (Exception ex)
		{
			if (currentActivity != null)
			{
				currentActivity.runOnUiThread(offlineNotifier);
			}
			return null;
		}

		String json = jObject.toString();

		JSONObject cart;
		try
		{
			cart = new JSONObject(jObject.getString("d"));
		}
		catch (JSONException e)
		{
			return null;
		}

		return cart;
	}

	/**
	 * Invoke POST method to GetWishlistProducts
	 *
	 * @param activity  the activity using this call
	 * @param ListName  the wish list name as returned from GetWishlistNames
	 * @param PageIndex the page index
	 * @return The resulting JSON object
	 */
	public static JSONObject getWishlistProducts(Activity activity, String ListName, int PageIndex, String SortOption)
	{

		currentActivity = activity;

		// A null name means the unnamed list, which getWishlistNames lists as the empty entry 0.
		String listName = ListName == null ? "" : ListName;

		JSONObject jsonObjectSend = new JSONObject();
		try
		{
			// The name is sent under Wishlist here, while the update calls send it under ListName.
			jsonObjectSend.put("Wishlist", listName);
			// PageIndex goes out as a JSON number, not as a string as in the GET calls.
			jsonObjectSend.put("PageIndex", PageIndex);
			// A null SortOption removes the key, so it is left out of the body.
			jsonObjectSend.put("SortOption", SortOption);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}


		JSONObject jObject;
		StringBuilder session = new StringBuilder();
		try
		{
			jObject = postJson("https://www.webshop.example/support/ws/Apps.asmx/GetWishlistProducts", jsonObjectSend, session.append(PrineNexApplication.session));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			if (activity != null)
			{
				activity.runOnUiThread(offlineNotifier);
			}
			return null;
		}

		if (jObject == null)
		{
			try
			{
				showConnectionError(activity);
			}
			catch (Exception ex)
			{
			}
			return null;
		}

		try
		{
			// The reply must wrap an object in "d"; an array there, as GetWishlistNames returns,
			// ends in the offline notice.
			jObject.getJSONObject("d");

			if (!jObject.has("d") || jObject.getJSONObject("d") == null)
			{
				if (activity != null)
				{
					activity.runOnUiThread(offlineNotifier);
				}
				return null;
			}
		}
		catch (Exception ex)
		{
			if (activity != null)
			{
				activity.runOnUiThread(offlineNotifier);
			}
			return null;
		}

		String json = jObject.toString();

		JSONObject products;
		try
		{
			products = new JSONObject(jObject.getString("d"));
		}
		catch (JSONException e)
		{
			return null;
		}

		return products;
	}

	/**
	 * Invoke POST method to UpdateWishlistProducts
	 *
	 * @param activity  the activity using this call
	 * @param ListName  the wish list name as returned from GetWishlistNames
	 * @param SKU       The SKU of the product to add to the list
	 * @param addToList Whether to add the product to list or remove it
	 * @return true if successful
	 * @throws JSONException
	 */
	public static boolean updateWishlistProduct(Activity activity, String ListName, int SKU, boolean addToList) throws JSONException
	{
		currentActivity = activity;

		String.format("Updating wishListName %s SKU %s addToList %s", ListName, SKU, addToList);

		JSONObject jsonObjectSend = new JSONObject();

		String listName = ListName == null ? "" : ListName;
		try
		{
			jsonObjectSend.put("ListName", listName);
			jsonObjectSend.put("SKU", SKU);
			jsonObjectSend.put("Add", addToList);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		JSONObject jObject;
		StringBuilder session = new StringBuilder();
		try
		{
			jObject = postJson("https://www.webshop.example/support/ws/Apps.asmx/UpdateWishlistProducts", jsonObjectSend, session.append(PrineNexApplication.session));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			if (activity != null)
			{
				activity.runOnUiThread(offlineNotifier);
			}
			return false;
		}

		if (jObject == null)
		{
			try
			{
				showConnectionError(activity);
			}
			catch (Exception ex)
			{
			}
			// A non-200 status or an empty body reaches here; the dialog is shown and the result
			// is false.
			return false;
		}

		try
		{
			// This throws unless "d" is a boolean or a "true"/"false" string, which leads to the
			// offline notice and false.
			jObject.getBoolean("d");

			if (!jObject.has("d"))
			{
				if (activity != null)
				{
					activity.runOnUiThread(offlineNotifier);
				}
				return false;
			}
		}
		catch (Exception ex)
		{
			if (activity != null)
			{
				activity.runOnUiThread(offlineNotifier);
			}
			return false;
		}

		String json = jObject.toString();

		// "d" was already checked above, so this cannot throw. A false from the server looks the
		// same to the caller as a failure.
		return jObject.getBoolean("d");
	}

	/**
	 * Invoke POST method to BatchUpdateWishlistProducts
	 *
	 * @param activity  the activity using this call
	 * @param ListName  the wish list name as returned from GetWishlistNames
	 * @param SKUs      The array of SKUs to add or remove
	 * @param addToList Whether to add the product to list or remove it
	 * @return true if successful
	 * @throws JSONException
	 */
	public static boolean batchUpdateWishlistProducts(Activity activity, String ListName, int[] SKUs, boolean addToList) throws JSONException
	{
		currentActivity = activity;

		String.format("Updating wishListName %s SKU %s addToList %s", ListName, Arrays.toString(SKUs), addToList);

		JSONObject jsonObjectSend = new JSONObject();
		String outStr = "";

		String listName = ListName == null ? "" : ListName;
		try
		{
			jsonObjectSend.put("ListName", listName);

			JSONArray arr = new JSONArray();
			// A null SKUs array throws in this loop after ListName is set, so the request goes out
			// with ListName only and no Add.
			for (int sku : SKUs)
			{
				// Example: {5, 7} with addToList true and a null name sends
				// {"ListName":"","SKUs":[5,7],"Add":true}.
				arr.put(sku);
			}
			jsonObjectSend.put("SKUs", arr);

			jsonObjectSend.put("Add", addToList);

			outStr = jsonObjectSend.toString();

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}


		JSONObject jObject;
		StringBuilder session = new StringBuilder();
		try
		{
			jObject = postJson("https://www.webshop.example/support/ws/Apps.asmx/BatchUpdateWishlistProducts", jsonObjectSend, session.append(PrineNexApplication.session));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			if (activity != null)
			{
				activity.runOnUiThread(offlineNotifier);
			}
			return false;
		}

		if (jObject == null)
		{
			try
			{
				showConnectionError(activity);
			}
			catch (Exception ex)
			{
			}
			return false;
		}

		try
		{
			// Same check as updateWishlistProduct: a number or an object in "d" ends in the
			// offline notice and false.
			jObject.getBoolean("d");

			if (!jObject.has("d"))
			{
				if (activity != null)
				{
					activity.runOnUiThread(offlineNotifier);
				}
				return false;
			}
		}
		catch (Exception ex)
		{
			if (activity != null)
			{
				activity.runOnUiThread(offlineNotifier);
			}
			return false;
		}

		String json = jObject.toString();

		return jObject.getBoolean("d");
	}

	/**
	 * Invoke GET method to GetExchangeRates
	 *
	 * @param activity the activity using this call
	 * @return a JSONObject of exchange rates with last modified date
	 */
	public static JSONObject getExchangeRates(Activity activity) throws JSONException
	{
		currentActivity = activity;

		// With null params getJson appends nothing, so the fixed URL is requested as it is.
		JSONObject jObject;
		try
		{
			// Rates may be up to 96 hours (345,600 seconds) stale.
			jObject = getJson("https://www.webshop.example/support/ws/API.ashx?get=fx", 24 * 4, null);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			if (activity != null)
			{
				activity.runOnUiThread(offlineNotifier);
			}
			return null;
		}

		if (jObject == null)
		{
			try
			{
				showConnectionError(activity);
			}
			catch (Exception ex)
			{
			}
			return null;
		}

		try
		{
			jObject.getJSONObject("d");
			if (!jObject.has("d") || jObject.getJSONObject("d") == null)
			{
				if (activity != null)
				{
					activity.runOnUiThread(offlineNotifier);
				}
				return null;
			}
		}
		catch (Exception ex)
		{
			if (activity != null)
			{
				activity.runOnUiThread(offlineNotifier);
			}
			return null;
		}

		String json = jObject.toString();

		JSONObject rates;
		try
		{
			// The rates come back without the outer "d" wrapper, as a separate object parsed from
			// its text.
			rates = new JSONObject(jObject.getString("d"));
		}
		catch (JSONException e)
		{
			return null;
		}

		return rates;
	}

	/**
	 * Invoke GET method to GetSubcategories
	 *
	 * @param activity   the activity using this call
	 * @param categoryID the ID of the category for which to return the next sublevel
	 * @return a JSONObject of subcategories
	 */
	public static JSONObject getSubcategories(Activity activity, int categoryID) throws JSONException
	{
		currentActivity = activity;

		List<Pair<String, String>> list = new ArrayList<>();
		// Only the category id is sent, as a decimal string.
		list.add(new Pair<String, String>("CategoryID", String.valueOf(categoryID)));

		JSONObject jObject;
		try
		{
			// The root, -1, may be up to 1 hour stale, and other categories up to 72 hours
			// (259,200 seconds).
			jObject = getJson("https://www.webshop.example/support/ws/API.ashx?get=subcategories", (categoryID == -1) ? 1 : 24 * 3, list);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			if (activity != null)
			{
				activity.runOnUiThread(offlineNotifier);
			}
			return null;
		}

		// A non-200 status and an empty 200 body both arrive here as null and show the connection
		// dialog.
		if (jObject == null)
		{
			try
			{
				showConnectionError(activity);
			}
			catch (Exception ex)
			{
			}
			return null;
		}

		try
		{
			jObject.getJSONObject("d");
			if (!jObject.has("d") || jObject.getJSONObject("d") == null)
			{
				if (activity != null)
				{
					activity.runOnUiThread(offlineNotifier);
				}
				return null;
			}
		}
		catch (Exception ex)
		{
			if (activity != null)
			{
				activity.runOnUiThread(offlineNotifier);
			}
			return null;
		}

		String json = jObject.toString();

		JSONObject result;
		try
		{
			result = new JSONObject(jObject.getString("d"));
		}
		catch (JSONException e)
		{
			return null;
		}

		return result;
	}

	/**
	 * Invoke POST method to Authenticate
	 *
	 * @param email    the customer's email
	 * @param password the customer's password
	 * @return true if success
	 * @throws JSONException
	 */
	public static Boolean authenticate(String email, String password) throws JSONException
	{

		JSONObject jsonObjectSend = new JSONObject();
		// A null password fails inside this try after Email is set, so the request goes out
		// without HashedPassword.
		try
		{
			jsonObjectSend.put("Email", email);
			// The password is always hashed, with the email as salt, whatever its length.
			jsonObjectSend.put("HashedPassword", sha256Base64(email, password));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		JSONObject jObject;
		StringBuilder session = new StringBuilder();
		try
		{
			// The call starts with an empty session so the server issues a new one.
			jObject = postJson("https://www.webshop.example/support/ws/Apps.asmx/Authenticate", jsonObjectSend, session);
		}
		catch (Exception ex)
		{
			// No notice or dialog is shown on any failure in this method; the caller only gets
			// false.
			ex.printStackTrace();
			return false;
		}

		if (jObject == null)
		{
			return false;
		}

		JSONObject result;
		try
		{
			// "d" is read as text and parsed again, so it must hold a JSON object carrying Success
			// and, on success, CustomerName.
			result = new JSONObject(jObject.getString("d"));

		}
		catch (JSONException e)
		{
			// This path returns before the session assignment below, so the global session keeps
			// its earlier value.
			e.printStackTrace();
			return false;
		}

		// The new session id is kept even when Success is false. The customer details below are
		// stored only on success, with the password as it was passed in.
		PrineNexApplication.session = session.toString();

		// A Success field that is not there throws JSONException to the caller.
		if (result.getBoolean("Success"))
		{
			// A missing CustomerName throws JSONException to the caller after the new session has
			// already been stored.
			PrineNexApplication.customerName = result.getString("CustomerName");
			PrineNexApplication.email = email;
			PrineNexApplication.password = password;
		}

		return result.getBoolean("Success");
	}

	/**
	 * Invoke POST method to PlatformSignIn
	 *
	 * @param activity        the activity using this call
	 * @param email           the customer's email
	 * @param userIdToken     the customer's token
	 * @param platformName    the platform name
	 * @return the sign-in result
	 * @throws JSONException
	 */
	public static JSONObject platformSignIn(Activity activity, String email, String userIdToken,
	                                        String platformName) throws JSONException
	{
		// The session is cleared first so a failed sign-in leaves no earlier session behind.
		PrineNexApplication.session = null;

		JSONObject jsonObjectSend = new JSONObject();
		try
		{
			// A null argument removes its key instead of failing, so the body may go out without
			// it.
			jsonObjectSend.put("PlatformName", platformName);
			jsonObjectSend.put("Email", email);
			jsonObjectSend.put("UserIdToken", userIdToken);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		JSONObject jObject;
		// The builder starts empty, so the request carries an empty session id in its cookie.
		StringBuilder session = new StringBuilder();
		try
		{
			// Send request
			jObject = postJson("https://www.webshop.example/support/ws/Apps.asmx/PlatformSignIn", jsonObjectSend, session);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			if (activity != null)
			{
				activity.runOnUiThread(offlineNotifier);
			}
			return null;
		}

		if (jObject == null)
		{
			try
			{
				showConnectionError(activity);
			}
			catch (Exception ignored)
			{
			}
			return null;
		}

		// If the reply has no parsable "d", the method returns with the global session still
		// cleared from the start.
		JSONObject result;

		try
		{
			result = new JSONObject(jObject.getString("d"));
			String sessionStr = session.toString();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			if (activity != null)
			{
				activity.runOnUiThread(offlineNotifier);
			}
			return null;
		}

		String json = jObject.toString();

		// The global session is set only when the sign-in succeeds, names an email and comes with
		// a session cookie. The result is returned either way, so callers must check Success.
		if (result.getBoolean("Success") && !result.isNull("Email") && session.length() > 0)
		{

			PrineNexApplication.session = session.toString();
			// On success CustomerName must be present, or JSONException leaves the method after
			// the session was already set.
			PrineNexApplication.customerName = result.getString("CustomerName");
			PrineNexApplication.email = result.getString("Email");
			String defaultSession = PrineNexApplication.session;
		}
		return result;
	}

	/**
	 * Sends the stored session with no body and returns the "d" member as text. No activity is
	 * involved, so currentActivity is left unchanged.
	 */
	public static String getSsoTicket() throws JSONException
	{
		JSONObject jObject;
		StringBuilder session = new StringBuilder();
		try
		{
			// No UI is shown on any path, and every failure returns null.
			jObject = postJson("https://www.webshop.example/support/ws/Apps.asmx/GetSSOTicket", null, session.append(PrineNexApplication.session));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}

		if (jObject == null)
		{
			return null;
		}

		if (!jObject.has("d"))
		{
			return null;
		}
		return jObject.getString("d");
	}

	/**
	 * Invoke GET method to GetReviews
	 *
	 * @param activity  the activity using this call
	 * @param SKU       The SKU of the product
	 * @param PageIndex The page index
	 * @return a JSONObject of reviews
	 */
	public static JSONObject getReviews(Activity activity, int SKU, int PageIndex)
	{
		currentActivity = activity;

		List<Pair<String, String>> list = new ArrayList<>();
		// SKU and page go out as query parameters: SKU 1234 with page 2 adds
		// "&SKU=1234&PageIndex=2".
		list.add(new Pair<String, String>("SKU", String.valueOf(SKU)));
		list.add(new Pair<String, String>("PageIndex", String.valueOf(PageIndex)));

		JSONObject jObject;
		try
		{
			// Reviews may be up to 72 hours stale.
			jObject = getJson("https://www.webshop.example/support/ws/API.ashx?get=reviews", 24 * 3, list);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			if (activity != null)
			{
				activity.runOnUiThread(offlineNotifier);
			}
			return null;
		}

		// An empty body or a non-200 status shows the apology dialog and gives null, without the
		// offline notice.
		if (jObject == null)
		{
			try
			{
				showConnectionError(activity);
			}
			catch (Exception ex)
			{
			}
			return null;
		}

		try
		{
			jObject.getJSONObject("d");
			if (!jObject.has("d") || jObject.getJSONObject("d") == null)
			{
				if (activity != null)
				{
					activity.runOnUiThread(offlineNotifier);
				}
				return null;
			}
		}
		catch (Exception ex)
		{
			if (activity != null)
			{
				activity.runOnUiThread(offlineNotifier);
			}
			return null;
		}

		String json = jObject.toString();

		JSONObject result;
		try
		{
			result = new JSONObject(jObject.getString("d"));
		}
		catch (JSONException e)
		{
			return null;
		}

		return result;
	}
}
