// Stand-in for the platform's sign-in of a REST service: the user comes from HTTP Basic and must
// be a Person of the kernel store (the password is not checked); the role comes from the
// SecurityContext header. No such user answers 401.
package com.lanvebex.platform.restServices;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response.Status;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import matrix.db.Context;
import matrix.util.MatrixException;

public class RestService
{
	protected Context authenticate(HttpServletRequest request)
	{
		String authorization = request.getHeader("Authorization");
		if (null != authorization && authorization.startsWith("Basic "))
		{
			String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
			try
			{
				return new Context(credentials.split(":", 2)[0], request.getHeader("SecurityContext"));
			}
			catch (MatrixException e)
			{
				// not a Person of the store
			}
		}
		throw new WebApplicationException(Status.UNAUTHORIZED);
	}
}
