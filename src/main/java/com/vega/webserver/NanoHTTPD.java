package com.vega.webserver;

import android.content.Context;
import android.os.Handler;

import com.obnezo.vega.VegaDataContainer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The synchronisation web server, built on the nanohttpd library. The desktop program downloads with
 * GET the files under the root folder (vega/tasks.xml and the documents it names), then uploads the new
 * synchronisation file: the body of a PUT or of a POST, or the file part of a multipart POST. The file
 * is written to the application's private files, and message 100 goes to the handler once the answer
 * is sent.
 */
public class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

	private final File rootDir;
	private volatile Context context;
	private volatile String filename;
	private volatile Handler handler;

	/**
	 * Binds the port on every interface and starts serving at once. IOException when the port
	 * cannot be bound.
	 */
	public NanoHTTPD(String rootDir, int port) throws IOException
	{
		super(port);
		this.rootDir = new File(rootDir).getCanonicalFile();
		start();
	}

	public void setContext(Context context)
	{
		this.context = context;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}

	@Override
	public Response serve(IHTTPSession session)
	{
		try
		{
			Method method = session.getMethod();
			
			if (method == Method.GET || method == Method.HEAD)
			{
				return serveFile(session.getUri());
			}
			if (method == Method.PUT || method == Method.POST)
			{
				return receiveFile(session);
			}
			return text(Response.Status.METHOD_NOT_ALLOWED, "Method not allowed");
		}
		catch (ResponseException e)
		{
			return text(e.getStatus(), e.getMessage());
		}
		catch (IOException e)
		{
			return text(Response.Status.INTERNAL_ERROR, "Internal error");
		}
	}

	/**
	 * Only files inside the root folder are served: a path leading out of it is refused.
	 */
	private Response serveFile(String uri) throws IOException
	{
		File file = new File(rootDir, uri).getCanonicalFile();
		String root = rootDir.getPath().endsWith(File.separator) ? rootDir.getPath() : rootDir.getPath() + File.separator;
		
		if (!file.getPath().startsWith(root))
		{
			return text(Response.Status.FORBIDDEN, "Forbidden");
		}
		if (!file.isFile())
		{
			return text(Response.Status.NOT_FOUND, "Not found");
		}
		return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(uri), new FileInputStream(file), file.length());
	}

	/**
	 * A multipart POST gives its file part as a temporary file (parseBody); any other body is read
	 * whole from the request before the synchronisation file is replaced.
	 */
	private Response receiveFile(IHTTPSession session) throws IOException, ResponseException
	{
		InputStream in;
		String contentType = session.getHeaders().get("content-type");
		
		if (session.getMethod() == Method.POST && contentType != null && contentType.toLowerCase(Locale.US).startsWith("multipart/form-data"))
		{
			Map<String, String> files = new HashMap<String, String>();
			session.parseBody(files);
			in = new FileInputStream(files.values().iterator().next());
		}
		else
		{
			byte[] body = new byte[Integer.parseInt(session.getHeaders().get("content-length").trim())];
			new DataInputStream(session.getInputStream()).readFully(body);
			in = new ByteArrayInputStream(body);
		}
		
		FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try
		{
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1)
			{
				fos.write(buffer, 0, n);
			}
		}
		finally
		{
			fos.close();
			in.close();
		}
		
		// The handler stops the server: it is told only once the answer has gone out
		byte[] answer = "OK".getBytes();
		return new Response(Response.Status.OK, MIME_PLAINTEXT, new ByteArrayInputStream(answer), answer.length) {
			@Override
			protected void send(OutputStream outputStream)
			{
				super.send(outputStream);
				handler.sendEmptyMessage(VegaDataContainer.FILE_UPLOADED);
			}
		};
	}

	private static Response text(Response.IStatus status, String message)
	{
		return newFixedLengthResponse(status, MIME_PLAINTEXT, message);
	}
}
