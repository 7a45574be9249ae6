// Stand-in for the platform service framework's constants: the kinds of object a url names.
package com.lanvebex.basicServicesClasses;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response.Status;

public class GenericServiceConstants
{
	public enum MetaType
	{
		bus("bus"), rel("connection");

		private final String mqlType;

		MetaType(String mqlType)
		{
			this.mqlType = mqlType;
		}

		/** The kind named in a url; an unknown name answers the given status. */
		public static MetaType build(String name, Status status)
		{
			try
			{
				return valueOf(name);
			}
			catch (IllegalArgumentException e)
			{
				throw new WebApplicationException(status);
			}
		}

		public String getMQLType()
		{
			return mqlType;
		}
	}
}
