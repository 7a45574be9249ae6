// Stand-in for the platform's web container: loads the kernel store from a data file and serves
// the modeler's application with Jersey in Jetty at its @ApplicationPath.
// Usage: WebContainer <data file> <port>
package com.lanvebex.platform.restServices;

import com.lanvebex.lockServices.rest.v1.ENOLockServicesModeler;

import jakarta.ws.rs.ApplicationPath;

import java.nio.file.Path;

import matrix.db.Kernel;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

public class WebContainer
{
	public static Server start(Path dataFile, int port) throws Exception
	{
		Kernel.load(dataFile);
		String path = ENOLockServicesModeler.class.getAnnotation(ApplicationPath.class).value();
		ServletContextHandler handler = new ServletContextHandler();
		handler.addServlet(new ServletHolder(new ServletContainer(ResourceConfig.forApplicationClass(ENOLockServicesModeler.class))), path + "/*");
		Server server = new Server(port);
		server.setHandler(handler);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception
	{
		Server server = start(Path.of(args[0]), Integer.parseInt(args[1]));
		System.out.println("Serving " + ENOLockServicesModeler.class.getAnnotation(ApplicationPath.class).value() + " on " + server.getURI());
		server.join();
	}
}
