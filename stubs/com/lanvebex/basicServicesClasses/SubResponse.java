// Stand-in for the platform service framework's answer for one object: a status and a JSON body.
package com.lanvebex.basicServicesClasses;

import jakarta.json.JsonObject;
import jakarta.json.JsonValue;
import jakarta.ws.rs.core.Response.Status;

public class SubResponse
{
	private final Status status;
	private final JsonValue body;

	public SubResponse(Status status)
	{
		this(status, JsonValue.EMPTY_JSON_OBJECT);
	}

	public SubResponse(Status status, JsonObject body)
	{
		this.status = status;
		this.body = body;
	}

	public Status getStatus()
	{
		return status;
	}

	public JsonValue getBody()
	{
		return body;
	}
}
