package org.c.ide;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the release server that GccInstaller downloads the toolchain from: serves
 * stubs/server/files on this machine at the address in system property org.c.ide.releaseServer
 * (the build sets it to http://127.0.0.1:PORT/download). A folder named NAME.zip is sent as a zip
 * of its contents, made on the fly; links in it are followed, so sdl2.zip carries this machine's
 * SDL headers (Debian's libsdl2-dev and libsdl1.2-dev). The tests and the start run it in their
 * own JVM, once.
 */
public class ReleaseServer
{
	public static void start() throws IOException
	{
		String base = System.getProperty("org.c.ide.releaseServer");
		// Robolectric loads this class anew for each of its sandboxes; the JVM's properties are one.
		if (base == null || System.getProperties().putIfAbsent("org.c.ide.releaseServer.running", "true") != null)
			return;
		URL url = new URL(base);
		String prefix = url.getPath() + "/";
		File root = new File("stubs/server/files");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), url.getPort()), 0);
		server.createContext(prefix, exchange ->
		{
			File file = new File(root, exchange.getRequestURI().getPath().substring(prefix.length()));
			byte[] body = file.isDirectory() && file.getName().endsWith(".zip") ? zip(file)
					: file.isFile() ? Files.readAllBytes(file.toPath()) : null;
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	private static byte[] zip(File dir) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			add(zip, dir, "");
		}
		return bytes.toByteArray();
	}

	private static void add(ZipOutputStream zip, File dir, String path) throws IOException
	{
		for (File file : dir.listFiles())
		{
			String name = path + file.getName();
			zip.putNextEntry(new ZipEntry(file.isDirectory() ? name + "/" : name));
			if (file.isFile())
				zip.write(Files.readAllBytes(file.toPath()));
			zip.closeEntry();
			if (file.isDirectory())
				add(zip, file, name + "/");
		}
	}
}
