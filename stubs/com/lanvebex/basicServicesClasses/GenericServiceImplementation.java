// Stand-in for the platform service framework's shared service helpers.
package com.lanvebex.basicServicesClasses;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.ws.rs.core.Response.Status;

import matrix.db.Context;
import matrix.db.Kernel;

public class GenericServiceImplementation
{
	/** "rel" for a connection of the store, else "bus". */
	public static String findTypeBusRelFromId(Context context, String id)
	{
		return Kernel.isConnection(id) ? "rel" : "bus";
	}

	/** A failed answer whose body holds one {"originalMessage": ...} a line of the MQL error. */
	public static SubResponse generateErrorSubResponseFromStringErrors(Context context, String error, String objectId, String catalog)
	{
		JsonArrayBuilder errors = Json.createArrayBuilder();
		for (String line : error.split("\n"))
			if (!line.isBlank())
				errors.add(Json.createObjectBuilder().add("originalMessage", line));
		return new SubResponse(Status.BAD_REQUEST, Json.createObjectBuilder().add("errors", errors).build());
	}
}
