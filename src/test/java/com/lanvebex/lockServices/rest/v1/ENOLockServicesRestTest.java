/*
 * Runs the reservation service against a Jetty server that is started once for the class, and also
 * calls ENOLockServicesRest directly with a Context. HTTP tests post JSON bodies and read back the
 * per-object results, while in-process tests look at the returned error maps or Responses. Every
 * test then reads the store through Kernel.select as alice, so it checks what the store holds as
 * well as what the service answered. The server and the direct calls share the static Kernel
 * store, and Kernel.load refills it before each test.
 */
package com.lanvebex.lockServices.rest.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.platform.restServices.WebContainer;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.Kernel;
import matrix.util.StringList;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The HTTP jobs go through the web container stand-in, the in-process jobs through a new
 * ENOLockServicesRest; each test starts from the data file.
 */
class ENOLockServicesRestTest
{
	/**
	 * A relative path, so the tests must run from the project root.
	 */
	private static final Path DATA = Path.of("src/test/resources/test-data.json");
	/**
	 * Sent as the SecurityContext header and used for every in-process Context, so HTTP and direct
	 * calls act with the same role.
	 */
	private static final String ROLE = "VPLMCreator.Company.Standard";
	private static Server server;

	@BeforeAll
	static void start() throws Exception
	{
		// Port 0 lets the system pick a free port; post() reads the real one back from
		// server.getURI().
		server = WebContainer.start(DATA, 0);
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.stop();
	}

	@BeforeEach
	void load() throws Exception
	{
		// Refilling here also undoes the extra parts that
		// aFailureInOneBatchDoesNotStopTheNextBatches loads from its own file.
		Kernel.load(DATA);
	}

	private static HttpResponse<String> post(String operation, String body) throws Exception
	{
		// Resolving an absolute path replaces only the path of the server URI and keeps its
		// scheme, host and port.
		URI uri = server.getURI().resolve("/resources/v1/collabServices/reservation/op/" + operation);
		// Signs in as alice with HTTP Basic, giving no password after the colon.
		HttpRequest request = HttpRequest.newBuilder(uri)
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:".getBytes()))
				.header("SecurityContext", ROLE)
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(body)).build();
		// Returns the raw response so a test can check the status code as well as the body.
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	/** The results of a reserve or unreserve: successes by url, errors by physicalid. */
	private static Map<String, JsonObject> results(String operation, String body) throws Exception
	{
		// Successes are keyed by their url and failures by the physicalid of their first error.
		// Reserving model/bus/unknown therefore gives the key "unknown", not the url, and any
		// later errors of the same result are dropped.
		Map<String, JsonObject> results = new HashMap<>();
		for (JsonObject result : Json.createReader(new StringReader(post(operation, body).body())).readObject().getJsonArray("results").getValuesAs(JsonObject.class))
		{
			if (result.containsKey("errors"))
				results.put(result.getJsonArray("errors").getJsonObject(0).getString("physicalid"), result.getJsonArray("errors").getJsonObject(0));
			else
				results.put(result.getString("url"), result);
		}
		return results;
	}

	private static String urls(String... urls)
	{
		// Builds {"urls":["a","b"]} from the arguments with no escaping, so a url must not contain
		// a quote.
		return "{\"urls\":[\"" + String.join("\",\"", urls) + "\"]}";
	}

	private static Context alice() throws Exception
	{
		return new Context("alice", ROLE);
	}

	private static String kernel(String id, String select) throws Exception
	{
		// Only the first value of the select is returned, read with alice's context.
		return Kernel.first(Kernel.select(alice(), id, select));
	}

	@Test
	void reserveAnswersTheSelectsLockerNameAndTitle() throws Exception
	{
		// Each select query parameter comes back as a field of the result. lockerName and title
		// come back as well, without being selected.
		JsonObject part = results("reserve?select=reserved&select=reservedby", urls("model/bus/part-plain")).get("model/bus/part-plain");

		assertEquals("TRUE", part.getString("reserved"));
		assertEquals("alice", part.getString("reservedby"));
		assertEquals("Alice Smith", part.getString("lockerName"));
		assertEquals("Bracket", part.getString("title"));
		// Checks that the store changed too, not just the answer.
		assertEquals("alice", kernel("part-plain", "reservedby"));
	}

	@Test
	void unreserveReleasesWhatTheUserHolds() throws Exception
	{
		results("reserve", urls("model/bus/part-plain"));

		JsonObject part = results("unreserve?select=reserved", urls("model/bus/part-plain")).get("model/bus/part-plain");

		assertEquals("FALSE", part.getString("reserved"));
		// An unreserved object carries no lockerName field.
		assertFalse(part.containsKey("lockerName"));
		assertEquals("FALSE", kernel("part-plain", "reserved"));
	}

	@Test
	void getInstanceNamesAnswersTheNameOfEachConnection() throws Exception
	{
		// The body is sent exactly as written, with unquoted ids inside brackets.
		assertEquals("[{\"physicalid\":\"inst-1\",\"name\":\"Bracket.1\"},{\"physicalid\":\"inst-2\",\"name\":\"Bracket.2\"}]",
				post("getInstanceNames", "[inst-1,inst-2]").body());
	}

	@Test
	void getV5InstancesAnswersTheInstancesOfOutOfContextObjectsOnly() throws Exception
	{
		// part-plain is given but is absent from the answer; only cad-ooc gets an entry, listing
		// its two instances.
		assertEquals("[{\"physicalid\":\"cad-ooc\",\"rel\":\"inst-1,inst-2\"}]", post("getV5Instances", "cad-ooc,part-plain").body());
	}

	@Test
	void reserveUnreserveResolvesInstancesAndMapsFailuresToTheirMessage() throws Exception
	{
		// Failures map each id to its message. The instances inst-1 and inst-2 of cad-ooc are
		// reserved along with it, as the loop below checks.
		Map<String, String> errors = new ENOLockServicesRest().reserveUnreserve(alice(), true, List.of("cad-ooc", "part-bob", "unknown"));

		assertEquals(Map.of("part-bob", "Hinge is reserved by bob.", "unknown", "The object does not exist."), errors);
		for (String id : List.of("cad-ooc", "inst-1", "inst-2"))
			assertEquals("alice", kernel(id, "reservedby"), id);
	}

	@Test
	void reserveUnreserveWithoutInstanceResolutionReservesOnlyTheIdsGiven() throws Exception
	{
		// Called with these arguments, the long overload reserves cad-ooc and leaves its instance
		// inst-1 free.
		new ENOLockServicesRest().reserveUnreserve(alice(), true, List.of("cad-ooc"), null, null, null, new StringList(), "IEF", false, false);

		assertEquals("TRUE", kernel("cad-ooc", "reserved"));
		assertEquals("FALSE", kernel("inst-1", "reserved"));
	}

	@Test
	void reserveInternalAndUnreserveInternalActWhenTheirEntityIsWritten() throws Exception
	{
		ENOLockServicesRest rest = new ENOLockServicesRest();
		// The reservation only happens when the StreamingOutput is written; the next assertion
		// shows the store is unchanged until then.
		Response reserve = rest.reserveInternal(alice(), "Web", List.of("part-plain"), null, null, null, List.of("reserved"), "content");
		assertEquals("FALSE", kernel("part-plain", "reserved"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		((StreamingOutput) reserve.getEntity()).write(out);
		assertTrue(out.toString().contains("{\"url\":\"model/bus/part-plain\",\"reserved\":\"TRUE\""), out.toString());
		assertEquals("TRUE", kernel("part-plain", "reserved"));

		((StreamingOutput) rest.unreserveInternal(alice(), "Web", List.of("part-plain"), null, List.of(), "content").getEntity()).write(out);
		assertEquals("FALSE", kernel("part-plain", "reserved"));
	}

	@Test
	void unknownUrlsAreReportedAndTheOthersGoAhead() throws Exception
	{
		// "model//part-plain" has an empty kind segment, yet it is still reserved and reported
		// under model/bus/part-plain. The unknown url fails without stopping it.
		Map<String, JsonObject> results = results("reserve", urls("model/bus/unknown", "model//part-plain"));

		assertEquals("lifecycle.error.notExist", results.get("unknown").getString("key"));
		assertEquals("The object does not exist.", results.get("unknown").getString("message"));
		assertTrue(results.containsKey("model/bus/part-plain"));
	}

	@Test
	void anObjectReservedByAnotherUserIsRefusedWithLabelAndLocker() throws Exception
	{
		// Both operations are refused for an object bob holds, with the same key and message.
		for (String operation : List.of("reserve", "unreserve"))
		{
			JsonObject error = results(operation, urls("model/bus/part-bob")).get("part-bob");

			assertEquals("PLM_LockedByAnotherUser.Diagnostic", error.getString("key"));
			assertEquals("Hinge is reserved by bob.", error.getString("message"));
		}
		// bob still holds the object after both refusals.
		assertEquals("bob", kernel("part-bob", "reservedby"));
	}

	@Test
	void noAccessIsRefusedForSecurityOrForMaturity() throws Exception
	{
		// One request yields two kinds of refusal: security for part-other and maturity for
		// part-released.
		Map<String, JsonObject> results = results("reserve", urls("model/bus/part-other", "model/bus/part-released"));

		assertEquals("PLM_SecurityDenied.Diagnostic", results.get("part-other").getString("key"));
		assertEquals("PLM_MaturityDenied.Diagnostic", results.get("part-released").getString("key"));
		assertEquals("FALSE", kernel("part-released", "reserved"));
	}

	@Test
	void documentsAndObjectsOwnedByAnotherSiteAreRefused() throws Exception
	{
		Map<String, JsonObject> results = results("reserve", urls("model/bus/doc-spec", "model/bus/part-site"));

		// The document refusal is checked by its message and the site refusal by its key.
		assertEquals("A document cannot be reserved.", results.get("doc-spec").getString("message"));
		assertEquals("PLM_ChkEdit_NotEditableBecauseOfRepoPrivilege.Diagnostic", results.get("part-site").getString("key"));
		assertEquals("FALSE", kernel("part-site", "reserved"));
	}

	@Test
	void a3DPartPullsItsShapeAndConnectionAndAShapeAloneIsRefused() throws Exception
	{
		JsonObject error = results("reserve", urls("model/bus/shape-3d")).get("shape-3d");
		// A 3D shape asked for on its own is refused.
		assertEquals("Housing shape is a 3D shape and can only be reserved with its 3D part.", error.getString("message"));

		Map<String, JsonObject> results = results("reserve", urls("model/bus/part-3d"));

		// Reserving part-3d also returns its shape and its connection, the connection under a
		// model/rel url.
		assertEquals(List.of("model/bus/part-3d", "model/bus/shape-3d", "model/rel/rel-3d"), results.keySet().stream().sorted().toList());
		assertEquals("alice", kernel("rel-3d", "reservedby"));
	}

	@Test
	void aFailedClusterIsRolledBackAndTheOthersAreReservedOnce() throws Exception
	{
		// bob reserves shape-3d first, so the later request for part-3d fails on the shape.
		Kernel.execute(new Context("bob", ROLE), "mod bus $1 reserve", List.of("shape-3d"));

		Map<String, JsonObject> results = results("reserve?user=bob", urls("model/bus/part-3d", "model/bus/part-plain", "model/bus/part-other"));

		// Keys sorted: part-plain is the only success, and part-other and shape-3d are failures.
		// part-3d is not in the answer and is left unreserved, as the next line checks.
		assertEquals(List.of("model/bus/part-plain", "part-other", "shape-3d"), results.keySet().stream().sorted().toList());
		assertEquals("FALSE", kernel("part-3d", "reserved"));
		assertEquals("bob", kernel("part-plain", "reservedby"));

		// Refills the store so the direct call starts from the data file again.
		Kernel.load(DATA);
		// Passes "bob" in the same position as the user query parameter; only part-other fails and
		// part-plain ends up held by bob.
		Map<String, String> errors = new ENOLockServicesRest().reserveUnreserve(alice(), true, List.of("part-plain", "part-other"), null, "bob", null, new StringList(), "IEF", false, false);

		assertEquals(List.of("part-other"), List.copyOf(errors.keySet()));
		assertEquals("bob", kernel("part-plain", "reservedby"));
	}

	@Test
	void aFailureInOneBatchDoesNotStopTheNextBatches(@TempDir Path dir) throws Exception
	{
		StringBuilder parts = new StringBuilder();
		List<String> urls = new ArrayList<>();
		for (int i = 0; i < 150; i++)
		{
			// Odd-numbered parts are already held by bob, so successes and failures alternate: p0
			// is free, p1 is held.
			parts.append("{\"id\": \"p").append(i).append("\", \"type\": \"VPMReference\"").append(i % 2 == 1 ? ", \"reserved\": \"TRUE\", \"reservedby\": \"bob\"}," : "},");
			urls.add("model/bus/p" + i);
		}
		Path data = dir.resolve("data.json");
		// Puts the 150 parts at the front of the objects array. This needs that exact text in the
		// data file, and each part ends with a comma because the original entries follow.
		Files.writeString(data, Files.readString(DATA).replace("\"objects\": [", "\"objects\": [" + parts));
		Kernel.load(data);

		// There are 150 distinct keys: 75 urls for the successes and 75 physicalids (p1, p3, ...)
		// for the failures. So every url gets an answer even though failures are spread through
		// the whole list.
		assertEquals(150, results("reserve", urls(urls.toArray(new String[0]))).size());
		// Only the even-numbered parts, the free ones, are checked for alice.
		for (int i = 0; i < 150; i += 2)
			assertEquals("alice", kernel("p" + i, "reservedby"));
	}

	@Test
	void aLockPassThatThrowsReachesACallerWithoutATransactionOfItsOwn() throws Exception
	{
		// Outside an HTTP request, the failure for inst-other comes out as a
		// WebApplicationException instead of an entry in the error map.
		assertThrows(WebApplicationException.class, () -> new ENOLockServicesRest().reserveUnreserve(alice(), true, List.of("inst-other"), null, null, null, new StringList(), "IEF", false, false));
	}

	@Test
	void userAndCommentReachTheKernel() throws Exception
	{
		// The comment is URL-encoded; %20 reaches the store as a space.
		results("reserve?user=bob&comment=for%20review", urls("model/bus/part-plain"));

		assertEquals("bob", kernel("part-plain", "reservedby"));
		assertEquals("for review", kernel("part-plain", "reservedcomment"));
	}

	@Test
	void aCidObjectReservesItsContentOrItsBranch() throws Exception
	{
		// With branchorcontent set to content, only the content is reserved and branch-1 stays
		// free; without it, the branch is reserved.
		results("reserve", "{\"urls\":[\"model/bus/cid:k1/block-1\"],\"branchorcontent\":\"content\"}");
		assertEquals("TRUE", kernel("cid:k1/block-1", "contentreserved"));
		assertEquals("FALSE", kernel("branch-1", "reserved"));

		results("reserve", urls("model/bus/cid:k1/block-1"));
		assertEquals("alice", kernel("branch-1", "reservedby"));
	}

	@Test
	void aDecObjectIsLockedAndUnlocked() throws Exception
	{
		// A DEC object gets a locker instead of the reserved flag, and unreserve clears its lock.
		results("reserve", urls("model/bus/cad-dec"));
		assertEquals("alice", kernel("cad-dec", "locker"));
		assertEquals("FALSE", kernel("cad-dec", "reserved"));

		results("unreserve", urls("model/bus/cad-dec"));
		assertEquals("FALSE", kernel("cad-dec", "locked"));
	}

	@Test
	void aOnceInstantiableDrawingPullsTheConnectionsThatPointToIt() throws Exception
	{
		// Reserving the drawing also reserves the connection inst-drw, which is reported under a
		// model/rel url.
		assertTrue(results("reserve", urls("model/bus/drawing-1")).containsKey("model/rel/inst-drw"));
		assertEquals("TRUE", kernel("inst-drw", "reserved"));
	}

	@Test
	void aBodyThatIsNotAJsonObjectIsRefused() throws Exception
	{
		// A JSON array body instead of an object gets status 400.
		assertEquals(400, post("reserve", "[\"model/bus/part-plain\"]").statusCode());
	}
}
